/*
 * Binds each album row from the album's thumbnail list in one pass: the first thumb with a uri
 * becomes the cover, and every thumb with a uri adds to the count. Row views are reused through a
 * ViewHolder tag.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.model.ThumbModel;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.WebImageView;

import java.util.List;

/**
 * Albums of the picture picker: the newest photo as cover, the album name and its photo count.
 * The camera tile (an entry with no uri) is neither cover nor counted.
 */
public class AlbumAdapter extends BaseAdapter<TakePicAct.Album> {
    /**
     * Covers are requested at 60dp converted to pixels, in both width and height.
     */
    private int mCoverSize;

    public AlbumAdapter(Context context, List<TakePicAct.Album> albums) {
        super(context);
        mCoverSize = FiccUtil.getPXbyDP(context, 60);
        // Page 0 replaces any rows with albums.
        setData(albums, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_album_row, parent, false);
            holder = new ViewHolder();
            holder.iv_cover = (WebImageView) convertView.findViewById(R.id.iv_cover);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TakePicAct.Album album = getItem(position);
        ThumbModel cover = null;
        int count = 0;
        // Thumbs with a null uri are the camera tile and are skipped. For example, camera plus 12
        // photos shows the first photo and 12张.
        if (album.thumbModels != null) {
            for (ThumbModel thumb : album.thumbModels) {
                if (thumb.uri != null) {
                    if (cover == null) cover = thumb;
                    count++;
                }
            }
        }
        // With no photo the url is null, so a reused row does not keep the previous cover.
        holder.iv_cover.setResizeImageUrl(cover == null ? null : cover.uri.toString(), mCoverSize, mCoverSize);
        holder.tv_name.setText(album.name);
        holder.tv_count.setText(count + "张");
        return convertView;
    }

    static class ViewHolder {
        WebImageView iv_cover;
        TextView tv_name;
        TextView tv_count;
    }
}
