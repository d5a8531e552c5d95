package com.allaren.ficc.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.allaren.ficc.FiccApp;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Taking a picture with the camera, cropping the avatar to a square, and the image files they
 * write.
 */
public class EditAvatarUtils {

    /**
     * The request code under which TakePicAct gets the camera's picture back.
     */
    private static final int TAKE_PICTURE = 20;
    private static final int AVATAR_SIZE = 300;

    /**
     * A new empty JPEG file in the app's picture folder on the external storage, or null when
     * that storage is not available.
     */
    public static File createImageFile() {
        File dir = FiccApp.getApp().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            return null;
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        try {
            if (file.exists() || file.createNewFile()) {
                return file;
            }
        } catch (IOException e) {
            TDebug.e("EditAvatarUtils", "createImageFile: " + e);
        }
        return null;
    }

    /**
     * Opens the camera, which writes its picture into output; the result comes back to activity
     * under request code 20.
     */
    public static void takePicture(Activity activity, File output) {
        if (output == null) {
            FiccAlert.showToast(activity, "SD卡不可用");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        activity.startActivityForResult(intent, TAKE_PICTURE);
    }

    /**
     * Opens the image crop screen on source with a square frame; the square, 300 x 300 pixels, is
     * saved as a JPEG into output and the result comes back to activity under requestCode.
     */
    public static void startCropImage(Activity activity, Uri source, int requestCode, File output) {
        if (output == null) {
            FiccAlert.showToast(activity, "SD卡不可用");
            return;
        }
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(source, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", AVATAR_SIZE);
        intent.putExtra("outputY", AVATAR_SIZE);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        activity.startActivityForResult(intent, requestCode);
    }
}
