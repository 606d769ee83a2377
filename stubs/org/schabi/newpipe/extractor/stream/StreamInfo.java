/*
 * Stand-in for the NewPipe extractor (served only from JitPack, not reachable here): the members
 * YouTubePlugin calls. StreamInfo.getInfo reads a small JSON document (README.md, "Stand-ins").
 */
package org.schabi.newpipe.extractor.stream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.schabi.newpipe.extractor.Image;
import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.StreamingService;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

/**
 * The stream's page, asked through NewPipe's Downloader, answers
 * {"name", "uploader", "thumbnails": [{"url", "height"}],
 *  "audioStreams": [{"url", "format", "delivery", "trackType", "bitrate"}]};
 * format, delivery and trackType are names of the enums here, trackType may be left out.
 */
public final class StreamInfo {
    private String name, uploader;
    private final List<Image> thumbnails = new ArrayList<>();
    private final List<AudioStream> audioStreams = new ArrayList<>();

    private StreamInfo() {}

    public static StreamInfo getInfo(StreamingService service, String url) throws IOException {
        Response r = NewPipe.getDownloader().execute(new Request(url));
        if (r.responseCode() != 200) throw new IOException("HTTP " + r.responseCode());
        try {
            JSONObject o = new JSONObject(r.responseBody());
            StreamInfo info = new StreamInfo();
            info.name = o.getString("name");
            info.uploader = o.optString("uploader", null);
            JSONArray th = o.optJSONArray("thumbnails");
            for (int i = 0; th != null && i < th.length(); i++) {
                JSONObject t = th.getJSONObject(i);
                info.thumbnails.add(new Image(t.getString("url"), t.optInt("height")));
            }
            JSONArray as = o.optJSONArray("audioStreams");
            for (int i = 0; as != null && i < as.length(); i++) {
                JSONObject a = as.getJSONObject(i);
                info.audioStreams.add(new AudioStream(a.getString("url"),
                    MediaFormat.valueOf(a.getString("format")),
                    DeliveryMethod.valueOf(a.getString("delivery")),
                    a.has("trackType") ? AudioTrackType.valueOf(a.getString("trackType")) : null,
                    a.optInt("bitrate")));
            }
            return info;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Respuesta no válida: " + e.getMessage());
        }
    }

    public String getName() { return name; }

    public String getUploaderName() { return uploader; }

    public List<Image> getThumbnails() { return thumbnails; }

    public List<AudioStream> getAudioStreams() { return audioStreams; }
}
