/*
 * Stand-in for the Google Cast sender framework (it needs Google Play services and a Cast device,
 * neither here): the members CastPlugin calls, and a device that can be made available and
 * picked. README.md, "Stand-ins".
 */
package com.google.android.gms.cast;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private String contentType;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }

    public String getContentType() { return contentType; }

    public MediaMetadata getMetadata() { return metadata; }

    public static final class Builder {
        private final MediaInfo info;

        public Builder(String contentId) { info = new MediaInfo(contentId); }

        public Builder setStreamType(int type) { return this; }

        public Builder setContentType(String type) { info.contentType = type; return this; }

        public Builder setMetadata(MediaMetadata md) { info.metadata = md; return this; }

        public MediaInfo build() { return info; }
    }
}
