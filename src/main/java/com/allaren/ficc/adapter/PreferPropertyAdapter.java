/*
 * Binds category rows with icon, name and check box. The ticks come from a set of ids owned by the
 * caller, so changing that set shows up after the next notify or rebind.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.view.WebImageView;

import java.util.HashSet;

/**
 * Asset categories to choose from, each with its icon and name, ticked when its id is in the
 * selected set.
 */
public class PreferPropertyAdapter extends BaseAdapter<CategoryModel> {
    /**
     * Category ids that are ticked; null until setSelected is called.
     */
    private HashSet<String> selected;

    public PreferPropertyAdapter(Context context) {
        super(context);
    }

    /**
     * The set is kept by reference; null ticks nothing.
     */
    public void setSelected(HashSet<String> selected) {
        this.selected = selected;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_prefer_property_row, parent, false);
            holder = new ViewHolder();
            holder.iv_icon = (WebImageView) convertView.findViewById(R.id.iv_icon);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.cb_selected = (CheckBox) convertView.findViewById(R.id.cb_selected);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CategoryModel model = getItem(position);
        if (TextUtils.isEmpty(model.icon)) {
            // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned. The else
            // branch restores visibility on a reused row.
            holder.iv_icon.setVisibility(View.INVISIBLE);
        } else {
            holder.iv_icon.setVisibility(View.VISIBLE);
            holder.iv_icon.setImageUrl(model.icon);
        }
        holder.tv_name.setText(model.name);
        // A row is ticked only when the set exists and holds the model's id.
        holder.cb_selected.setChecked(selected != null && selected.contains(model.id));
        return convertView;
    }

    static class ViewHolder {
        WebImageView iv_icon;
        TextView tv_name;
        CheckBox cb_selected;
    }
}
