/*
 * Shows a centered popup with two publishing choices, each of which opens an activity through
 * FiccToAct and closes the popup, plus a close button. The caller passes a shadow view that fades
 * in when the popup appears. The dismiss listener fades that view out for every way the popup
 * closes, including outside touches.
 */
package com.allaren.ficc.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.PubRequirementAct;
import com.allaren.ficc.act.PubStatusAct;
import com.allaren.ficc.util.FiccToAct;

public class PubPopWindow extends PopupWindow implements View.OnClickListener {
    private View mContentView, mViewShadow;
    private TextView tv_require,tv_status;
    private ImageView iv_close;
    private Activity mContext;
    /**
     * The context must be an Activity, because it is cast here and later used to start the target
     * screens.
     */
    public PubPopWindow(Context context) {
        mContext = (Activity) context;
        mContentView = LayoutInflater.from(context).inflate(R.layout.pop_pub,null);
        tv_require = (TextView) mContentView.findViewById(R.id.tv_require);
        tv_status = (TextView) mContentView.findViewById(R.id.tv_status);
        iv_close = (ImageView) mContentView.findViewById(R.id.iv_close);
        iv_close.setOnClickListener(this);
        tv_require.setOnClickListener(this);
        tv_status.setOnClickListener(this);
        this.setContentView(mContentView);
        // Full width, with the height taken from the inflated content.
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.PubPopupAnimation);
        setOutsideTouchable(true);
        // A non-null background, even an empty ColorDrawable, lets the popup handle outside
        // touches and back presses by dismissing.
        this.setBackgroundDrawable(new ColorDrawable());
        // Ties the shadow fade-out to every dismissal, not only the ones from onClick.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                hideShadow();
            }
        });
    }

    /**
     * The given view is both the dim layer and the anchor whose window showAtLocation uses, so it
     * must already be attached. It is kept for hideShadow.
     */
    public void show(View v) {
        mViewShadow = v;
        showShadow();
        // Centered on screen, then moved up by 100 pixels.
        showAtLocation(v,Gravity.CENTER,0,-100);
    }

    private void showShadow() {
        mViewShadow.animate().alpha(1).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Made visible as the fade starts, so the layer is drawn while its alpha rises to
                // 1 over 300 ms.
                mViewShadow.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    private void hideShadow() {
            mViewShadow.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // The layer stays visible while fading to 0 and is set to GONE only when the
                    // fade ends.
                    mViewShadow.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mViewShadow.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_close:
                dismiss();
                break;
            case R.id.tv_require:
                // Each choice first starts its screen, then closes the popup, which also fades the
                // shadow through the dismiss listener.
                FiccToAct.toAct(mContext,PubRequirementAct.class);
                dismiss();
                break;
            case R.id.tv_status:
                FiccToAct.toAct(mContext,PubStatusAct.class);
                dismiss();
                break;
        }
    }
}
