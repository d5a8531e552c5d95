/*
 * Runs a filter panel as a popup, with a category tree list and an attribute list for the chosen
 * type, and keeps all edits in SiftUtil's temporary selection. show copies the live selection into
 * the temporary one, and list taps change only that copy. Confirm copies it back and calls
 * OnSiftListener.doSift before closing; closing any other way resets the temporary selection and
 * calls backToOriginal. The category list slides horizontally between offset 0 and the popup width
 * to switch between the two views, while the view passed to show fades in and out as a shadow.
 * show must run before dismiss, since dismiss fades that stored view.
 */
package com.allaren.ficc.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.adapter.ExpandAttrAdapter;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.util.SiftUtil;

import java.util.List;

public class SiftPopWindow extends PopupWindow implements View.OnClickListener {

    /**
     * Cast from the constructor's Context, so the window must be built with an Activity; it is
     * used to load animations and to build the adapters.
     */
    private Activity mContext;

    private View mContentView;

    private View mViewShadow;

    private TextView tv_cancel, tv_confirm, tv_clear;

    private ImageView iv_back;

    private ExpandableListView lv_sift_attr, elv_category;

    private View view_left;

    private SiftTypeView stv_type;

    private OnSiftListener mListener;

    /**
     * Vertical offset handed to showAtLocation; x is always 0.
     */
    private int y;

    /**
     * Adapter for the category tree list (elv_category).
     */
    private ExpandAttrAdapter expandAttrAdapter;

    /**
     * Adapter for the attributes of the chosen type (lv_sift_attr); it is emptied when no type is
     * chosen.
     */
    private ExpandAttrAdapter siftAttrAdapter;

    /**
     * translationX at which the category list sits in place.
     */
    private int animateLeft;

    /**
     * translationX that pushes the category list right by the full popup width, which is the width
     * passed to the constructor.
     */
    private int animateRight;

    private SiftUtil siftUtil;

    /**
     * Category tree read once in the constructor and given to the category adapter on every show.
     */
    private List<CategoryModel> root;

    /**
     * Type last tapped in the category list.
     */
    private CategoryModel tempType;

    /**
     * Type SiftUtil reports when the window is shown; null means no type is chosen yet, so the
     * category list is shown first.
     */
    private CategoryModel currentType;

    /**
     * Title passed to the type row on every setData call.
     */
    private static final String TYPE_TITLE = "种类/类型";

    /**
     * Set by confirm just before dismiss so that dismiss keeps the edits; cleared on each show.
     */
    private boolean isConfirm;

    /**
     * Set by the first dismiss so that taps during the exit animation don't restart it; cleared on
     * each show.
     */
    private boolean isFinishing;

    public SiftPopWindow(Context context, int width, int height, int y, SiftUtil siftUtil,
                         OnSiftListener listener) {
        mContext = (Activity) context;
        mListener = listener;
        mContentView = LayoutInflater.from(context).inflate(R.layout.act_sift_more, null);
        this.y = y;
        this.siftUtil = siftUtil;
        root = siftUtil.getTree();

        // initView builds the adapters from siftUtil and mContext, so both must be assigned before
        // this call.
        initView();
        animateLeft = 0;
        animateRight = width;

        setContentView(mContentView); // 设置窗口的内容视图
        setWidth(width); // 设置窗口显示的Width/Height
        setHeight(height);

        setFocusable(true); // 使窗口中的控件可点击
        setOutsideTouchable(true); // 使外部区域可点击
        setBackgroundDrawable(new ColorDrawable()); // 设置窗口背景
    }

    @Override
    public void dismiss() {
        // A second dismiss while the exit animation runs is ignored.
        if (isFinishing) {
            return;
        }
        isFinishing = true;

        // Without confirm, the temporary edits are dropped and SiftUtil is put back to its prior
        // state.
        if (!isConfirm) {
            siftUtil.resetTempSift();

            siftUtil.backToOriginal();
        }

        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.anim_window_out);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // Posting defers the real dismiss past the animation callback, so the window is
                // removed only after the exit animation ends.
                mContentView.post(new Runnable() {

                    @Override
                    public void run() {
                        // Calls PopupWindow's own dismiss, so the guard and reset above don't run
                        // again.
                        SiftPopWindow.super.dismiss();
                    }
                });
            }
        });

        mContentView.startAnimation(animation);
        // The shadow fades out while the content plays its exit animation.
        hideShadow();
    }

    /**
     * positionView is both the anchor for showAtLocation and the view faded in as the shadow.
     */
    public void show(View positionView) {
        mViewShadow = positionView;

        showShadow();
        showAtLocation(positionView, Gravity.NO_GRAVITY, 0, y);

        // Reset on every show so a reopened window can be confirmed or dismissed again.
        isConfirm = false;
        isFinishing = false;

        // Panel edits work on this copy until confirm writes it back.
        siftUtil.copySiftToTempSift();

        expandAttrAdapter.setData(root);

        currentType = siftUtil.getType(true);

        stv_type.setData(TYPE_TITLE, currentType);

        // With no type chosen, the category list is shown over an empty attribute list, and if
        // SiftUtil has a group, its name is shown and only that group is expanded. Otherwise the
        // category list slides away and the current type's attributes are listed.
        if (currentType == null) {
            siftAttrAdapter.clear();
            animateIn(elv_category);

            CategoryModel group = siftUtil.getGroup();
            if (group != null) {
                // Replaces the empty label written above with the group.
                stv_type.setData(TYPE_TITLE, group);
                expandGroup(group);
            }
        } else {
            animateOut(elv_category);
            siftAttrAdapter.setData(currentType.children);
        }
    }

    /**
     * Expands the one group whose id matches and collapses all others; indices from
     * siftUtil.getTree() are used as group positions in elv_category, whose adapter holds the tree
     * read in the constructor.
     */
    private void expandGroup(final CategoryModel group) {
        for (int i = 0; i < siftUtil.getTree().size(); i++) {
            CategoryModel temp = siftUtil.getTree().get(i);
            if (temp.id.equals(group.id)) {
                elv_category.expandGroup(i);
            } else {
                elv_category.collapseGroup(i);
            }
        }
    }

    /**
     * Starts the content's enter animation and fades the shadow to full opacity over 300 ms,
     * making it visible as the fade begins.
     */
    private void showShadow() {
        mContentView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.anim_window_in));
        mViewShadow.animate().alpha(1f).setDuration(300).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                mViewShadow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        }).start();
    }

    /**
     * Fades the shadow to transparent over 300 ms, then sets it GONE so it is no longer drawn.
     */
    private void hideShadow() {
        mViewShadow.animate().alpha(0f).setDuration(300).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
                // Made visible at the start in case it was GONE, so the fade can be seen.
                mViewShadow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                mViewShadow.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Cancel and a tap on the left strip close without confirm, so dismiss discards the
            // edits.
            case R.id.tv_cancel:
                dismiss();
                break;
            // Clear drops all temporary choices but keeps the window open, blanking the type label
            // and the attribute list.
            case R.id.tv_clear:
                siftUtil.resetTempSift();
                stv_type.setData(TYPE_TITLE, null);
                expandAttrAdapter.notifyDataSetChanged();
                siftAttrAdapter.clear();
                break;
            case R.id.view_left:
                dismiss();
                break;
            // Back and a tap on the type row both slide the category list in again.
            case R.id.iv_back:
                animateIn(elv_category);
                break;
            // Confirm copies the temporary choice to the live one before notifying, so doSift sees
            // the new values, and sets isConfirm before dismiss so that dismiss does not reset
            // SiftUtil.
            case R.id.tv_confirm:
                // 保存
                siftUtil.copyTempSiftToSift();

                if (mListener != null) {
                    mListener.doSift();
                }

                isConfirm = true;
                dismiss();
                break;
            case R.id.stv_type:
                animateIn(elv_category);
                break;
            default:
                break;
        }
    }

    /**
     * Slides the given list in from the right over 300 ms and leaves only Cancel in the top bar,
     * so Confirm is offered only while the attribute view is showing.
     */
    private void animateIn(View list) {
        tv_cancel.setVisibility(View.VISIBLE);
        iv_back.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.GONE);

        // Made visible before the slide so the movement can be seen.
        list.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(list, "translationX", animateRight, animateLeft);
        anim.setDuration(300).start();
    }

    /**
     * Slides the given list right by the popup width over 300 ms and shows Back and Confirm; the
     * list stays VISIBLE and is only moved.
     */
    private void animateOut(View list) {
        tv_cancel.setVisibility(View.GONE);
        tv_confirm.setVisibility(View.VISIBLE);

        iv_back.setVisibility(View.VISIBLE);

        ObjectAnimator anim = ObjectAnimator.ofFloat(list, "translationX", animateLeft, animateRight);
        anim.setDuration(300).start();
    }

    /**
     * Binds the views, routes the six clickable views to onClick, and gives each list its own
     * adapter over siftUtil.
     */
    private void initView() {
        tv_cancel = (TextView) mContentView.findViewById(R.id.tv_cancel);
        tv_confirm = (TextView) mContentView.findViewById(R.id.tv_confirm);
        tv_clear = (TextView) mContentView.findViewById(R.id.tv_clear);
        iv_back = (ImageView) mContentView.findViewById(R.id.iv_back);
        stv_type = (SiftTypeView) mContentView.findViewById(R.id.stv_type);

        lv_sift_attr = (ExpandableListView) mContentView.findViewById(R.id.lv_sift_attr);
        elv_category = (ExpandableListView) mContentView.findViewById(R.id.elv_category);
        view_left = mContentView.findViewById(R.id.view_left);

        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
        iv_back.setOnClickListener(this);
        tv_clear.setOnClickListener(this);
        stv_type.setOnClickListener(this);
        view_left.setOnClickListener(this);

        siftAttrAdapter = new ExpandAttrAdapter(mContext, siftUtil);
        expandAttrAdapter = new ExpandAttrAdapter(mContext, siftUtil);

        elv_category.setAdapter(expandAttrAdapter);
        lv_sift_attr.setAdapter(siftAttrAdapter);

        // Tapping a type slides the category list away, stores the type as temporary, shows it in
        // the type row and lists its attributes.
        elv_category.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // 点击分类
                animateOut(elv_category);

                // Type at the tapped group and child position of the category adapter.
                tempType = (CategoryModel) expandAttrAdapter.getChild(groupPosition, childPosition);
                expandAttrAdapter.notifyDataSetChanged();

                // 放入临时筛选种类
                siftUtil.putTempType(tempType);

                stv_type.setData(TYPE_TITLE, tempType);

                siftAttrAdapter.setData(tempType.children);

                // Returning true marks the click as handled.
                return true;
            }
        });

        // Tapping an attribute toggles isSelected on the model itself and mirrors that in
        // SiftUtil's temporary attributes.
        lv_sift_attr.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // 点击筛选属性
                CategoryModel child = (CategoryModel) siftAttrAdapter.getChild(groupPosition,
                        childPosition);
                child.isSelected = !child.isSelected;

                if (child.isSelected) {
                    siftUtil.putTempAttr(child);
                } else {
                    // 从临时筛选属性中删除
                    siftUtil.removeTempAttr(child);
                }

                // Redraws so the new selection state is shown.
                siftAttrAdapter.notifyDataSetChanged();

                return true;
            }
        });
    }

    /**
     * Told to apply the filter after confirm has copied the temporary choice to the live one.
     */
    public interface OnSiftListener {

        public void doSift();

    }

}
