/*
 * Stand-in for the NewPipe extractor (served only from JitPack, not reachable here): the members
 * YouTubePlugin calls. StreamInfo.getInfo reads a small JSON document (README.md, "Stand-ins").
 */
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
