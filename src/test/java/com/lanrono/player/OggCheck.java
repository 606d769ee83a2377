package com.lanrono.player;

/** Reads an Ogg stream page by page: capture pattern, sequence numbers and each page's CRC. */
final class OggCheck {
    private OggCheck() {}

    static boolean valid(byte[] b) {
        int pos = 0, seq = 0;
        while (pos < b.length) {
            if (pos + 27 > b.length || b[pos] != 'O' || b[pos + 1] != 'g' || b[pos + 2] != 'g' || b[pos + 3] != 'S') return false;
            int segs = b[pos + 26] & 0xff, size = 0;
            for (int i = 0; i < segs; i++) size += b[pos + 27 + i] & 0xff;
            int len = 27 + segs + size;
            if (pos + len > b.length || le32(b, pos + 18) != seq++) return false;
            byte[] page = java.util.Arrays.copyOfRange(b, pos, pos + len);
            int crc = le32(page, 22);
            page[22] = page[23] = page[24] = page[25] = 0;
            if (crc(page) != crc) return false;
            pos += len;
        }
        return seq > 2;
    }

    private static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    /** Ogg's CRC-32: polynomial 0x04c11db7, MSB first, no reflection, no final XOR. */
    private static int crc(byte[] b) {
        int c = 0;
        for (byte x : b) {
            c ^= (x & 0xff) << 24;
            for (int i = 0; i < 8; i++) c = (c & 0x80000000) != 0 ? c << 1 ^ 0x04c11db7 : c << 1;
        }
        return c;
    }
}
