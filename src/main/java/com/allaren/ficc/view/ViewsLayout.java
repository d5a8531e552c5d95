/*
 * Shows a "浏览 N 次" view-count label above a row of 30dp circular avatar images, one per recent
 * viewer, with a trailing "more" icon. The layout_views layout is inflated into this view and must
 * provide tv_views and ll_views. setData clears the row first, so it can be called again with new
 * data.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.model.ViewModel;
import com.allaren.ficc.util.FiccUtil;

import java.util.List;

public class ViewsLayout extends LinearLayout {

    /**
     * Static, so one value is shared by every instance, and each initView rewrites it with 10dp
     * converted to pixels.
     */
    private static int HOR_SPACING;
    private TextView tv_views;
    private LinearLayout ll_views;

    public ViewsLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context){
        inflate(context, R.layout.layout_views, this);
        tv_views = (TextView)findViewById(R.id.tv_views);
        ll_views = (LinearLayout)findViewById(R.id.ll_views);

        HOR_SPACING = FiccUtil.getPXbyDP(context,10);
    }

    public void setData(String viewsCount,List<ViewModel> lastViews,boolean isFromPerson){
        int count = 0;
        // The label never shows fewer views than listed viewers: viewsCount "3" with 5 viewers
        // shows 5.
        try {
            count = Integer.parseInt(viewsCount);
            if(lastViews != null && count < lastViews.size())
                count = lastViews.size();
            tv_views.setText("浏览 " + count + " 次");
        } catch (Exception e) {
            // If viewsCount is null or not a number, parsing throws and the raw string is shown
            // instead.
            tv_views.setText("浏览 " + viewsCount + " 次");
        }
        tv_views.setVisibility(VISIBLE);
        ll_views.removeAllViews();
        // With a null or empty list the row stays empty, with no "more" icon.
        if(lastViews != null && lastViews.size() > 0){
            for(ViewModel v:lastViews){
                addChild(v);
            }
            // trailing "more" icon
            addChild(null);
        }
    }

    /**
     * A null argument adds the "more" icon. Otherwise the image shows the viewer's headimg and
     * carries the model as its tag.
     */
    private void addChild(ViewModel v){
        WebImageView imageView = (WebImageView)LayoutInflater.from(getContext()).
                inflate(R.layout.layout_view_item, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                FiccUtil.getPXbyDP(getContext(),30),
                FiccUtil.getPXbyDP(getContext(),30));
        layoutParams.rightMargin = HOR_SPACING;
        if(v != null) {
            imageView.setTag(v);
            imageView.setCycleImageUrl(v.headimg);
        } else {
            imageView.setBackgroundResource(R.drawable.ic_views_more);
        }
        ll_views.addView(imageView, layoutParams);
    }
}
