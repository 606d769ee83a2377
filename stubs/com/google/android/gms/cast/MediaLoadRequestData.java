/*
 * Stand-in for the Google Cast sender framework (it needs Google Play services and a Cast device,
 * neither here): the members CastPlugin calls, and a device that can be made available and
 * picked. README.md, "Stand-ins".
 */
package com.google.android.gms.cast;

public final class MediaLoadRequestData {
    private MediaInfo info;
    private boolean autoplay = true;
    private long currentTime;

    public MediaInfo getMediaInfo() { return info; }

    public Boolean getAutoplay() { return autoplay; }

    public long getCurrentTime() { return currentTime; }

    public static final class Builder {
        private final MediaLoadRequestData data = new MediaLoadRequestData();

        public Builder setMediaInfo(MediaInfo info) { data.info = info; return this; }

        public Builder setAutoplay(Boolean autoplay) { data.autoplay = autoplay; return this; }

        public Builder setCurrentTime(long ms) { data.currentTime = ms; return this; }

        public MediaLoadRequestData build() { return data; }
    }
}
