package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Helpers {
    /**
     * Returns the path of an expansion file, which lives in the app's OBB folder,
     * Android/obb/<package name> on shared storage
     */
    public static String generateSaveFileName(Context c, String fileName) {
        // The path is built by concatenation alone, so fileName is not checked and the folder is
        // not created here.
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName() + "/" + fileName;
    }

    /**
     * Tells whether an expansion file exists with the given size
     *
     * @param deleteFileOnMismatch delete a file of another size
     */
    public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
        final File file = new File(generateSaveFileName(c, fileName));
        if (file.exists()) {
            // Only an exact byte count counts as present, so a shorter, partly fetched file gives
            // false.
            if (file.length() == fileSize)
                return true;
            // Without the flag, a file of the wrong size stays in place; either way the answer is
            // false.
            if (deleteFileOnMismatch)
                file.delete();
        }
        return false;
    }
}
