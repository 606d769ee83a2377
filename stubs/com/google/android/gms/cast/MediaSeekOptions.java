/*
 * Stand-in for the Google Cast sender framework (it needs Google Play services and a Cast device,
 * neither here): the members CastPlugin calls, and a device that can be made available and
 * picked. README.md, "Stand-ins".
 */
package com.google.android.gms.cast;

public final class MediaSeekOptions {
    private long position;

    public long getPosition() { return position; }

    public static final class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long ms) { options.position = ms; return this; }

        public MediaSeekOptions build() { return options; }
    }
}
