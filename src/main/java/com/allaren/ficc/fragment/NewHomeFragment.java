/*
 * Builds the home screen from several section controllers (properties, banner, live, recommended
 * users, news and categories) and reloads them all from one pull-to-refresh. The five controllers
 * that take this fragment as their multi-request listener report each finished load to
 * onRequestFinished. The spinner stops once three reports have come in since the last refresh.
 * Intents from the event bus and count changes from CategoryNumLoader are forwarded to the
 * matching controller. The two "more" rows post navigation intents on the bus instead of opening
 * screens themselves.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.dataloader.CategoryNumLoader;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.view.BannerView;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.viewcontroller.BannerController;
import com.allaren.ficc.viewcontroller.GoodPropertyController;
import com.allaren.ficc.viewcontroller.HomeCategoryController;
import com.allaren.ficc.viewcontroller.HomeLiveController;
import com.allaren.ficc.viewcontroller.HomeNewsController;
import com.allaren.ficc.viewcontroller.MultiRequestController;
import com.allaren.ficc.viewcontroller.RecUserController;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

public class NewHomeFragment extends BaseHomeFragment implements ActionCallBack,View.OnClickListener,SwipeRefreshLayout.OnRefreshListener,MultiRequestController.OnMultiRequestListener, CategoryNumLoader.OnNumChangeListener {
    private RelativeLayout rl_rec_more;
    private HomeCategoryController homeCategoryController;
    private FiccSwipeRefreshLayout swiperefreshlayout;
    private GoodPropertyController propertyController;
    private BannerController bannerController;
    private HomeLiveController liveController;
    private HomeNewsController homeNewsController;
    /**
     * Counts the completion reports received since the last onRefresh. onRequestFinished compares
     * it against a threshold of three.
     */
    private int finishCount;
    private RelativeLayout rl_category_more;
    private RecUserController userController;

    public static NewHomeFragment newInstance() {
        return new NewHomeFragment();
    }

    @Override
    public View getContentView(LayoutInflater inflater) {
        View home = inflateContent(inflater, R.layout.frag_home_new);
        swiperefreshlayout = (FiccSwipeRefreshLayout) home.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        propertyController=new GoodPropertyController(getActivity(),home);
        bannerController=new BannerController((BannerView)home.findViewById(R.id.banner_view));
        liveController = new HomeLiveController(getActivity(), home);
        userController =new RecUserController(home,this);
        homeNewsController=new HomeNewsController(getActivity(),home);
        propertyController.setMultiRequestListener(this);
        bannerController.setMultiRequestListener(this);
        liveController.setMultiRequestListener(this);
        userController.setMultiRequestListener(this);
        homeNewsController.setMultiRequestListener(this);
        userController.setEvent("tap_home_people_");
        homeCategoryController=new HomeCategoryController(home,getActivity(),this);
        rl_rec_more = (RelativeLayout) home.findViewById(R.id.rl_rec_more);
        rl_category_more = (RelativeLayout) home.findViewById(R.id.rl_category_more);
        rl_rec_more.setOnClickListener(this);
        rl_category_more.setOnClickListener(this);
        // Stays registered for the fragment's life and is removed in onDestroy. Count changes
        // arrive in update, which passes them on to the category controller.
        CategoryNumLoader.getInstance().addListener(this);
        // The spinner is switched on when the view is created and stays on until the third
        // completion report arrives.
        swiperefreshlayout.setRefreshing(true);
        return home;
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The view, and with it this listener, is made once for the fragment's life.
        CategoryNumLoader.getInstance().removeListener(this);
    }

    @Subscribe
    public void onRecIntent(Intent intent){
        switch (intent.getAction()){
            case "action_user_follow":
                // A follow maps to 0 and an unfollow to 1. When the extra is missing, the default
                // of true makes it a follow.
                userController.dealFollow(intent.getBooleanExtra("follow",true)?0:1,intent.getStringExtra("uid"));
                break;
            case "load_tree_success":
                // Redraws the categories from the tree held by SiftUtil once that tree has loaded.
                homeCategoryController.displayCats(SiftUtil.getInstance().getTree());
                break;
            case "action_home_refresh_live":
                liveController.refresh();
                break;
            case "refresh_home_category_num":
                homeCategoryController.refreshNums(CategoryNumLoader.getInstance().getShow());
                break;
        }
    }

    @Override
    public void onSuccess(Object t, int type, String... id) {
    }

    /**
     * The error message picks the reaction. not_login opens the login screen, not_verify runs the
     * permission check with empty strings, and any other message is ignored.
     */
    @Override
    public void onFailed(VolleyError error) {
            //用户未登录
            if ("not_login".equals(error.getMessage())) {
                FiccToAct.toAct(mContext, LoginAct.class);
            } else if ("not_verify".equals(error.getMessage())) {
                FiccUtil.checkLimit(mContext, "", "");
            }
    }

    @Override
    public void onClick(View v) {
        // Neither row navigates by itself. Each logs an event and posts an intent on the app bus
        // for a subscriber to act on.
        switch (v.getId()) {
            case R.id.rl_rec_more:
                MobclickAgent.onEvent(mContext, "tap_home_people_more");
                FiccApp.getBus().post(new Intent("action_to_users"));
                break;
            case R.id.rl_category_more:
                    MobclickAgent.onEvent(mContext, "tap_home_hotassetemore");
                FiccApp.getBus().post(new Intent("action_to_trade"));
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Reset before the six reloads so that this round's completion reports are counted from
        // zero.
        finishCount=0;
        propertyController.refresh();
        userController.refresh();
        bannerController.refresh();
        liveController.refresh();
        homeCategoryController.refresh();
        homeNewsController.refresh();
    }

    @Override
    public void onRequestFinished() {
        finishCount++;
        // The spinner stops after three reports, not after one per controller. At counts 1 and 2
        // it keeps turning, and at 3 it stops. Later reports in the same round only set it off
        // again.
        if(finishCount>2){
            swiperefreshlayout.setRefreshing(false);
        }
    }

    @Override
    public void update(String id) {
        homeCategoryController.update(id);
    }
}
