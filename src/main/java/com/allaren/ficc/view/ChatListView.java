package com.allaren.ficc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Message list that tells its listener each time a finger goes down on it, before the rows see the
 * touch.
 */
public class ChatListView extends ListView {
    private OnListViewTouchListener listener;

    public ChatListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnListViewTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && listener != null) {
            listener.onTouched();
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface OnListViewTouchListener {
        void onTouched();
    }
}
