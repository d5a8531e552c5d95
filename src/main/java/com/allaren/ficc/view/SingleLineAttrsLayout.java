/*
 * Wraps a SingleLineFlowLayout of tags together with a tv_tags label that can be hidden. It keeps
 * the last tags, keyword and sifted flag, so tapping the flow's toggle tag rebuilds the flow
 * expanded or collapsed with the same data. Taps on real tags go to this layout's own listener
 * instead.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.model.PropertyModel;

import java.util.List;

public class SingleLineAttrsLayout extends LinearLayout implements SingleLineFlowLayout.OnTagClickListener {

    private SingleLineFlowLayout fl_tags;

    private TextView tv_tags;

    private OnTagClickListener mListener;

    /**
     * Last tags, keyword and sifted flag, reused when the toggle rebuilds the flow.
     */
    private List<PropertyModel> mTags;

    private String keyword;

    private boolean sifted;

    public SingleLineAttrsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public SingleLineAttrsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View.inflate(context, R.layout.layout_attrs_singleline, this);

        tv_tags = (TextView) findViewById(R.id.tv_tags);
        fl_tags = (SingleLineFlowLayout) findViewById(R.id.fl_tags);

        fl_tags.setOnTagClickListener(this);
    }

    /**
     * The shorter overloads fill in keyword "" and visible false; the overload without sifted
     * reuses the stored sifted value.
     */
    public void setData(List<PropertyModel> tags, boolean expand) {
        setData(tags, expand, false);
    }

    public void setData(List<PropertyModel> tags, boolean expand, String key) {
        setData(tags, expand, key, false);
    }

    public void setData(List<PropertyModel> tags, boolean expand, boolean visible) {
        setData(tags, expand, "", visible);
    }

    public void setData(List<PropertyModel> tags, boolean expand, String keyword, boolean visible) {
        setData(tags, expand, keyword, visible, sifted);
    }

    public void setData(List<PropertyModel> tags, boolean expand, String keyword, boolean visible, boolean sifted) {
        fl_tags.setData(tags, expand, keyword, sifted);
        mTags = tags;
        // visible only controls the tv_tags label.
        tv_tags.setVisibility(visible ? View.VISIBLE : View.GONE);
        this.keyword = keyword;
        this.sifted = sifted;
    }

    @Override
    public void onTagClick(Object tag) {
        PropertyModel model = (PropertyModel) tag;

        // Matching is by value text, so any tag whose value equals either marker is treated as the
        // toggle: the collapsed marker rebuilds the flow expanded, and the expanded marker
        // rebuilds it collapsed.
        switch (model.value) {
            case SingleLineFlowLayout.COLLAPSE:
                // 展开
                fl_tags.setData(mTags, true, keyword, sifted);
                break;
            case SingleLineFlowLayout.EXPAND:
                // 收起
                fl_tags.setData(mTags, false, keyword, sifted);
                break;
            default:
                // Every other tag is passed on as its PropertyModel.
                if (mListener != null) {
                    mListener.onTagClick(model);
                }
                break;
        }
    }

    public void setOnTagClickListener(OnTagClickListener listener) {
        mListener = listener;
    }

    public interface OnTagClickListener {

        public void onTagClick(Object tag);

    }
}
