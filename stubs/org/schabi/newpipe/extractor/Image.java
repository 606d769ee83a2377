/*
 * Stand-in for the NewPipe extractor (served only from JitPack, not reachable here): the members
 * YouTubePlugin calls. StreamInfo.getInfo reads a small JSON document (README.md, "Stand-ins").
 */
package org.schabi.newpipe.extractor;

public final class Image {
    private final String url;
    private final int height;

    public Image(String url, int height) { this.url = url; this.height = height; }

    public String getUrl() { return url; }

    public int getHeight() { return height; }
}
