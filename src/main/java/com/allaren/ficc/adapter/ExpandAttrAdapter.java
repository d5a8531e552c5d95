package com.allaren.ficc.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.util.SiftUtil;

import java.util.List;

/**
 * Two levels of the category tree: each model of the list is a group and its children are the
 * rows under it (groups and types, or the attribute groups and attributes of one type). A model's
 * own isSelected flag, kept by SiftUtil, marks it chosen; SiftUtil also gives the requirement
 * count shown beside a group or type.
 */
public class ExpandAttrAdapter extends BaseExpandableListAdapter {
    private static final int COLOR_SELECTED = Color.parseColor("#1E88E5");
    private static final int COLOR_NORMAL = Color.parseColor("#333333");

    private LayoutInflater mInflater;
    private SiftUtil siftUtil;
    private List<CategoryModel> data;

    public ExpandAttrAdapter(Context context, SiftUtil siftUtil) {
        mInflater = LayoutInflater.from(context);
        this.siftUtil = siftUtil;
    }

    /**
     * The list is kept as given, so group positions are its indexes.
     */
    public void setData(List<CategoryModel> data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public void clear() {
        data = null;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<CategoryModel> children = getGroup(groupPosition).children;
        return children == null ? 0 : children.size();
    }

    @Override
    public CategoryModel getGroup(int groupPosition) {
        return data.get(groupPosition);
    }

    @Override
    public CategoryModel getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_attr_group_row, parent, false);
        }
        bind(convertView, getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_attr_child_row, parent, false);
        }
        CategoryModel model = getChild(groupPosition, childPosition);
        bind(convertView, model);
        ((CheckBox) convertView.findViewById(R.id.cb_selected)).setChecked(model.isSelected);
        return convertView;
    }

    private void bind(View row, CategoryModel model) {
        TextView tv_name = (TextView) row.findViewById(R.id.tv_name);
        tv_name.setText(model.name);
        tv_name.setTextColor(model.isSelected ? COLOR_SELECTED : COLOR_NORMAL);
        ((TextView) row.findViewById(R.id.tv_count)).setText(siftUtil.getCount(model));
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
