/*
 * Deletes one file and returns File.delete's result, true only on success.
 */
package com.mf.loverunning.util;

import java.io.File;

public class FileUtil {

    public static boolean deleteFile(File file) {
        return file.delete();
    }
}
