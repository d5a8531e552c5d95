/*
 * Shows one row per "id,label" string and colours the row whose id equals the one last passed to
 * setCurrent.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;

public class SiftUserAdapter extends BaseAdapter<String> {
    private String current;

    public SiftUserAdapter(Context context) {
        super(context);
    }

    public void setCurrent(String id) {
        this.current = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sift_user, parent,
                    false);
        }
        TextView textView = (TextView) convertView;
        // Each item needs a comma, because without one index 1 is out of bounds. For "7,Bonds" the
        // row reads "Bonds" and uses text_blue when current is "7", otherwise text_333333.
        String[] string = getItem(position).split(",");
        textView.setText(string[1]);
        if (string[0].equals(current)) {
            textView.setTextColor(mContext.getResources().getColor(
                    R.color.text_blue));
        } else {
            textView.setTextColor(mContext.getResources().getColor(
                    R.color.text_333333));
        }
        return convertView;
    }
}
