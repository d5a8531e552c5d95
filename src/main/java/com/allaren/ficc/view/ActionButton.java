/*
 * Compound view that inflates an action-button layout, applies the fill and verticalPadding XML
 * attributes, and hands the inflated container to an ActionButtonController through an
 * ActionButtonHolder. Each setState overload forwards to that controller, which owns the button's
 * state. The view itself only stores an event name for IEventListener.
 */
package com.allaren.ficc.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionButtonHolder;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.IEventListener;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class ActionButton extends LinearLayout implements IEventListener {
    private ActionButtonHolder holder;
    private ActionButtonController controller;
    private String mEvent;
    private int padding;
    private boolean fill;

    public ActionButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ActionButton);
        // Both attributes are read before initView, which uses the padding field and the fill
        // argument; the typed array is recycled only after inflation.
        fill = ta.getBoolean(R.styleable.ActionButton_fill, false);
        padding = ta.getDimensionPixelOffset(R.styleable.ActionButton_verticalPadding, 0);
        initView(context, fill);
        ta.recycle();
    }

    private void initView(Context ctx, boolean fill) {
        inflate(ctx, R.layout.layout_action_button, this);

        // With fill set, ll_show takes the full width and wraps its height.
        if (fill) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            findViewById(R.id.ll_show).setLayoutParams(params);
        }

        View container = findViewById(R.id.container);
        // Zero keeps the padding from the layout; any other value replaces only the top and bottom
        // padding.
        if (padding != 0) {
            container.setPadding(container.getPaddingLeft(), padding, container.getPaddingRight(), padding);
        }
        holder = new ActionButtonHolder(container);
        controller = new ActionButtonController();
        controller.setHolder(holder);
    }


    public void setState(String targetId, ActionButtonController.State state, ActionCallBack callBack) {
        controller.setState(targetId, state, callBack);
    }

    public void setState(ActionButtonController.State state, ActionCallBack callBack, String... targetIds) {
        controller.setState(state, callBack, targetIds);
    }

    public void setState(RequireListModel model, ActionButtonController.State state, ActionCallBack callBack) {
        controller.setState(model, state, callBack);
    }

    /**
     * The empty body means calls through this view leave its clickable state unchanged.
     */
    @Override
    public void setClickable(boolean clickable) {

    }

    @Override
    public String getEvent() {
        return mEvent;
    }

    @Override
    public void setEvent(String event) {
        mEvent = event;
    }
}
