/*
 * Base for fragments shown under a shared top bar. onCreateView inflates the bar layout and shows
 * either a title or a tab indicator, depending on getType(). It then places the subclass's
 * getContentView result and an optional shadow into the container, and finally calls the
 * onCreateLeftAndRight hook. The left and right bar buttons are looked up only by
 * initLeftAndRight, which a subclass must call before any setLeft or setRight method. Their clicks
 * are forwarded to on_left_click and on_right_click.
 */
package com.allaren.ficc.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.viewpagerindicator.TabPageIndicator;

public abstract class TopBarFragment extends BaseFragment {
    private LinearLayout ll_top_left, ll_top_right;
    protected View frag_toolbar,iv_active_status;
    private TextView tv_title, tv_right, tv_left;
    private FrameLayout fl_container;
    private ImageView iv_top_bar_left, iv_top_bar_right;

    protected static final int TYPE_NORMAL = 0;
    protected static final int TYPE_TAB = 1;
    private View shadow;

    protected TabPageIndicator tabPageIndicator;

    /**
     * Only tab-type fragments ask for the HomeFragTabStyle theme returned by getThemeId.
     */
    @Override
    protected boolean needTheme() {
        return getType() == TYPE_TAB;
    }

    @Override
    protected int getThemeId() {
        return R.style.HomeFragTabStyle;
    }

    /**
     * Subclasses override this to return TYPE_TAB; the value decides which bar views onCreateView
     * looks up and whether a theme is requested.
     */
    protected int getType() {
        return TYPE_NORMAL;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    public abstract View getContentView(LayoutInflater inflater);

    @Override
    public View onCreateView(LayoutInflater inflater) {
        frag_toolbar = inflater.inflate(R.layout.frag_topbar, null);
        fl_container = (FrameLayout) frag_toolbar.findViewById(R.id.fl_container);
        // Only the views for the chosen type are looked up. tv_title exists only for TYPE_NORMAL,
        // and tabPageIndicator and iv_active_status only for TYPE_TAB, so setTitle and showNotiRed
        // need the matching type.
        switch (getType()) {
            case TYPE_NORMAL:
                tv_title = (TextView) frag_toolbar.findViewById(R.id.tv_top_bar_title);
                tv_title.setVisibility(View.VISIBLE);
                break;
            case TYPE_TAB:
                tabPageIndicator = (TabPageIndicator) frag_toolbar.findViewById(R.id.tabPageIndicator);
                tabPageIndicator.setVisibility(View.VISIBLE);
                iv_active_status = frag_toolbar.findViewById(R.id.iv_active_status);
                break;
        }
        // Called after the bar views are found, so a subclass may already call setTitle from
        // inside getContentView.
        View content = getContentView(inflater);
        if (content == null)
            throw new RuntimeException("child fragment must return a valid contentView");
        fl_container.addView(content);
        // The shadow is added after the content, so as the later child of the FrameLayout it draws
        // on top of it.
        checkShadow();
        // Runs last, once the bar and content exist, which makes it the place where a subclass can
        // call initLeftAndRight and set up its buttons.
        onCreateLeftAndRight();
        return frag_toolbar;
    }



    protected void on_right_click() {

    }

    protected void on_left_click() {

    }

    protected void onCreateLeftAndRight() {

    }

    private void checkShadow() {
        if (needShadowView()) {
            shadow = LayoutInflater.from(mContext).inflate(R.layout.view_shadow, null);
            fl_container.addView(shadow);
        }
    }


    protected boolean needShadowView() {
        return false;
    }

    protected View getShadow() {
        return shadow;
    }

    protected void setTitle(String title) {
        tv_title.setText(title);
    }

    /**
     * Passing -1 hides the right button; any other value is used as the icon's background
     * resource.
     */
    protected void setRightIcon(int resId) {
        if (resId != -1) {
            ll_top_right.setVisibility(View.VISIBLE);
            iv_top_bar_right.setBackgroundResource(resId);
        } else {
            ll_top_right.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty text hides the right button; the text is set either way.
     */
    protected void setRightText(String text) {
        ll_top_right.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        tv_right.setText(text);
    }

    protected void setLeftIcon(int resId) {
        if (resId != -1) {
            ll_top_left.setVisibility(View.VISIBLE);
            iv_top_bar_left.setBackgroundResource(resId);
        } else {
            ll_top_left.setVisibility(View.GONE);
        }
    }

    protected void setLeftText(String text) {
        ll_top_left.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        tv_left.setText(text);
    }

    /**
     * Must run before any setLeft or setRight call, because those fields stay null until this
     * method fills them.
     */
    protected void initLeftAndRight() {
        ll_top_left = (LinearLayout) frag_toolbar.findViewById(R.id.ll_top_left);
        ll_top_right = (LinearLayout) frag_toolbar.findViewById(R.id.ll_top_right);
        tv_right = (TextView) frag_toolbar.findViewById(R.id.tv_top_bar_right);
        tv_left = (TextView) frag_toolbar.findViewById(R.id.tv_top_bar_left);

        iv_top_bar_right = (ImageView) frag_toolbar.findViewById(R.id.iv_top_bar_right);
        iv_top_bar_left = (ImageView) frag_toolbar.findViewById(R.id.iv_top_bar_left);
        ll_top_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on_right_click();
            }
        });

        ll_top_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                on_left_click();
            }
        });
    }


    protected void showNotiRed(boolean show) {
        iv_active_status.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
