/*
 * Shows paged live posts as an expandable list by day. setData merges each page into the
 * LinkedHashMap through LiveLoader.createGroupLive. The day keys are then copied into days, whose
 * indexes are the group positions. Child lookups go from the day at that position to its list in
 * groups.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.dataloader.LiveLoader;
import com.allaren.ficc.model.LiveModel;
import com.allaren.ficc.util.TimeUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Live posts grouped by day (LiveLoader.createGroupLive): a group row per day such as 03月11日,
 * then one row per post with its time (08:00), title and content.
 */
public class LiveAdapter extends BaseExpandableListAdapter {
    private LayoutInflater mInflater;
    /**
     * A day maps to its posts; the map keeps insertion order, so day order is the order the loader
     * built.
     */
    private LinkedHashMap<String, List<LiveModel>> groups;
    /**
     * Starts empty so getGroupCount returns 0 before the first setData.
     */
    private List<String> days = new ArrayList<>();

    public LiveAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * page 0 regroups from list alone; a later page adds list to the groups already shown, so a
     * day that spans two pages stays one group.
     */
    public void setData(List<LiveModel> list, int page) {
        if (page == 0) {
            // Clearing groups makes createGroupLive build from this page alone.
            groups = null;
        }
        groups = LiveLoader.createGroupLive(groups, list);
        // A null result gives an empty days list, so the list shows no groups.
        days = groups == null ? new ArrayList<String>() : new ArrayList<>(groups.keySet());
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return days.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Relies on days and groups being rebuilt together in setData.
        return groups.get(days.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return days.get(groupPosition);
    }

    @Override
    public LiveModel getChild(int groupPosition, int childPosition) {
        return groups.get(days.get(groupPosition)).get(childPosition);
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
            convertView = mInflater.inflate(R.layout.item_live_group_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.tv_day)).setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                             ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_live_row, parent, false);
            holder = new ViewHolder();
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        LiveModel model = getChild(groupPosition, childPosition);
        // The time line comes from itime through TimeUtil.getLiveTime.
        holder.tv_time.setText(TimeUtil.getLiveTime(model.itime));
        holder.tv_title.setText(model.title);
        holder.tv_content.setText(model.content);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Post rows cannot be selected.
        return false;
    }

    static class ViewHolder {
        TextView tv_time;
        TextView tv_title;
        TextView tv_content;
    }
}
