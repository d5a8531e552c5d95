/*
 * A filter screen with a category tree and attribute panels that slide in from the right. onCreate
 * sets the layout, and handleIntent reads the id and gets SiftUtil off the main thread.
 * LoadHandler then pulls the tree into the category adapter. siftType records which panel is open,
 * so the back and confirm buttons know what to undo or apply. animateLeft and animateRight, read
 * in onFinishInflate, are the ends of every slide.
 */
package com.allaren.ficc.act;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.adapter.ExpandAttrAdapter;
import com.allaren.ficc.adapter.SiftAttrAdapter;
import com.allaren.ficc.adapter.SiftAttrItemAdapter;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.view.SiftTypeView;

import java.lang.ref.WeakReference;
import java.util.List;

@Deprecated
public class MoreSiftAct extends BaseAct implements View.OnClickListener {
    private ListView lv_sift_attr_items;
    private ExpandableListView elv_category;
    private TextView tv_cancel;
    private TextView tv_confirm;
    private TextView tv_clear;
    private ImageView iv_back;

    /**
     * Built as a field, so its looper is the thread that creates the activity, and LOAD_TREE is
     * handled there.
     */
    private LoadHandler handler = new LoadHandler(this);

    private String id;

    private SiftUtil siftUtil;

    private ExpandAttrAdapter expandAttrAdapter;
    private SiftAttrItemAdapter siftAttrItemAdapter;
    private SiftTypeView stv_type;
    /**
     * The top of the category tree, filled by LoadHandler and shown again when the type selector
     * is tapped.
     */
    private List<CategoryModel> root;
    /**
     * Selections already applied to the open attribute view; they are merged into pendingAttrs on
     * confirm.
     */
    private List<CategoryModel> currentAttrs;
    /**
     * Selections made in the open attribute panel. They are cleared on back and applied to current
     * on confirm.
     */
    private List<CategoryModel> pendingAttrs;
    private SiftAttrAdapter siftAttrAdapter;
    /**
     * The selector view whose value the attribute panel's confirm writes.
     */
    private SiftTypeView current;

    private int animateLeft;
    private int animateRight;
    private ListView lv_sift_attr;
    private LinearLayout ll_attr;

    /**
     * A message code for LoadHandler, separate from TYPE and ATTR, which are values of siftType;
     * both LOAD_TREE and TYPE equal 0.
     */
    private static final int LOAD_TREE = 0;
    private static final int ATTR = 1;
    private static final int TYPE = 0;
    private int siftType;

    private static final String TYPE_TITLE = "种类/类型";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_sift_more);
        initView();

    }

    @Override
    protected void onFinishInflate() {
        // Panels slide from animateRight to animateLeft as translationX values, so these must be
        // read after layout.
        animateLeft = ll_attr.getLeft();
        animateRight = ll_attr.getRight();
    }

    @Override
    protected void handleIntent(Intent data) {
        id = data.getStringExtra("id");
        // SiftUtil.getInstance runs on a worker thread, and the tree is read only after the
        // handler message arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                siftUtil = SiftUtil.getInstance();
                handler.sendEmptyMessage(LOAD_TREE);
            }
        }).start();
    }

    @Override
    public boolean isSupportToolBar() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.tv_clear:
                // Clearing resets every filter in SiftUtil and puts the type selector back to its
                // title with no value.
                siftUtil.resetSift();
                stv_type.setData(TYPE_TITLE, null);
                break;
            case R.id.iv_back:
                switch (siftType) {
                    case ATTR:
                        // Backing out of the attribute panel undoes the pending selections in
                        // pendingAttrs.
                        for (CategoryModel model : pendingAttrs) {
                            model.isSelected=false;
                        }
                        animateOut(lv_sift_attr_items);
                        break;
                    case TYPE:
                        animateOut(elv_category);
                        break;
                }
                break;
            case R.id.tv_confirm:
                switch (siftType) {
                    case ATTR:
                        // With no pending selections the panel just closes and current keeps its
                        // value.
                        if (pendingAttrs.size() > 0) {
                            if (currentAttrs != null) {
                                // Earlier selections are appended after the new ones, so current
                                // receives both.
                                pendingAttrs.addAll(currentAttrs);
                            }
                            current.setValue(pendingAttrs);
                        }
                        animateOut(lv_sift_attr_items);
                        break;
                    default:
                        // In the type panel or with no panel open, confirm ends the screen.
                        doSift();
                }
                break;
            case R.id.stv_type:
                expandAttrAdapter.setData(root);
                animateIn(elv_category, TYPE);
                break;
        }
    }

    private void doSift() {
        finish();
    }

    /**
     * Shows a panel and swaps the header buttons: back replaces cancel, and confirm is hidden for
     * the type panel. The panel moves from animateRight to animateLeft over 300 ms.
     */
    private void animateIn(View panel, int type) {
        siftType = type;
        tv_cancel.setVisibility(View.GONE);
        iv_back.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(type == TYPE ? View.GONE : View.VISIBLE);
        panel.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(panel, "translationX", animateRight, animateLeft).setDuration(300).start();
    }

    /**
     * Slides the panel back to animateRight and restores cancel and confirm. siftType and the
     * panel's visibility are left as they were.
     */
    private void animateOut(View panel) {
        tv_cancel.setVisibility(View.VISIBLE);
        tv_confirm.setVisibility(View.VISIBLE);
        iv_back.setVisibility(View.GONE);
        ObjectAnimator.ofFloat(panel, "translationX", animateLeft, animateRight).setDuration(300).start();
    }

    private void initView() {
    }

    /**
     * Holds the activity through a WeakReference and drops messages once it is gone or finishing,
     * so the worker thread's message cannot touch a closed screen.
     */
    private class LoadHandler extends Handler {
        WeakReference<Activity> mActivity;

        public LoadHandler(Activity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() == null || mActivity.get().isFinishing()) return;
            switch (msg.what) {
                case LOAD_TREE:
                    root = siftUtil.getTree();
                    expandAttrAdapter.setData(root);

                    break;

            }
        }

    }

}
