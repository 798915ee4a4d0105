/*
 * Reads file facts through one shared instance: a CRC32 checksum streamed in 8 KB chunks, and the
 * cache directory's size summed by walking its tree recursively.
 */
package com.common.common.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

public class FileUtils {
    private static final FileUtils INSTANCE = new FileUtils();

    public static FileUtils getInstance() {
        return INSTANCE;
    }

    /** CRC32 of the file's bytes, or -1 when it can't be read. */
    public int getFileChecksum(Context context, File file) {
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
            }
            // The cast keeps the low 32 bits, so a checksum at or above 2^31 comes back negative.
            return (int) crc.getValue();
        } catch (Exception e) {
            // A missing file, a directory or any read error gives -1.
            return -1;
        }
    }

    /** Bytes used by the app's cache directory. */
    public long getCacheSize(Context context) {
        return sizeOf(context.getCacheDir());
    }

    private static long sizeOf(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        // listFiles gives null when the directory can't be listed, and that directory then counts
        // as 0 bytes.
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }
}
