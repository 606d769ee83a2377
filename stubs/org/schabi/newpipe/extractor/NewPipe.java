/*
 * Stand-in for the NewPipe extractor (served only from JitPack, not reachable here): the members
 * YouTubePlugin calls. StreamInfo.getInfo reads a small JSON document (README.md, "Stand-ins").
 */
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

public final class NewPipe {
    private static Downloader downloader;

    private NewPipe() {}

    public static void init(Downloader d, Localization l, ContentCountry c) { downloader = d; }

    public static Downloader getDownloader() { return downloader; }
}
