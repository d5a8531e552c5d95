/*
 * Binds news rows through a ViewHolder kept in the row's tag; each field is set on every bind, so
 * reused rows show no stale values.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.model.NewsModel;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.view.WebImageView;

/**
 * News rows: the first icon as a thumbnail (hidden when there is none), the title, the source,
 * the date as 03-11 and the view count.
 */
public class NewsAdapter extends BaseAdapter<NewsModel> {

    public NewsAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_news_row, parent, false);
            holder = new ViewHolder();
            holder.iv_icon = (WebImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_browse = (TextView) convertView.findViewById(R.id.tv_browse);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NewsModel model = getItem(position);
        // A null or empty icon list hides the thumbnail. The else branch shows it again, because a
        // reused row may have hidden it.
        if (model.icon == null || model.icon.isEmpty()) {
            holder.iv_icon.setVisibility(View.GONE);
        } else {
            holder.iv_icon.setVisibility(View.VISIBLE);
            // Only the first icon is shown.
            holder.iv_icon.setImageUrl(model.icon.get(0));
        }
        holder.tv_title.setText(model.title);
        holder.tv_name.setText(model.name);
        // TimeUtil.getNewsTime formats itime for the date column.
        holder.tv_time.setText(TimeUtil.getNewsTime(model.itime));
        // For example, browse 25 shows 浏览25次.
        holder.tv_browse.setText("浏览" + model.browse + "次");
        return convertView;
    }

    static class ViewHolder {
        WebImageView iv_icon;
        TextView tv_title;
        TextView tv_name;
        TextView tv_time;
        TextView tv_browse;
    }
}
