/*
 * Copies an Ogg Opus file while replacing its comment header. The OpusHead page is copied
 * unchanged. The OpusTags packet is gathered from the following pages, rebuilt with the given
 * fields and optional cover, and split into new pages. Every later page is copied byte for byte
 * apart from a new sequence number and CRC. Because the rebuilt tags may fill a different number
 * of pages, sequence numbers after OpusHead are reassigned from 1 in write order. Page parses and
 * serializes single pages, and the static CRC table feeds the checksum it writes.
 */
package com.lanrono.player;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reescribe las etiquetas de un fichero Opus (Ogg/OpusTags) sin dependencias: el paquete de
 * etiquetas se reempaqueta en páginas nuevas y el resto del audio se copia tal cual, renumerando
 * las páginas. Implementa el CRC-32 de Ogg.
 */
final class OpusTags {

    /**
     * Lookup table for the Ogg page checksum: polynomial 0x04c11db7, processed most significant
     * bit first, with no reflection.
     */
    private static final int[] CRC = new int[256];
    static {
        for (int i = 0; i < 256; i++) {
            int r = i << 24;
            for (int j = 0; j < 8; j++) r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : (r << 1);
            CRC[i] = r;
        }
    }

    private OpusTags() {}

    /** ¿Es este fichero un Opus (OggS + OpusHead)? */
    static boolean isOpus(File f) {
        // A single read of up to 64 bytes; 36 bytes reach the end of "OpusHead", which starts at
        // offset 28, after the 27-byte page header and one lacing byte.
        try (InputStream in = new FileInputStream(f)) {
            byte[] b = new byte[64];
            int n = in.read(b);
            return n >= 36 && b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S'
                && new String(b, 28, 8, StandardCharsets.US_ASCII).equals("OpusHead");
        } catch (IOException e) {
            // Unreadable files are reported as not Opus rather than as an error.
            return false;
        }
    }

    /** Copia {@code src} a {@code dst} con las etiquetas que se mezclan sobre las existentes. */
    static void write(File src, File dst, Map<String, String> fields, byte[] cover) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(src), 1 << 16));
             OutputStream out = new BufferedOutputStream(new FileOutputStream(dst), 1 << 16)) {

            Page head = Page.read(in);
            if (head == null || !startsWith(head.data, "OpusHead")) throw new IOException("No es un archivo Opus");
            int serial = head.serial;
            // The first page keeps its original sequence number.
            head.write(out);

            // Las etiquetas ocupan una o más páginas enteras justo detrás de OpusHead.
            ByteArrayOutputStream tagsPkt = new ByteArrayOutputStream();
            boolean complete = false;
            while (!complete) {
                Page p = Page.read(in);
                if (p == null) throw new IOException("Opus incompleto");
                int off = 0;
                for (int i = 0; i < p.lacing.length; i++) {
                    // A lacing value of 255 means the packet continues in the next segment,
                    // possibly on the next page; any smaller value, including 0, ends it.
                    int len = p.lacing[i] & 0xff;
                    tagsPkt.write(p.data, off, len);
                    off += len;
                    if (len < 255) {              // paquete acabado
                        complete = true;
                        // Only a tags packet that ends on the last segment of its page is
                        // accepted, since the break would otherwise drop the page's remaining
                        // segments.
                        if (i != p.lacing.length - 1) throw new IOException("Opus con formato no soportado");
                        break;
                    }
                }
            }
            byte[] oldTags = tagsPkt.toByteArray();
            if (!startsWith(oldTags, "OpusTags")) throw new IOException("Opus sin cabecera de etiquetas");
            byte[] newTags = buildTags(oldTags, fields, cover);

            // Reemitir las etiquetas reempaquetadas; luego el resto del audio tal cual.
            int seq = 1;
            // Sequence numbers restart at 1 right after OpusHead and run on through the copied
            // audio pages, whose granule positions are left as they were.
            for (Page p : paginate(newTags, serial)) {
                p.seq = seq++;
                p.write(out);
            }
            Page p;
            while ((p = Page.read(in)) != null) {
                p.seq = seq++;
                p.write(out);
            }
        }
    }

    private static byte[] buildTags(byte[] old, Map<String, String> fields, byte[] cover) throws IOException {
        int pos = 8;                                  // tras "OpusTags"
        // After the magic come a little-endian vendor length, the vendor bytes, a comment count,
        // then length-prefixed comments of the form KEY=value.
        int vendorLen = le32(old, pos);
        pos += 4;
        String vendor = new String(old, pos, vendorLen, StandardCharsets.UTF_8);
        pos += vendorLen;
        int count = le32(old, pos);
        pos += 4;

        List<String> keep = new ArrayList<>();
        // Parsing stops early on a truncated or negative length and keeps the comments read so
        // far; bytes after the last parsed comment are not carried over.
        for (int i = 0; i < count && pos + 4 <= old.length; i++) {
            int len = le32(old, pos);
            pos += 4;
            if (len < 0 || pos + len > old.length) break;
            String c = new String(old, pos, len, StandardCharsets.UTF_8);
            pos += len;
            int eq = c.indexOf('=');
            // Only the existing key is upper-cased, so a field replaces a comment only when its
            // map key is upper case: title=Old is dropped for key TITLE but kept for key title.
            // Comments with no '=' or with '=' first get the empty key.
            String key = eq > 0 ? c.substring(0, eq).toUpperCase(Locale.ROOT) : "";
            if (fields.containsKey(key)) continue;     // sustituido por el mezclado
            // With a new cover, both picture comment forms are dropped so only the new one
            // remains.
            if (cover != null && (key.equals("METADATA_BLOCK_PICTURE") || key.equals("COVERART"))) continue;
            keep.add(c);
        }
        // Las mezcladas van al final.
        for (Map.Entry<String, String> e : fields.entrySet()) {
            keep.add(e.getKey() + "=" + e.getValue());
        }
        // The picture block is stored Base64-encoded as a METADATA_BLOCK_PICTURE comment, after
        // all merged fields.
        if (cover != null) keep.add("METADATA_BLOCK_PICTURE=" + Base64.getEncoder().encodeToString(pictureBlock(cover)));

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write("OpusTags".getBytes(StandardCharsets.US_ASCII));
        // The vendor string is written back unchanged, and the count comes from the rebuilt list.
        byte[] v = vendor.getBytes(StandardCharsets.UTF_8);
        writeLe32(b, v.length);
        b.write(v);
        writeLe32(b, keep.size());
        for (String c : keep) {
            byte[] cb = c.getBytes(StandardCharsets.UTF_8);
            writeLe32(b, cb.length);
            b.write(cb);
        }
        return b.toByteArray();
    }

    /** METADATA_BLOCK_PICTURE (FLAC picture block, big-endian). type 3 = portada frontal. */
    private static byte[] pictureBlock(byte[] img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // The MIME type is judged by the first byte alone: 0x89 gives PNG, anything else JPEG.
        byte[] mime = (img.length > 3 && (img[0] & 0xff) == 0x89 ? "image/png" : "image/jpeg").getBytes(StandardCharsets.US_ASCII);
        writeBe32(b, 3);
        writeBe32(b, mime.length);
        b.write(mime);
        writeBe32(b, 0);                              // descripción vacía
        // Width, height, colour depth and palette size are all written as 0.
        writeBe32(b, 0); writeBe32(b, 0); writeBe32(b, 0); writeBe32(b, 0);
        writeBe32(b, img.length);
        b.write(img);
        return b.toByteArray();
    }

    /** Trocea un paquete en páginas de hasta 255 segmentos (unos 64 KiB) cada una, sin granule. */
    private static List<Page> paginate(byte[] pkt, int serial) {
        List<Page> pages = new ArrayList<>();
        // One segment more than the number of full 255-byte chunks. Its length is the remainder,
        // which is 0 for an exact multiple of 255, so the packet always ends on a short segment;
        // 600 bytes gives lacing 255, 255, 90.
        int nSeg = pkt.length / 255 + 1;              // incluye el segmento final "breve"
        int seg = 0, off = 0;
        boolean first = true;
        while (seg < nSeg) {
            // At most 255 segments per page: a 70000-byte packet needs 275 segments, giving a
            // 65025-byte first page and a continuation page of 19 full segments plus 130 bytes.
            int take = Math.min(255, nSeg - seg);
            byte[] lacing = new byte[take];
            int bytes = 0;
            for (int i = 0; i < take; i++) {
                int len = (seg + i == nSeg - 1) ? pkt.length % 255 : 255;
                lacing[i] = (byte) len;
                bytes += len;
            }
            Page p = new Page();
            p.type = first ? 0 : 1;                    // 1 = continuación
            p.granule = 0;
            p.serial = serial;
            p.lacing = lacing;
            p.data = new byte[bytes];
            System.arraycopy(pkt, off, p.data, 0, bytes);
            pages.add(p);
            off += bytes;
            seg += take;
            first = false;
        }
        return pages;
    }

    private static int crc(byte[] b) {
        int c = 0;
        // Shifts each byte into the top of the register, starting from 0 with no final inversion.
        for (byte x : b) c = (c << 8) ^ CRC[((c >>> 24) ^ (x & 0xff)) & 0xff];
        return c;
    }

    private static boolean startsWith(byte[] b, String s) {
        if (b.length < s.length()) return false;
        for (int i = 0; i < s.length(); i++) if (b[i] != s.charAt(i)) return false;
        return true;
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | ((b[o + 1] & 0xff) << 8) | ((b[o + 2] & 0xff) << 16) | ((b[o + 3] & 0xff) << 24);
    }

    private static long le64(byte[] b, int o) {
        // The low word is masked so its sign bit does not spread into the high 32 bits.
        return (le32(b, o) & 0xffffffffL) | ((long) le32(b, o + 4) << 32);
    }

    private static void putLe32(byte[] b, int o, int v) {
        b[o] = (byte) v; b[o + 1] = (byte) (v >>> 8); b[o + 2] = (byte) (v >>> 16); b[o + 3] = (byte) (v >>> 24);
    }

    private static void writeLe32(ByteArrayOutputStream b, int v) {
        b.write(v); b.write(v >>> 8); b.write(v >>> 16); b.write(v >>> 24);
    }

    private static void writeBe32(ByteArrayOutputStream b, int v) {
        b.write(v >>> 24); b.write(v >>> 16); b.write(v >>> 8); b.write(v);
    }

    /** Una página de Ogg. */
    private static final class Page {
        int type, serial, seq;
        long granule;
        byte[] lacing, data;

        static Page read(DataInputStream in) throws IOException {
            byte[] h = new byte[27];
            try {
                // readFully throws EOFException even for a partial header, so a clean end and a
                // cut-off trailing header both return null; a short lacing table or body still
                // throws.
                in.readFully(h);
            } catch (EOFException e) {
                return null;
            }
            if (h[0] != 'O' || h[1] != 'g' || h[2] != 'g' || h[3] != 'S') throw new IOException("Página Ogg dañada");
            Page p = new Page();
            // Byte 4, the stream structure version, is not checked.
            p.type = h[5] & 0xff;
            p.granule = le64(h, 6);
            p.serial = le32(h, 14);
            p.seq = le32(h, 18);
            // Byte 26 is the segment count; the body length is the sum of the lacing values.
            p.lacing = new byte[h[26] & 0xff];
            in.readFully(p.lacing);
            int size = 0;
            for (byte l : p.lacing) size += l & 0xff;
            p.data = new byte[size];
            in.readFully(p.data);
            return p;
        }

        void write(OutputStream out) throws IOException {
            byte[] b = new byte[27 + lacing.length + data.length];
            b[0] = 'O'; b[1] = 'g'; b[2] = 'g'; b[3] = 'S'; b[4] = 0;
            b[5] = (byte) type;
            for (int i = 0; i < 8; i++) b[6 + i] = (byte) (granule >>> (8 * i));
            putLe32(b, 14, serial);
            putLe32(b, 18, seq);
            b[26] = (byte) lacing.length;
            System.arraycopy(lacing, 0, b, 27, lacing.length);
            System.arraycopy(data, 0, b, 27 + lacing.length, data.length);
            // The checksum field at offset 22 is still zero from the new array when the CRC is
            // taken, as Ogg requires.
            putLe32(b, 22, crc(b));                    // CRC con el campo a cero
            out.write(b);
        }
    }
}
