/*
 * Shows a list of property values as clickable tags in a flow layout; each tag view carries its
 * PropertyModel, which is handed to the registered listener on click.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.model.PropertyModel;

import java.util.List;

import org.apmem.tools.layouts.FlowLayout;

public class AttrsLayout extends LinearLayout {

    private TextView tv_tags;
    private FlowLayout fl_tags;
    private List<PropertyModel> mTags;
    private LayoutInflater mInflater;
    private OnTagClickListener mListener;

    public AttrsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttrsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        inflate(context, R.layout.layout_attrs, this);
        mInflater = LayoutInflater.from(context);
        tv_tags = (TextView) findViewById(R.id.tv_tags);
        fl_tags = (FlowLayout) findViewById(R.id.fl_tags);
    }

    /**
     * Appends one tag view per model without removing earlier ones, so repeated calls add tags. A
     * null list returns before the listener is replaced.
     */
    public void setData(List<PropertyModel> tags, OnTagClickListener listener) {
        if (tags == null) {
            return;
        }
        mListener = listener;
        for (PropertyModel model : tags) {
            TextView temp = (TextView) mInflater.inflate(R.layout.layout_tag, null);
            temp.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set later by
                    // setOnTagClickListener also applies to existing tags; v.getTag() is the
                    // PropertyModel set below.
                    if (mListener != null) {
                        mListener.onTagClick(v.getTag());
                    }
                }
            });
            temp.setTag(model);
            temp.setText(model.value);
            fl_tags.addView(temp);
        }
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mListener = listener;
    }

    public interface OnTagClickListener {
        void onTagClick(Object tag);
    }
}
