/*
 * Full-screen image viewer that closes on tap. When a "url" extra is given, Picasso loads the
 * image on a background AsyncTask in RGB_565. Otherwise EMChatManager downloads remotepath into
 * the local image directory, optionally with a share_secret header, and the file is decoded scaled
 * to the screen size and cached.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.util.ImageUtils;
import com.easemob.util.PathUtil;
import com.allaren.ficc.R;
import com.allaren.ficc.easemob.ImageCache;
import com.allaren.ficc.view.ImageViewTouchBase;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ViewImgAct extends BaseAct {
    private ImageViewTouchBase iv_image;
    private String url;
    private String secret;
    private String remotepath;

    /**
     * Set by downloadImage before the download starts; the success and error callbacks both read
     * it.
     */
    private String localFilePath;
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_view_img);

        iv_image = (ImageViewTouchBase) findViewById(R.id.iv_image);

        // url takes precedence, and remotepath is used only when url is null or empty.
        if (!TextUtils.isEmpty(url)) {
            new AsyncTask<Void, Void, Bitmap>() {
                // creator.get() blocks, so it runs here off the main thread; an IOException leaves
                // the result null and the view empty.
                protected Bitmap doInBackground(Void... args) {
                    RequestCreator creator = Picasso.with(mContext).load(url).config(Bitmap.Config.RGB_565);
                    Bitmap bitmap = null;
                    try {
                        bitmap = creator.get();
                    } catch (IOException e) {

                    }
                    return bitmap;
                }

                protected void onPostExecute(Bitmap result) {
                    if (result != null) {
                        iv_image.setImageBitmapResetBase(result, true);
                    }
                }
            }.execute();
        } else {
            Map<String, String> headers = new HashMap<String, String>();
            // The share_secret header is sent only when the secret extra is non-empty.
            if (!TextUtils.isEmpty(secret)) {
                headers.put("share_secret", secret);
            }
            downloadImage(remotepath, headers);
        }
        iv_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewImgAct.this.finish();
            }
        });
    }

    @Override
    protected void handleIntent(Intent intent) {
        url = intent.getStringExtra("url");
        secret = intent.getStringExtra("secret");
        remotepath = intent.getStringExtra("remotepath");
    }

    @Override
    public boolean isSupportToolBar() {
        return false;
    }

    private void downloadImage(final String remoteFilePath,Map<String, String> headers) {
        localFilePath = getLocalFilePath(remoteFilePath);
        EMCallBack callback = new EMCallBack() {
            @Override
            public void onSuccess() {
                // Decoding and the view update are posted to the UI thread with runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int screenWidth = metrics.widthPixels;
                        int screenHeight = metrics.heightPixels;
                        // Decoding is bounded by the screen's pixel size; a null bitmap leaves
                        // both the view and the cache unchanged.
                        bitmap = ImageUtils.decodeScaleImage(localFilePath, screenWidth,screenHeight);
                        if (bitmap != null) {
                            iv_image.setImageBitmapResetBase(bitmap, true);
                            ImageCache.getInstance().put(localFilePath, bitmap);
                        }
                    }
                });
            }
            @Override
            public void onError(int error, String msg) {
                // A failed download removes whatever file exists at the local path, so no partial
                // image stays there.
                File file = new File(localFilePath);
                if (file.exists() && file.isFile())
                    file.delete();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
            @Override
            public void onProgress(final int progress, String status) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        };
        EMChatManager.getInstance().downloadFile(remoteFilePath, localFilePath, headers, callback);
    }

    /**
     * Uses the part after the last slash as the file name, so "a/b/c.jpg" becomes c.jpg in the
     * PathUtil image directory, and a value without a slash is used whole. The same remote name
     * always maps to the same local path.
     */
    public String getLocalFilePath(String remoteUrl) {
        String imageName = null;
        String path = null;
        if (remoteUrl.contains("/")) {
            imageName = remoteUrl.substring(remoteUrl.lastIndexOf("/") + 1);
            path = PathUtil.getInstance().getImagePath().getAbsolutePath() + "/" + imageName;
        } else {
            path = PathUtil.getInstance().getImagePath().getAbsolutePath() + "/" + remoteUrl;
        }
        return path;
    }
}
