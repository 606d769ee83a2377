/*
 * Stand-in for the NewPipe extractor (served only from JitPack, not reachable here): the members
 * YouTubePlugin calls. StreamInfo.getInfo reads a small JSON document (README.md, "Stand-ins").
 */
package org.schabi.newpipe.extractor.downloader;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Request {
    private final String url;

    public Request(String url) { this.url = url; }

    public String url() { return url; }

    public String httpMethod() { return "GET"; }

    public Map<String, List<String>> headers() {
        return Collections.singletonMap("Accept", Collections.singletonList("application/json"));
    }

    public byte[] dataToSend() { return null; }
}
