package com.lanrono.player;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.RequiresApi;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.id3.valuepair.TextEncoding;
import org.json.JSONObject;

@CapacitorPlugin(name = "DeviceMusic", permissions = {
    @Permission(alias = DeviceMusicPlugin.AUDIO, strings = { Manifest.permission.READ_MEDIA_AUDIO }),
    @Permission(alias = DeviceMusicPlugin.STORAGE, strings = { Manifest.permission.READ_EXTERNAL_STORAGE }),
})
public class DeviceMusicPlugin extends Plugin {

  static final String AUDIO = "audio";
  static final String STORAGE = "storage";

  private final ExecutorService io = Executors.newSingleThreadExecutor();

  // Llamada que espera la respuesta del diálogo del sistema de escritura o
  // borrado
  private PluginCall pendingWrite;
  private ActivityResultLauncher<IntentSenderRequest> writeLauncher;

  @Override
  public void load() {
    // jaudiotagger en modo Android
    TagOptionSingleton opts = TagOptionSingleton.getInstance();
    opts.setAndroid(true);
    // ID3v2.3: texto en UTF-16, también en los frames que ya existen
    opts.setId3v23DefaultTextEncoding(TextEncoding.UTF_16);
    opts.setResetTextEncodingForExistingFrames(true);

    // Resultado del diálogo del sistema donde el usuario confirma una escritura
    // o un borrado (Android 11+)
    writeLauncher = getActivity().registerForActivityResult(
      new ActivityResultContracts.StartIntentSenderForResult(),
      res -> {
        // A result with no pending call is ignored. Clearing the field afterwards stops the same
        // call from being resolved twice.
        if (pendingWrite == null) return;
        JSObject r = new JSObject();
        r.put("granted", res.getResultCode() == Activity.RESULT_OK);
        pendingWrite.resolve(r);
        pendingWrite = null;
      }
    );
  }

  private String alias() {
    // READ_MEDIA_AUDIO replaces READ_EXTERNAL_STORAGE from API 33 onward.
    return Build.VERSION.SDK_INT >= 33 ? AUDIO : STORAGE;
  }

  private boolean granted() {
    return getPermissionState(alias()) == PermissionState.GRANTED;
  }

  @PluginMethod
  public void checkAudio(PluginCall call) {
    JSObject r = new JSObject();
    r.put("granted", granted());
    call.resolve(r);
  }

  @PluginMethod
  public void requestAudio(PluginCall call) {
    // If permission is already held, this resolves at once without showing a prompt.
    if (granted()) { checkAudio(call); return; }
    requestPermissionForAlias(alias(), call, "audioPermCallback");
  }

  @PermissionCallback
  private void audioPermCallback(PluginCall call) {
    checkAudio(call);
  }

  @PluginMethod
  public void listSongs(PluginCall call) {
    if (!granted()) {
      call.reject("Sin permiso para leer la música", "NO_PERMISSION");
      return;
    }

    ContentResolver cr = getContext().getContentResolver();
    Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

    // Android 11 (R)+ añade carpeta y género
    boolean hasGenre = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    String[] cols = hasGenre ? new String[] {
      MediaStore.Audio.Media._ID,
      MediaStore.Audio.Media.TITLE,
      MediaStore.Audio.Media.ARTIST,
      MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.ALBUM_ID,
      MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.TRACK,
      MediaStore.Audio.Media.YEAR,
      MediaStore.Audio.Media.DATE_ADDED,
      MediaStore.Audio.Media.MIME_TYPE,
      MediaStore.Audio.Media.DISPLAY_NAME,
      MediaStore.Audio.Media.RELATIVE_PATH,
      MediaStore.Audio.Media.GENRE,
    } : new String[] {
      MediaStore.Audio.Media._ID,
      MediaStore.Audio.Media.TITLE,
      MediaStore.Audio.Media.ARTIST,
      MediaStore.Audio.Media.ALBUM,
      MediaStore.Audio.Media.ALBUM_ID,
      MediaStore.Audio.Media.DURATION,
      MediaStore.Audio.Media.TRACK,
      MediaStore.Audio.Media.YEAR,
      MediaStore.Audio.Media.DATE_ADDED,
      MediaStore.Audio.Media.MIME_TYPE,
      MediaStore.Audio.Media.DISPLAY_NAME,
    };

    JSArray songs = new JSArray();
    // The column indexes read below follow the order of cols. Inserting a column in the middle
    // shifts every index after it.
    try (Cursor c = cr.query(uri, cols, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, null)) {
      if (c != null) {
        while (c.moveToNext()) {
          JSObject s = new JSObject();
          s.put("id", c.getLong(0));
          s.put("title", c.getString(1));
          s.put("artist", c.getString(2));
          s.put("album", c.getString(3));
          s.put("albumId", c.getLong(4));
          s.put("duration", c.getLong(5));
          s.put("track", c.getInt(6));
          s.put("year", c.getInt(7));
          s.put("dateAdded", c.getLong(8));
          s.put("mime", c.getString(9));
          s.put("file", c.getString(10));
          // Folder and genre are only in the projection on Android 11+, so on older versions these
          // keys are absent rather than null.
          if (hasGenre) {
            s.put("folder", c.getString(11));
            s.put("genre", c.getString(12));
          }
          songs.put(s);
        }
      }
    } catch (Exception e) {
      call.reject("No se pudo leer la música: " + e.getMessage());
      return;
    }

    JSObject r = new JSObject();
    r.put("songs", songs);
    call.resolve(r);
  }

  // Uri de MediaStore de una canción a partir de su id
  private static Uri songUri(long id) {
    return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
  }

  @PluginMethod
  public void requestWrite(PluginCall call) {
    systemRequest(call, false);
  }

  // Pide al sistema que el usuario confirme el borrado de la lista `ids`
  @PluginMethod
  public void deleteSongs(PluginCall call) {
    systemRequest(call, true);
  }

  // Lanza el diálogo del sistema de escritura o de borrado para la lista `ids`;
  // con la lista vacía responde concedido sin preguntar
  @RequiresApi(Build.VERSION_CODES.R)
  private void systemRequest(PluginCall call, boolean delete) {
    // This runtime check is what actually guards older devices. @RequiresApi only affects lint.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      call.reject("Requiere Android 11 o superior");
      return;
    }
    List<Uri> uris = new ArrayList<>();
    try {
      JSArray ids = call.getArray("ids");
      // A missing "ids" makes ids.length() throw, and a non-numeric entry makes getLong throw.
      // Both end in the rejection below.
      for (int i = 0; i < ids.length(); i++) uris.add(songUri(ids.getLong(i)));
    } catch (Exception e) {
      call.reject("Lista de canciones no válida");
      return;
    }
    if (uris.isEmpty()) {
      JSObject r = new JSObject();
      r.put("granted", true);
      call.resolve(r);
      return;
    }
    // While a confirmation is still open, a second one is refused before any request is built.
    if (pendingWrite != null) { call.reject("Ya hay una confirmación pendiente"); return; }
    ContentResolver cr = getContext().getContentResolver();
    PendingIntent pi = delete
      ? MediaStore.createDeleteRequest(cr, uris)
      : MediaStore.createWriteRequest(cr, uris);
    // The call is stored before launching so the result callback can resolve it. The launch is
    // posted to the UI thread.
    pendingWrite = call;
    getActivity().runOnUiThread(() ->
      writeLauncher.launch(
        new IntentSenderRequest.Builder(pi.getIntentSender()).build()
      )
    );
  }

  // Renombra la carpeta que contiene cada canción de la lista moviendo la
  // canción a `<misma carpeta padre>/<name>/`. Si la canción está en la
  // raíz (no hay carpeta padre) cuenta como fallo
  @PluginMethod
  @RequiresApi(Build.VERSION_CODES.R)
  public void renameFolder(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      call.reject("Requiere Android 11 o superior");
      return;
    }
    String name = call.getString("name", "").trim();
    // This rejects any name containing \ / : * ? " < > |, as well as "." and "..", which would
    // point at the current or parent folder.
    if (name.isEmpty() || name.matches(".*[\\\\/:*?\"<>|].*") || name.equals(".") || name.equals("..")) {
      call.reject("Nombre no válido");
      return;
    }
    // A missing list throws inside the try below. Songs already updated before the failure stay
    // changed, but their counts are discarded by the rejection.
    JSArray ids = call.getArray("ids");

    ContentResolver cr = getContext().getContentResolver();
    int ok = 0;
    int failed = 0;
    String lastError = null;

    try {
      for (int i = 0; i < ids.length(); i++) {
        Uri uri = songUri(ids.getLong(i));

        // RELATIVE_PATH acaba en "/": solo se cambia el último segmento, el
        // resto (padre) se conserva.
        String rel = null;
        try (Cursor c = cr.query(uri, new String[] { MediaStore.Audio.Media.RELATIVE_PATH }, null, null, null)) {
          if (c != null && c.moveToFirst()) rel = c.getString(0);
        }
        // A song that no longer resolves counts as failed without setting an error message.
        if (rel == null) { failed++; continue; }

        // For example, "Music/Rock/" becomes "Music/Rock", cut is 5, parent is "Music/" and newRel
        // is "Music/<name>/". "Music/" has no slash after stripping, so cut is -1 and it counts as
        // root.
        String stripped = rel.endsWith("/") ? rel.substring(0, rel.length() - 1) : rel;
        int cut = stripped.lastIndexOf('/');
        if (cut < 0) {
          // Canción en la raíz: no hay carpeta que renombrar
          failed++;
          lastError = "Está en la raíz, no en una carpeta";
          continue;
        }
        String parent = stripped.substring(0, cut + 1); // conserva la "/" final
        String newRel = parent + name + "/";

        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.RELATIVE_PATH, newRel);
        try {
          // An update that affects zero rows counts as failed without a message. Only the last
          // exception message is reported.
          int n = cr.update(uri, v, null, null);
          if (n > 0) ok++; else failed++;
        } catch (Exception e) {
          failed++;
          lastError = e.getMessage();
        }
      }
    } catch (Exception e) {
      call.reject("Lista de canciones no válida");
      return;
    }

    JSObject r = new JSObject();
    r.put("ok", ok);
    r.put("failed", failed);
    if (lastError != null) r.put("error", lastError);
    call.resolve(r);
  }

  // Mueve la lista de canciones (`ids`) a otra carpeta (`folder`, ruta
  // relativa)
  @PluginMethod
  @RequiresApi(Build.VERSION_CODES.R)
  public void moveSongs(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      call.reject("Requiere Android 11 o superior");
      return;
    }
    // Whatever cleanFolder returns is used unchanged as RELATIVE_PATH for every song.
    String folder = MediaFiles.cleanFolder(call.getString("folder"));
    if (folder == null) {
      call.reject("Carpeta no válida");
      return;
    }
    JSArray ids = call.getArray("ids");

    ContentResolver cr = getContext().getContentResolver();
    int ok = 0;
    int failed = 0;
    String lastError = null;
    try {
      for (int i = 0; i < ids.length(); i++) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.RELATIVE_PATH, folder);
        try {
          int n = cr.update(songUri(ids.getLong(i)), v, null, null);
          if (n > 0) ok++; else failed++;
        } catch (Exception e) {
          failed++;
          lastError = e.getMessage();
        }
      }
    } catch (Exception e) {
      call.reject("Lista de canciones no válida");
      return;
    }

    JSObject r = new JSObject();
    r.put("ok", ok);
    r.put("failed", failed);
    if (lastError != null) r.put("error", lastError);
    call.resolve(r);
  }

  // Descarga un audio de `url` y lo guarda en el móvil, en `folder`. Baja y
  // escribe todo en el executor, fuera del hilo de la UI
  @PluginMethod
  @RequiresApi(Build.VERSION_CODES.R)
  public void saveFromUrl(PluginCall call) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
      call.reject("Requiere Android 11 o superior");
      return;
    }
    String url = call.getString("url");
    String folder = call.getString("folder");
    String name = call.getString("name", "").trim();
    if (url == null) {
      call.reject("Falta la URL");
      return;
    }
    // The single-thread executor runs downloads and uploads one at a time, in the order they were
    // submitted.
    io.execute(() -> {
      try {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        // The read timeout limits each wait for data, not the total download time.
        con.setReadTimeout(60000);
        con.setRequestProperty("User-Agent", "Musikote/1.0");
        // Only 200 is accepted. Any other final status, including 204 or 206, is reported as a
        // failure.
        if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
          throw new IOException("El servidor respondió " + con.getResponseCode());
        }
        long id;
        try (InputStream in = con.getInputStream()) {
          id = MediaFiles.insertAudio(getContext().getContentResolver(), in, folder, name);
        }
        JSObject r = new JSObject();
        r.put("id", id);
        call.resolve(r);
      } catch (Exception e) {
        call.reject("No se pudo guardar en el móvil: " + e.getMessage());
      }
    });
  }

  // Sube una canción del móvil a `url` por POST en streaming, sin pasar los
  // bytes por la WebView. Devuelve el cuerpo de la respuesta
  @PluginMethod
  public void uploadSong(PluginCall call) {
    // A missing id defaults to -1 and is rejected. An id of 0 is accepted.
    long id = call.getData().optLong("id", -1);
    String url = call.getString("url");
    if (id < 0 || url == null) { call.reject("Datos no válidos"); return; }
    io.execute(() -> {
      try {
        ContentResolver cr = getContext().getContentResolver();
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(120000);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/octet-stream");
        // 1 << 18 = 262144 bytes per chunk, so the file is streamed without a known Content-Length
        // and never held whole in memory.
        con.setChunkedStreamingMode(1 << 18);
        try (InputStream in = cr.openInputStream(songUri(id));
             OutputStream out = con.getOutputStream()) {
          if (in == null) throw new IOException("No se pudo abrir la canción");
          MediaFiles.copy(in, out);
        }
        int code = con.getResponseCode();
        // Codes below 400 are read from the normal stream. The error stream can be null, which
        // leaves body as "".
        InputStream resp = code < 400 ? con.getInputStream() : con.getErrorStream();
        String body = "";
        if (resp != null) {
          ByteArrayOutputStream bo = new ByteArrayOutputStream();
          MediaFiles.copy(resp, bo);
          body = bo.toString("UTF-8");
          resp.close();
        }
        con.disconnect();
        if (code >= 400) {
          String msg = "HTTP " + code;
          // If the error body is JSON with a "detail" field, that field becomes the message.
          // Otherwise the message stays as, for example, "HTTP 500".
          try { msg = new JSONObject(body).optString("detail", msg); }
          catch (Exception ignored) {}
          throw new IOException(msg);
        }
        JSObject r = new JSObject();
        r.put("body", body);
        call.resolve(r);
      } catch (Exception e) {
        call.reject("No se pudo subir: " + e.getMessage());
      }
    });
  }

  // Reescribe las etiquetas de una canción del móvil y su carátula. Los .opus
  // se delegan a OpusTags; el resto de formatos, a jaudiotagger vía
  // MediaFiles.tagFile. Los M4A troceados (DASH) se rechazan.
  @PluginMethod
  public void writeTags(PluginCall call) {
    long id = call.getData().optLong("id", -1);
    if (id < 0) { call.reject("Falta id"); return; }
    ContentResolver cr = getContext().getContentResolver();
    Uri uri = songUri(id);

    String name = null;
    String absPath = null;
    try (Cursor c = cr.query(uri,
        new String[] { MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATA }, null, null, null)) {
      if (c != null && c.moveToFirst()) {
        name = c.getString(0);
        absPath = c.getString(1);
      }
    } catch (Exception ignored) {}
    if (name == null) { call.reject("Canción no encontrada"); return; }

    File raw = new File(getContext().getCacheDir(), "tag-" + id + ".bin");
    File tmp = null;  // extensión real, solo para los formatos jaudiotagger
    File opusOut = null;
    try {
      try (InputStream in = cr.openInputStream(uri);
           OutputStream out = new FileOutputStream(raw)) {
        if (in == null) throw new IOException("No se pudo abrir la canción");
        MediaFiles.copy(in, out);
      }
      // Antes de tocar nada: un archivo corto o que no parece audio no se
      // etiqueta
      if (raw.length() < 16384) {
        throw new IOException("El archivo está vacío o roto (" + raw.length() + " bytes)");
      }
      String ext = sniffExt(raw, name);
      if (ext == null) {
        throw new IOException("El archivo no es audio válido (¿descarga rota?)");
      }
      if (ext.equals(".dash")) {
        throw new IOException("Es un M4A troceado (DASH) de YouTube: no se puede etiquetar en el móvil");
      }

      String coverUrl = call.getString("coverUrl");
      byte[] cover = (coverUrl == null || coverUrl.isEmpty())
        ? null : MediaFiles.download(coverUrl, "Musikote/1.0");

      File written;
      if (ext.equals(".opus")) {
        Map<String, String> f = new LinkedHashMap<>();
        putIf(f, "TITLE", call.getString("title"));
        putIf(f, "ARTIST", call.getString("artist"));
        // For Opus, the album artist falls back to the artist. The other formats receive
        // albumArtist and albumArtistFrom exactly as sent.
        putIf(f, "ALBUMARTIST", call.getString("albumArtist", call.getString("artist")));
        putIf(f, "ALBUM", call.getString("album"));
        putIf(f, "DATE", call.getString("year"));
        putIf(f, "GENRE", call.getString("genre"));
        opusOut = new File(getContext().getCacheDir(), "tag-" + id + "-out.opus");
        OpusTags.write(raw, opusOut, f, cover);
        written = opusOut;
      } else {
        // jaudiotagger decide el formato por la extensión: darle la real
        tmp = new File(getContext().getCacheDir(), "tag-" + id + ext);
        // After a successful rename, raw no longer exists, so deleting it in finally does nothing.
        // On failure, raw is still cleaned up there.
        if (!raw.renameTo(tmp)) throw new IOException("No se pudo preparar la copia");
        MediaFiles.tagFile(tmp,
          call.getString("title"), call.getString("artist"), call.getString("albumArtist"),
          call.getString("albumArtistFrom"), call.getString("album"), call.getString("year"),
          call.getString("genre"), cover);
        written = tmp;
      }

      // Se reemplazan los bytes del contentUri original; "wt" trunca el
      // archivo antes de escribir
      try (InputStream in = new FileInputStream(written);
           OutputStream out = cr.openOutputStream(uri, "wt")) {
        if (out == null) throw new IOException("No se pudo escribir la canción");
        MediaFiles.copy(in, out);
      }
      if (absPath != null) {
        // Rescanning makes MediaStore pick up the new tags. DATA may be null, in which case no
        // scan is requested.
        MediaScannerConnection.scanFile(getContext(), new String[] { absPath }, null, null);
      }
      // Los marcadores .none de la caché de carátulas quedan obsoletos tras
      // reescribir
      File[] cached = new File(getContext().getCacheDir(), "art").listFiles();
      if (cached != null) for (File f : cached) {
        if (f.getName().endsWith(".none")) f.delete();
      }
      JSObject r = new JSObject();
      r.put("ok", true);
      r.put("cover", cover != null);
      call.resolve(r);
    } catch (SecurityException se) {
      // Sin permiso sobre el archivo: código propio para distinguirlo del
      // error genérico
      call.reject("Sin permiso para modificar esta canción", "NO_WRITE");
    } catch (Exception e) {
      call.reject("No se pudo etiquetar: " + e.getMessage());
    } finally {
      // Every temporary file is removed on both success and failure.
      if (raw != null) raw.delete();
      if (tmp != null) tmp.delete();
      if (opusOut != null) opusOut.delete();
    }
  }

  // Deduce la extensión por los primeros bytes del archivo y, si no los
  // reconoce, por la del nombre. Devuelve null si el archivo es demasiado
  // corto, no se puede leer o el nombre no tiene extensión.
  private static String sniffExt(File f, String name) {
    byte[] b = new byte[64];
    int n;
    try (InputStream in = new FileInputStream(f)) {
      n = in.read(b);
    } catch (IOException e) {
      return null;
    }
    // At least 12 bytes are needed so the brand check at offset 8 has four bytes to read. An empty
    // file makes read return -1 and also ends here with null.
    if (n < 12) return null;
    // ISO-8859-1 maps each byte to exactly one char, so string offsets here equal byte offsets in
    // the file.
    String head = new String(b, 0, n, StandardCharsets.ISO_8859_1);
    if (head.startsWith("OggS")) return OpusTags.isOpus(f) ? ".opus" : ".ogg";
    // MP4: marca "dash" = fragmentado (DASH); el resto se trata como m4a
    if (head.startsWith("ftyp", 4)) return head.startsWith("dash", 8) ? ".dash" : ".m4a";
    if (head.startsWith("fLaC")) return ".flac";
    if (head.startsWith("RIFF")) return ".wav";
    // An MP3 with no ID3 tag starts directly on a frame sync: 0xFF followed by a byte whose top
    // three bits are set. For example, FF FB passes because 0xFB & 0xE0 = 0xE0.
    if (head.startsWith("ID3") || ((b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0)) {
      return ".mp3";
    }
    // Bytes ininterpretables: fiarse del nombre
    String lower = name.toLowerCase(Locale.ROOT);
    // Falls back to the last dot of the name: "Song.MP3" gives ".mp3", "a.b.flac" gives ".flac",
    // and "song" gives null. Locale.ROOT keeps lowercasing independent of the device language.
    return lower.contains(".") ? lower.substring(lower.lastIndexOf('.')) : null;
  }

  private static void putIf(Map<String, String> m, String key, String value) {
    // Null or blank values are skipped, and stored values are trimmed. The LinkedHashMap keeps the
    // fields in insertion order.
    if (value != null && !value.trim().isEmpty()) m.put(key, value.trim());
  }
}
