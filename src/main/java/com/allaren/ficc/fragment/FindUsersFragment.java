/*
 * Builds the people-finding screen. It inflates the layout, hands parts of it to two controllers
 * (one for recommended users, one for category and specialty counts), and loads a totals summary
 * on creation and again on each pull-to-refresh. The totals reply goes to three places: a bus
 * broadcast of the count, the bottom text row and the category controller. Follow changes arrive
 * as bus intents and are passed on to the recommendation controller, and tapping the bottom row
 * asks over the bus for the search page.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.model.resp.UserCountResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.viewcontroller.FindUserController;
import com.allaren.ficc.viewcontroller.RecUserController;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

/**
 * @Desc 找人Fragment
 */
public class FindUsersFragment extends BaseFragment implements
        ActionCallBack, View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    private View frag_find_user;
    /**
     * 下拉刷新
     */
    private FiccSwipeRefreshLayout swiperefreshlayout;
    /**
     * 快捷搜索
     */
    private View ll_goto;
    /**
     * 底部蓝色行
     */
    private TextView tv_goto;
    /**
     * 控制认证大咖推荐
     */
    private RecUserController recUserController;
    /**
     * 控制行业，企业，...
     */
    private FindUserController findUserController;

    public static FindUsersFragment newInstance() {
        return new FindUsersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater) {
        frag_find_user = inflateContent(inflater, R.layout.frag_find_user);
        // 下拉刷新
        swiperefreshlayout = (FiccSwipeRefreshLayout) frag_find_user.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        ll_goto = frag_find_user.findViewById(R.id.ll_goto);
        tv_goto = (TextView) frag_find_user.findViewById(R.id.tv_goto);
        ll_goto.setOnClickListener(this);

        // 认证大咖推荐
        recUserController = new RecUserController(frag_find_user, this);
        // Shares its prefix with the analytics event logged when the bottom row is tapped.
        recUserController.setEvent("tap_people_discover_");
        // 行业，企业，...
        findUserController = new FindUserController(frag_find_user);
        requestData();
        return frag_find_user;
    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        switch (intent.getAction()) {
            case "action_user_follow": //关注
                // The follow flag becomes 0 when true and 1 when false, and is passed to
                // dealFollow with the uid extra. A missing extra counts as true.
                recUserController.dealFollow(intent.getBooleanExtra("follow",
                        true) ? 0 : 1, intent.getStringExtra("uid"));
                break;
        }
    }

    @Override
    public void onSuccess(Object t, int type, String... id) {

    }

    @Override
    public void onFailed(VolleyError volleyError) {
        // Errors are told apart only by message text: not_login opens the login screen and
        // not_verify goes through the limit check. Any other message is ignored.
        if ("not_login".equals(volleyError.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(volleyError.getMessage())) {
            FiccUtil.checkLimit(mContext, "", "");
        }
    }

    /**
     * 获取总人数
     */
    private void requestData() {
        // Asks the server for user totals with no parameters. Both listeners stop the refresh
        // spinner first, so a pull-to-refresh ends whether the call succeeds or fails.
        FiccRequest.getInstance().get("/user/allNum", null,
                UserCountResp.class,
                new Response.Listener<UserCountResp>() {
                    @Override
                    public void onResponse(UserCountResp response) {
                        swiperefreshlayout.setRefreshing(false);
                        // A reply without a result leaves the count text and categories as they
                        // were.
                        if (null == response.result) return;
                        // 发送总人数
                        FiccApp.getBus().post(
                                new Intent("action_users_refresh_totalcount")
                                        .putExtra("count",
                                                response.result.recordsTotal));
                        // The broadcast above and this text both use the same recordsTotal. For 57
                        // the row reads 已有57位实名认证的小伙伴.
                        tv_goto.setText(String.format("已有%d位实名认证的小伙伴",
                                response.result.recordsTotal));
                        // 分类，以及其个数
                        findUserController.displayUnit(response.result.categoryNum);
                        // 大咖专长
                        findUserController.displayBiz(response.result.favorNum);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swiperefreshlayout.setRefreshing(false);
                    }
                });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_goto:
                // Logs an analytics event, then lets whichever screen listens for
                // action_users_search_frag switch to search.
                MobclickAgent.onEvent(mContext, "tap_people_discover_bottomtext");
                FiccApp.getBus().post(new Intent("action_users_search_frag"));
                break;
        }
    }

    @Override
    public void onRefresh() {
        // Starts the spinner, which requestData's listeners stop. The recommended-users list
        // refreshes separately through its controller.
        swiperefreshlayout.setRefreshing(true);
        requestData();
        recUserController.refresh();
    }

}
