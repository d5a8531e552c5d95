/*
 * Shows a grid of image thumbnails from a list of strings. Each string is appended as a path
 * segment to the MediaStore external thumbnails content URI, and a WebImageView loads the result.
 * Cells are square, one third of the width passed to the constructor, so three fit across. setData
 * swaps in a new list and refreshes the grid.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.allaren.ficc.R;
import com.allaren.ficc.view.WebImageView;

import java.util.List;

@Deprecated
public class ThumbnailAdapter extends android.widget.BaseAdapter {
	private Context mContext;
	private LayoutInflater mInflater;
	private List<String> albumlist;
	private int mWidth;

	public ThumbnailAdapter(Context context, int width) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		// Integer division, so a width of 1080 gives 360-pixel cells and 1000 gives 333.
		mWidth = width / 3;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid asks for no items before setData runs or after
		// it is given null.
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
			convertView = mInflater.inflate(R.layout.item_pick_img, parent, false);
			holder = new ViewHolder();
			// The square size is set only when a cell is inflated; recycled cells keep it.
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(mWidth, mWidth);
			convertView.setLayoutParams(params);
			holder.iv_pic = (WebImageView) convertView.findViewById(R.id.iv_pic);
			holder.cb_pic = (CheckBox) convertView.findViewById(R.id.cb_pic);
			holder.iv_pic.setScaleType(ImageView.ScaleType.FIT_XY);

			// The holder is stored in the tag so that recycled cells skip the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String data = (String) getItem(position);
		// For the string "42", the URI is the thumbnails content URI with "/42" appended, and it
		// is handed to the image view as text.
		Uri uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI.buildUpon().appendPath(data).build();
		holder.iv_pic.setImageUrl(uri.toString());

		return convertView;
	}

	/**
	 * list can be null
	 * 
	 * @param albumlist
	 */
	public void setData(List<String> albumlist) {
		this.albumlist = albumlist;
		notifyDataSetChanged();
	}

	static class ViewHolder {
		WebImageView iv_pic;
		CheckBox cb_pic;
	}
}
