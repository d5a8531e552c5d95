/*
 * Drop-down popup listing photo albums; picking one posts an "action_switch_album" intent with the
 * album name on the app bus and closes the popup. show fades in a caller-supplied shadow view and
 * slides the list in. dismiss slides the list out and fades the shadow, removing the window only
 * when the exit animation ends. show must run before dismiss, since the shadow view is set only
 * there.
 */
package com.allaren.ficc.view;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.TakePicAct;
import com.allaren.ficc.adapter.AlbumAdapter;

import java.util.List;

public class AlbumPopWindow extends PopupWindow {

    private Activity mContext;
    private View mContentView;
    private List<TakePicAct.Album> albums;
    private ListView lv_album;
    private View mViewShadow;

    public AlbumPopWindow(Context context, int w, int h, final List<TakePicAct.Album> albums) {
        // The context must be an Activity; it is kept to load the enter and exit animations.
        mContext = (Activity) context;
        this.albums = albums;
        mContentView = LayoutInflater.from(context).inflate(R.layout.pop_album, null);
        lv_album = (ListView) mContentView.findViewById(R.id.lv_album);
        lv_album.setAdapter(new AlbumAdapter(context, albums));
        lv_album.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter was built from.
                FiccApp.getBus().post(new Intent("action_switch_album").putExtra("name", albums.get(position).name));
                dismiss();
            }
        });
        setContentView(mContentView);
        setWidth(w);
        setHeight(h);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable());
    }

    @Override
    public void dismiss() {
        final Animation slide_down = AnimationUtils.loadAnimation(mContext, R.anim.share_pop_exit);
        slide_down.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                // The real dismissal is posted to the view's queue, so the window is removed after
                // the animation callback returns, not inside it.
                mContentView.post(new Runnable() {
                    @Override
                    public void run() {
                        AlbumPopWindow.super.dismiss();
                    }
                });
            }
        });
        mContentView.startAnimation(slide_down);
        hideShadow();
    }

    /**
     * v is the shadow view to fade in and keep for dismiss; anchor is the view the popup drops
     * below.
     */
    public void show(View v, View anchor) {

        mViewShadow = v;

        showShadow();
        showAsDropDown(anchor);

    }

    private void showShadow() {
        final Animation slide_up = AnimationUtils.loadAnimation(mContext, R.anim.share_pop_enter);

        mContentView.startAnimation(slide_up);
        // Fades the shadow to full opacity over 300 ms, making it visible when the fade starts.
        mViewShadow.animate().alpha(1).setDuration(300).setListener(new Animator.AnimatorListener() {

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

    private void hideShadow() {
        // Visibility is forced on while fading out and set to GONE only when the fade ends, so the
        // next showShadow starts from a gone view at alpha 0.
        mViewShadow.animate().alpha(0).setDuration(300).setListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator arg0) {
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

}
