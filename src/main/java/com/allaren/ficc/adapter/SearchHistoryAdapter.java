package com.allaren.ficc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;

import java.util.List;

/**
 * Recent search keywords, newest first, one per row.
 */
public class SearchHistoryAdapter extends BaseAdapter<String> {

    public SearchHistoryAdapter(Context context) {
        super(context);
    }

    /**
     * Shows exactly the keywords of list, in its order.
     */
    public void setData(List<String> list) {
        setData(list, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_search_history_row, parent, false);
        }
        // The root of item_search_history_row is the TextView itself.
        ((TextView) convertView).setText(getItem(position));
        return convertView;
    }
}
