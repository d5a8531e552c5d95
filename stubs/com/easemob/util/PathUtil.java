// Stand-in for the Easemob IM SDK (com.easemob.util): the folders of the IM replacement on
// external storage ("im/image" for pictures; recordings and fetched voice files go to the
// "im/voice" folder beside it). Not the maker's code.
package com.easemob.util;

import android.os.Environment;

import java.io.File;

public class PathUtil {

    private static final PathUtil INSTANCE = new PathUtil();

    private PathUtil() {
    }

    public static PathUtil getInstance() {
        return INSTANCE;
    }

    public File getImagePath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "im/image");
        dir.mkdirs();
        return dir;
    }
}
