package com.allaren.ficc.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.allaren.ficc.FiccApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

/**
 * Serialized objects kept as files under the app's cache folder (the category tree, search
 * history ...), and the size and clearing of the app's caches.
 */
public class FileUtils {

    private static File cacheFile(String name) {
        return new File(FiccApp.getApp().getCacheDir(), name);
    }

    /**
     * The object stored under name, or null when there is none or it can't be read.
     */
    public static Object getObject(String name) {
        File file = cacheFile(name);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores obj (Serializable) under name, replacing what was there.
     */
    public static void writeObject(Object obj, String name) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(cacheFile(name)))) {
            out.writeObject(obj);
        } catch (Exception e) {
            TDebug.e("FileUtils", "writeObject " + name + ": " + e);
        }
    }

    public static void deleteFile(String name) {
        cacheFile(name).delete();
    }

    /**
     * True when path names an existing file.
     */
    public static boolean isFileExists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /**
     * The size of the internal and the external cache folder, e.g. "0B", "12.50KB", "3.20MB".
     */
    public static String getTotalCacheSize(Context context) {
        long size = folderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += folderSize(context.getExternalCacheDir());
        }
        return formatSize(size);
    }

    /**
     * Empties the internal and the external cache folder.
     */
    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    private static long folderSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += folderSize(child);
            }
        }
        return size;
    }

    private static void deleteContents(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child);
            }
            child.delete();
        }
    }

    private static String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.2fMB", mb);
        }
        return String.format(Locale.US, "%.2fGB", mb / 1024);
    }
}
