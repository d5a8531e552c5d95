/*
 * Lays out picked images as square thumbnails, each a third of the screen width after a 2 dp
 * allowance. A first item with an empty id shows a camera tile instead of an image. In MODE_SEND
 * every other tile shows a checkbox, ticked only at the position given to setCurrent. In any other
 * mode the checkbox is hidden. setData and setCurrent both refresh the grid.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.allaren.ficc.R;
import com.allaren.ficc.model.ThumbModel;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.WebImageView;

import java.util.List;

public class ThumbAdapter extends android.widget.BaseAdapter {
    private Context mContext;
    private List<ThumbModel> albumlist;
    private LayoutInflater mInflater;
    private int mWidth;
    /**
     * Defaults to 0, which is not MODE_SEND, so checkboxes stay hidden until setMode is called.
     */
    private int mode;
    public static final int MODE_SEND = 1;
    /**
     * Defaults to 0, so in MODE_SEND the first tile is ticked until setCurrent changes it, unless
     * that tile is the camera tile.
     */
    private int current;

    public ThumbAdapter(Context context, int screenWidth) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
        // Example: a 1080 px screen where getPXbyDP returns 6 for 2 dp gives (1080 - 6) / 3 = 358
        // px per tile; integer division drops any remainder.
        mWidth = (screenWidth - FiccUtil.getPXbyDP(mContext, 2.0f)) / 3;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setCurrent(int position) {
        current = position;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so a grid with no data asks for no items.
        return albumlist == null ? 0 : albumlist.size();
    }

    @Override
    public Object getItem(int position) {
        return albumlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_pick_img, parent,
                    false);
            holder = new ViewHolder();
            // The cell and its image both get the same square size, so every tile matches the
            // computed width.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    mWidth, mWidth);
            convertView.setLayoutParams(params);

            RelativeLayout.LayoutParams iv_params = new RelativeLayout.LayoutParams(
                    mWidth, mWidth);
            holder.iv_pic = (WebImageView) convertView
                    .findViewById(R.id.iv_pic);
            holder.iv_pic.setLayoutParams(iv_params);
            holder.cb_pic = (CheckBox) convertView.findViewById(R.id.cb_pic);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ThumbModel data = (ThumbModel) getItem(position);
        // The camera tile is recognised only at position 0; an item with an empty id elsewhere
        // takes the image branch and needs a non-null uri.
        if (TextUtils.isEmpty(data.id) && position == 0) {
            holder.cb_pic.setVisibility(View.GONE);
            holder.iv_pic.setImageDrawable(mContext.getResources().getDrawable(
                    R.drawable.ic_take_pic_camera));
        } else {
            switch (mode) {
                case MODE_SEND:
                    holder.cb_pic.setVisibility(View.VISIBLE);
                    if (current == position) {
                        holder.cb_pic.setChecked(true);
                    } else {
                        holder.cb_pic.setChecked(false);
                    }
                    break;
                default:
                    holder.cb_pic.setVisibility(View.GONE);
                    break;
            }
            holder.iv_pic.setResizeImageUrl(data.uri.toString(), mWidth,
                    mWidth);
        }
        return convertView;
    }

    static class ViewHolder {
        WebImageView iv_pic;
        CheckBox cb_pic;
    }

    public void setData(List<ThumbModel> list) {
        this.albumlist = list;
        notifyDataSetChanged();
    }
}
