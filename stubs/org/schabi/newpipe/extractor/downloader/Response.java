/*
 * Stand-in for the NewPipe extractor (served only from JitPack, not reachable here): the members
 * YouTubePlugin calls. StreamInfo.getInfo reads a small JSON document (README.md, "Stand-ins").
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

public final class Response {
    private final int code;
    private final String body;

    public Response(int code, String message, Map<String, List<String>> headers, String body, String latestUrl) {
        this.code = code;
        this.body = body;
    }

    public int responseCode() { return code; }

    public String responseBody() { return body; }
}
