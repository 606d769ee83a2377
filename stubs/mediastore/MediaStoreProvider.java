/*
 * Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric lacks:
 * audio rows in SQLite and their files under the app's files dir, for the queries, inserts,
 * updates, deletes and file opens the app makes on MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
 * and its items, the write and delete confirmations it hands out and the songs' embedded covers as
 * thumbnails. The start example and the tests register it (README.md, "Stand-ins").
 */
package mediastore;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.images.Artwork;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteOpenHelper db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), "media-stub.db", null, 1) {
            @Override public void onCreate(SQLiteDatabase d) {
                d.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, title TEXT,"
                    + " artist TEXT, album TEXT, album_id INTEGER, duration INTEGER, track INTEGER, year INTEGER,"
                    + " date_added INTEGER, mime_type TEXT, relative_path TEXT, genre TEXT,"
                    + " is_music INTEGER DEFAULT 1, is_pending INTEGER DEFAULT 0, _data TEXT)");
            }
            @Override public void onUpgrade(SQLiteDatabase d, int from, int to) {}
        };
        return true;
    }

    /** The row's id for an item URI, null for the collection. */
    private static String id(Uri uri) {
        return Media.EXTERNAL_CONTENT_URI.equals(uri) ? null : String.valueOf(ContentUris.parseId(uri));
    }

    private static String where(String id, String selection) {
        if (id == null) return selection;
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] args(String id, String[] args) {
        if (id == null) return args;
        String[] out = new String[(args == null ? 0 : args.length) + 1];
        if (args != null) System.arraycopy(args, 0, out, 0, args.length);
        out[out.length - 1] = id;
        return out;
    }

    private File file(String folder, String name) {
        return new File(new File(getContext().getFilesDir(), "media/" + (folder == null ? "Music/" : folder)), name);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String id = id(uri);
        // Every row is returned, including those with is_pending set. MediaStore leaves pending
        // rows out unless QUERY_ARG_MATCH_PENDING asks for them.
        return db.getReadableDatabase().query("audio", projection, where(id, selection), args(id, selectionArgs),
            null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        String name = v.getAsString(Media.DISPLAY_NAME);
        if (name == null) v.put(Media.DISPLAY_NAME, name = "audio-" + System.currentTimeMillis());
        if (!v.containsKey(Media.RELATIVE_PATH)) v.put(Media.RELATIVE_PATH, "Music/");
        if (!v.containsKey(Media.TITLE)) v.put(Media.TITLE, name.replaceFirst("\\.[^.]*$", ""));
        if (!v.containsKey(Media.MIME_TYPE)) v.put(Media.MIME_TYPE, name.endsWith(".m4a") ? "audio/mp4" : "audio/mpeg");
        v.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000);
        v.put(Media.DATA, file(v.getAsString(Media.RELATIVE_PATH), name).getPath());
        long id = db.getWritableDatabase().insert("audio", null, v);
        return id < 0 ? null : ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, id);
    }

    /** A new RELATIVE_PATH moves the song's file, as MediaStore does. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String id = id(uri);
        String folder = values.getAsString(Media.RELATIVE_PATH);
        if (id != null && folder != null) {
            try (Cursor c = query(uri, new String[]{Media.DATA, Media.DISPLAY_NAME}, selection, selectionArgs, null)) {
                if (!c.moveToFirst()) return 0;
                File to = file(folder, c.getString(1));
                to.getParentFile().mkdirs();
                new File(c.getString(0)).renameTo(to);
                values = new ContentValues(values);
                values.put(Media.DATA, to.getPath());
            }
        }
        return db.getWritableDatabase().update("audio", values, where(id, selection), args(id, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = id(uri);
        try (Cursor c = query(uri, new String[]{Media.DATA}, selection, selectionArgs, null)) {
            while (c.moveToNext()) new File(c.getString(0)).delete();
        }
        return db.getWritableDatabase().delete("audio", where(id, selection), args(id, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // For the collection URI this gives the first row's MIME type, or null when the table is
        // empty. MediaStore answers vnd.android.cursor.dir/audio there.
        try (Cursor c = query(uri, new String[]{Media.MIME_TYPE}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** The system's confirmation for MediaStore.createWriteRequest and createDeleteRequest. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        // arg and extras are ignored, so each request for one method gets the same PendingIntent,
        // whatever items it names.
        out.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
            new Intent("mediastore." + method), PendingIntent.FLAG_IMMUTABLE));
        return out;
    }

    /** A song's thumbnail (ContentResolver.loadThumbnail): its embedded cover. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        if (!mimeTypeFilter.startsWith("image/")) return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        try (Cursor c = query(uri, new String[]{Media.DATA}, null, null, null)) {
            Artwork art = c.moveToFirst() ? AudioFileIO.read(new File(c.getString(0))).getTag().getFirstArtwork() : null;
            if (art == null) throw new FileNotFoundException("no art: " + uri);
            // The embedded cover goes out at full size, and any size asked for in opts is ignored,
            // whereas MediaStore scales its thumbnails.
            File f = File.createTempFile("art", ".img", getContext().getCacheDir());
            Files.write(f.toPath(), art.getBinaryData());
            return new AssetFileDescriptor(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY), 0, f.length());
        } catch (FileNotFoundException e) {
            throw e;
        } catch (Exception e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try (Cursor c = query(uri, new String[]{Media.DATA}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(String.valueOf(uri));
            File f = new File(c.getString(0));
            f.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
    }
}
