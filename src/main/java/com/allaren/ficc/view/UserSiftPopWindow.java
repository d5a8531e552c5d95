/*
 * Shows a drop-down list of entries stored as "key,name" strings below an anchor view, over a
 * shadow view that fades in and out, and passes the tapped entry's key and name to a listener.
 * show() loads the adapter, starts the list's enter animation and the shadow fade-in, then calls
 * showAsDropDown. Item taps and shadow taps both close the window through the overridden
 * dismiss(). That method plays the exit animation on the list and only afterwards runs
 * PopupWindow's own dismiss. The listener is read at tap time, so it can be set or replaced after
 * construction.
 */
package com.allaren.ficc.view;

import android.animation.Animator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.allaren.ficc.R;
import com.allaren.ficc.adapter.SiftUserAdapter;

import java.util.List;

public class UserSiftPopWindow extends PopupWindow
{
    /**
     * Receives the two halves of the tapped "key,name" entry.
     */
    public interface OnUserSiftListener {
        void onUserSift(String key,String name);
    }

    private Context mContext;
    private View mViewShadow;
    private View mContentView;

    private ListView listview;
    private SiftUserAdapter adapter;

    private OnUserSiftListener listener;
    public UserSiftPopWindow(Context context, int width,int height) {
        mContext = context;

        // The layout is inflated with no parent and must contain views with the ids shadow and
        // listview.
        mContentView = LayoutInflater.from(mContext).inflate(R.layout.pop_user_sift, null);
        mViewShadow = mContentView.findViewById(R.id.shadow);

        listview = (ListView) mContentView.findViewById(R.id.listview);
        adapter = new SiftUserAdapter(mContext);
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // With no listener set, the tap still closes the window.
                if(listener!=null){
                    // items are stored as "key,name"
                    String data[] = ((String)parent.getAdapter().getItem(position)).split(",");
                    // Each item needs at least one comma or data[1] does not exist; "7,Sales"
                    // yields key "7" and name "Sales", and in "a,b,c" the "c" is dropped.
                    listener.onUserSift(data[0],data[1]);
                }
                dismiss();
            }
        });

        // Tapping the shadow closes the window with the same exit animation as an item tap.
        mViewShadow.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });

        setContentView(mContentView);
        setWidth(width);
        setHeight(height);
        setFocusable(true);
        setOutsideTouchable(true);
        // A non-null background drawable lets PopupWindow handle outside touches and the back key
        // on older Android versions.
        setBackgroundDrawable(new ColorDrawable());
    }

    @Override
    public void dismiss() {
        // Closing is split so the exit animation is visible. The shadow fade-out starts at once,
        // and the real dismiss waits for the list's animation to end.
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.sift_pop_exit);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Posting moves the window removal out of the animation's end callback and onto a
                // later message on the view's thread.
                mContentView.post(new Runnable() {
                    @Override
                    public void run() {
                        UserSiftPopWindow.super.dismiss();
                    }
                });
            }
        });
        listview.startAnimation(animation);
        hideShadow();
    }

    /**
     * Each string in data must follow the "key,name" form that the item click handler splits.
     */
    public void show(View anchorView,List<String> data,String current) {
        adapter.setCurrent(current);
        adapter.setData(data, 0);

        showShadow();
        showAsDropDown(anchorView);
    }

    /**
     * The 300 ms fade to alpha 1 starts from whatever alpha hideShadow left. Visibility is set in
     * onAnimationStart because a finished hide leaves the shadow GONE.
     */
    private void showShadow() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.sift_pop_enter);
        listview.startAnimation(animation);
        mViewShadow.animate().alpha(1.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mViewShadow.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {}
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        }).start();
    }

    /**
     * The shadow becomes GONE only when the 300 ms fade to alpha 0 ends, so it stays visible while
     * it fades.
     */
    private void hideShadow() {
        mViewShadow.animate().alpha(0.0f).setDuration(300).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mViewShadow.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                mViewShadow.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        }).start();
    }

    public void setOnUserSiftListener(OnUserSiftListener listener){
        this.listener = listener;
    }
}
