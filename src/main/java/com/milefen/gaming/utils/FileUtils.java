package com.milefen.gaming.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Files under the app's files directory, in a sub-directory such as "share".
 */
public class FileUtils {

    private static File file(Context context, String dir, String name) {
        return new File(new File(context.getFilesDir(), dir), name);
    }

    public static boolean fileExists(Context context, String dir, String name) {
        // isFile() is false when a directory of that name exists.
        return file(context, dir, name).isFile();
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static byte[] readFile(Context context, String dir, String name) {
        File f = file(context, dir, name);
        // Checked first so a missing file returns null without an exception.
        if (!f.isFile()) {
            return null;
        }
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static void writeFile(Context context, String dir, String name, byte[] data) throws IOException {
        File f = file(context, dir, name);
        // The mkdirs() result is not checked; if the directory cannot be made, opening the stream
        // below throws.
        f.getParentFile().mkdirs();
        // Opening the stream truncates any existing file before writing.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
    }
}
