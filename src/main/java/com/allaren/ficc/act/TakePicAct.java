/*
 * Lets the user pick an image from the device's media store, or take a new one with the camera,
 * and returns it to the caller as the result extras "img" (a Uri) and "path". getAlbum queries
 * every external image newest first and groups them by bucket name into an insertion-ordered map
 * whose first key, ALL, holds every image behind an empty camera cell. generateAlbum then wraps
 * each map entry as an Album for the popup and shows the ALL list. An event-bus intent with action
 * "action_switch_album" swaps the grid to another bucket. In send mode a tap only marks a cell and
 * the confirm button returns it; otherwise a tap returns at once.
 */
package com.allaren.ficc.act;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.adapter.ThumbAdapter;
import com.allaren.ficc.model.ThumbModel;
import com.allaren.ficc.util.EditAvatarUtils;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.AlbumPopWindow;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TakePicAct extends BaseAct implements View.OnClickListener {

    private TextView tv_dir, tv_confirm;
    private GridView gv_thumb;
    private ThumbAdapter mAdapter;
    private File outputFile;
    /**
     * Insertion-ordered, so ALL always comes first, followed by the buckets in the order their
     * newest image appears in the date-sorted query.
     */
    private HashMap<String, List<ThumbModel>> albumlist;
    /**
     * The same list object stored under ALL: a camera cell at index 0, then every image kept by
     * getAlbum, each also added to its bucket's list.
     */
    private List<ThumbModel> thumblist;
    /**
     * Doubles as the map key of the all-images list and as the text shown in tv_dir for it.
     */
    private static final String ALL = "所有图片";
    private AlbumPopWindow albumPopWindow;
    private List<Album> albums;
    /**
     * Set by handleIntent from the "sendmode" extra; onCreate reads it after super.onCreate, so it
     * only takes effect if handleIntent has run by then.
     */
    private boolean sendmode;
    /**
     * The cell marked in send mode; it stays null until a tap, and the confirm button refuses to
     * finish while it is null.
     */
    private ThumbModel current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_take_pic);
        if (savedInstanceState != null) {
            // the camera may still be writing to the file named before this screen was recreated
            outputFile = (File) savedInstanceState.getSerializable("outputFile");
        }
        setTitle("选择照片");
        gv_thumb = (GridView) findViewById(R.id.gv_thumb);
        tv_dir = (TextView) findViewById(R.id.tv_dir);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_dir.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        mAdapter = new ThumbAdapter(this, FiccUtil.getWH(this)[0]);
        if (sendmode) {
            mAdapter.setMode(ThumbAdapter.MODE_SEND);
            tv_confirm.setVisibility(View.VISIBLE);
        }
        gv_thumb.setAdapter(mAdapter);
        gv_thumb.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ThumbModel model = (ThumbModel) parent.getAdapter().getItem(position);
                // the first cell without an id is the camera entry
                if (TextUtils.isEmpty(model.id) && position == 0) {
                    // The permission is checked by package name; if it is not granted, the tap
                    // does nothing.
                    boolean has_perm = (getPackageManager().checkPermission(Manifest.permission.CAMERA, "com.allaren.ficc") == PackageManager.PERMISSION_GRANTED);
                    if (has_perm) {
                        // Kept in the field, and saved in onSaveInstanceState, because
                        // onActivityResult returns this file when request code 20 reports success.
                        outputFile = EditAvatarUtils.createImageFile();
                        EditAvatarUtils.takePicture(TakePicAct.this, outputFile);
                    }
                } else {
                    if (sendmode) {
                        current=model;
                        // Only marks the cell in the adapter; nothing is returned until the
                        // confirm button is pressed.
                        mAdapter.setCurrent(position);
                    } else {
                        done(model.uri, model.path);
                    }
                }

            }
        });
        // The query runs synchronously on the UI thread before the screen is shown.
        getAlbum();
    }

    @Override
    protected void handleIntent(Intent intent) {
        sendmode = intent.getBooleanExtra("sendmode", false);
    }

    @Override
    protected boolean needShadowView() {
        return true;
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    /**
     * Received through the event bus that needEventBus turns on; the "name" extra must be a key of
     * albumlist, either ALL or a bucket display name.
     */
    @Subscribe
    public void onReceiveIntent(Intent intent) {
        if ("action_switch_album".equals(intent.getAction())) {
            showAlbum(intent.getStringExtra("name"));
        }
    }

    private void showAlbum(String name) {
        mAdapter.setData(albumlist.get(name));
        // Scrolls back to the top so a newly chosen album starts at its first cell.
        gv_thumb.setSelection(0);
        tv_dir.setText(name);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_dir:
                // Guards taps made before getAlbum has filled the map; afterwards it always holds
                // at least the ALL entry.
                if (albumlist == null || albumlist.size() == 0)
                    return;
                if (albumPopWindow == null) {
                    // Built once, sized to the grid, with the albums list as it is at that moment;
                    // later taps reuse the same popup.
                    albumPopWindow = new AlbumPopWindow(mContext, gv_thumb.getWidth(), gv_thumb.getHeight(), albums);
                }
                albumPopWindow.show(getShadowView(), top_bar);
                break;
            case R.id.tv_confirm:
                if (current==null){
                    FiccAlert.showToast(mContext,"请选择一张图片");
                    return;
                }
                done(current.uri,current.path);
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored even when null, so a screen recreated before the camera was used restores null.
        outState.putSerializable("outputFile", outputFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Request code 20 is the camera result; outputFile is the file named before the
                // camera started, or the one restored from saved state.
                case 20:
                    done(Uri.fromFile(outputFile), outputFile.getAbsolutePath());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The caller reads the result from the extras "img" (a Uri) and "path".
     */
    private void done(Uri uri, String path) {
        Intent intent = new Intent();
        intent.putExtra("img", uri);
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void getAlbum() {
        albumlist = new LinkedHashMap<>();
        thumblist = new ArrayList<>();
        ThumbModel camera = new ThumbModel();
        thumblist.add(camera);
        albumlist.put(ALL, thumblist);
        String[] proj = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        // Sorted by modification date descending, so each album list fills newest first.
        Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DATE_MODIFIED+" desc");
        if (cur.moveToFirst()) {
            int photoIDIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int photoPathIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int bucketDisplayNameIndex = cur.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
            do {
                // skip images whose file name (without extension) is blank
                String filename = cur.getString(photoPathIndex).substring(cur.getString(photoPathIndex).lastIndexOf("/") + 1).replaceFirst("\\.[^.]*$", "");
                filename = filename.replaceAll(" ", "");
                if (filename.length() > 0) {
                    String _id = cur.getString(photoIDIndex);
                    String path = cur.getString(photoPathIndex);
                    String bucketName = cur.getString(bucketDisplayNameIndex);
                    // A bucket's list is created when its first image is met, which fixes where
                    // that bucket sits in the insertion order.
                    List<ThumbModel> album = albumlist.get(bucketName);
                    if (album == null) {
                        album = new ArrayList<>();
                        albumlist.put(bucketName, album);
                    }
                    ThumbModel thumb = new ThumbModel();
                    thumb.id = _id;
                    thumb.path = path;
                    thumb.bucketname = bucketName;
                    // The item's content Uri is the external images Uri with the row id appended
                    // as a path segment.
                    thumb.uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon().appendPath(_id).build();
                    album.add(thumb);
                    thumblist.add(thumb);
                }
            } while (cur.moveToNext());
        }
        cur.close();
        generateAlbum();
    }


    /**
     * Produces one Album per map entry in the same order; each Album shares its list object with
     * the map rather than copying it.
     */
    private void generateAlbum() {
        albums = new ArrayList<>();
        for (Map.Entry<String, List<ThumbModel>> entry : albumlist.entrySet()) {
            Album album = new Album(entry.getKey(), entry.getValue());
            albums.add(album);
        }
        mAdapter.setData(thumblist);
        tv_dir.setText(ALL);
        gv_thumb.setSelection(0);
    }

    /**
     * A bucket name paired with its image list, in the form handed to AlbumPopWindow.
     */
    public class Album {
        public String name;
        public List<ThumbModel> thumbModels;

        Album(String name, List<ThumbModel> thumbModels) {
            this.name = name;
            this.thumbModels = thumbModels;
        }
    }
}
