/*
 * Stand-in for the NewPipe extractor (served only from JitPack, not reachable here): the members
 * YouTubePlugin calls. StreamInfo.getInfo reads a small JSON document (README.md, "Stand-ins").
 */
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream {
    private final String content;
    private final MediaFormat format;
    private final DeliveryMethod delivery;
    private final AudioTrackType trackType;
    private final int bitrate;

    AudioStream(String content, MediaFormat format, DeliveryMethod delivery, AudioTrackType trackType, int bitrate) {
        this.content = content;
        this.format = format;
        this.delivery = delivery;
        this.trackType = trackType;
        this.bitrate = bitrate;
    }

    public String getContent() { return content; }

    public MediaFormat getFormat() { return format; }

    public DeliveryMethod getDeliveryMethod() { return delivery; }

    public boolean isUrl() { return content.startsWith("http"); }

    public AudioTrackType getAudioTrackType() { return trackType; }

    public int getAverageBitrate() { return bitrate; }
}
