/*
 * Stand-in tool: writes RAR 4 archives with stored (uncompressed) entries, since Debian has no RAR
 * writer. The stand-in server packs its song and resource archives with it.
 */
package com.renralin.stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.CRC32;

public class RarWriter {

    /** Entries in order; a name ending in "/" is a folder, "/" inside a name separates folders. */
    public static byte[] write(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{0x52, 0x61, 0x72, 0x21, 0x1a, 0x07, 0x00}, 0, 7);
        block(out, 0x73, 0, new byte[6]);
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            boolean folder = e.getKey().endsWith("/");
            String name = folder ? e.getKey().substring(0, e.getKey().length() - 1) : e.getKey();
            byte[] nameBytes = name.replace('/', '\\').getBytes(StandardCharsets.UTF_8);
            byte[] data = folder ? new byte[0] : e.getValue();
            CRC32 crc = new CRC32();
            crc.update(data);
            byte[] fields = new byte[25 + nameBytes.length];
            le(fields, 0, data.length, 4);                      // packed size
            le(fields, 4, data.length, 4);                      // unpacked size
            fields[8] = 3;                                      // host OS: Unix
            le(fields, 9, crc.getValue(), 4);
            le(fields, 13, (45 << 25) | (1 << 21) | (1 << 16), 4); // 2025-01-01, DOS time
            fields[17] = 20;                                    // version needed: 2.0
            fields[18] = 0x30;                                  // method: store
            le(fields, 19, nameBytes.length, 2);
            le(fields, 21, folder ? 040755 << 16 : 0100644 << 16, 4);
            System.arraycopy(nameBytes, 0, fields, 25, nameBytes.length);
            block(out, 0x74, 0x8000 | (folder ? 0xe0 : 0), fields);
            out.write(data, 0, data.length);
        }
        block(out, 0x7b, 0x4000, new byte[0]);
        return out.toByteArray();
    }

    private static void block(ByteArrayOutputStream out, int type, int flags, byte[] fields) {
        byte[] head = new byte[7 + fields.length];
        head[2] = (byte) type;
        le(head, 3, flags, 2);
        le(head, 5, head.length, 2);
        System.arraycopy(fields, 0, head, 7, fields.length);
        CRC32 crc = new CRC32();
        crc.update(head, 2, head.length - 2);
        le(head, 0, crc.getValue(), 2);
        out.write(head, 0, head.length);
    }

    private static void le(byte[] b, int at, long value, int size) {
        for (int i = 0; i < size; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
