/*
 * Shows the trade demand list: a header with a search entry and a category view, followed by a
 * paged list loaded from /needlist with pull-to-refresh and load-more. The page field is shared by
 * requestData and its callbacks. It advances only after a response shows that more records remain,
 * and it is reset to 0 on refresh. Row actions arrive through ActionCallBack.onSuccess with a
 * numeric type that selects calling, chatting, closing a demand or changing collect state. Bus
 * intents carry collect, close and category changes, so loaded rows and the header are updated in
 * place.
 */
package com.allaren.ficc.fragment;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.act.LoginAct;
import com.allaren.ficc.act.RequirementListAct;
import com.allaren.ficc.act.SearchAct;
import com.allaren.ficc.adapter.RequirementAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.biz.OnCollectListener;
import com.allaren.ficc.dataloader.CategoryNumLoader;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.PropertyModel;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.model.resp.RequireListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.allaren.ficc.viewcontroller.BackToTopController;
import com.allaren.ficc.viewcontroller.TradeCategoryController;
import com.squareup.otto.Subscribe;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class TradeFragment extends BaseHomeFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener, OnCollectListener,
        ActionCallBack, LoadMoreListView.OnLastItemVisibleListener, CategoryNumLoader.OnNumChangeListener {

    private View ll_search, head, category, back_to_top;  //back_to_top悬浮按钮
    private FiccSwipeRefreshLayout swiperefreshlayout;
    private RequirementAdapter mAdapter;
    private LoadMoreListView lv_home;
    private BackToTopController controller;
    /**
     * Zero-based page index; each request asks for 10 records starting at page*10.
     */
    private int page = 0;
    private TradeCategoryController tradeCategoryController;

    public static TradeFragment newInstance() {
        return new TradeFragment();
    }


    @Override
    public View getContentView(LayoutInflater inflater) {
        View frag_home = inflater.inflate(R.layout.frag_home, null);
        setTitle("交易");
        back_to_top = frag_home.findViewById(R.id.ll_controller);
        swiperefreshlayout = (FiccSwipeRefreshLayout) frag_home.findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setOnRefreshListener(this);
        lv_home = (LoadMoreListView) frag_home.findViewById(R.id.lv_home);
        mAdapter = new RequirementAdapter(mContext, this, this);
        mAdapter.setEvent("tap_deal_");
        lv_home.setOnLastItemVisibleListener(this);
        controller = new BackToTopController(mContext);
        controller.setUp(back_to_top, lv_home);
        swiperefreshlayout.setRefreshing(true);
        // The response arrives through a listener. onResponse uses tradeCategoryController, which
        // initHead below creates.
        requestData();
        // The header is added before setAdapter, which older ListView versions require.
        initHead();
        lv_home.setAdapter(mAdapter);
        // Registers on the shared CategoryNumLoader so that update(id) receives its callbacks.
        CategoryNumLoader.getInstance().addListener(this);
        return frag_home;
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

    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        // Example: page 2 asks for start "20" and length "10"; both values are sent as strings.
        params.put("start", String.valueOf(page * 10));
        params.put("length", String.valueOf(10));
        FiccRequest.getInstance().get("/needlist", params, RequireListResp.class, new Response.Listener<RequireListResp>() {
            @Override
            public void onResponse(RequireListResp response) {
                // Page 0 came from the initial load or a refresh, so the pull spinner is stopped;
                // otherwise the load-more footer is.
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    lv_home.onLastRefreshComplete();
                }
                // A null result or zero total only stops the indicator; rows and header already
                // shown stay as they are.
                if (response.result != null && response.result.recordsTotal != 0) {
                    tradeCategoryController.showReTitle(true);
                    mAdapter.setData(response.result.data, page);
                    // Example with recordsTotal 25: pages 0 and 1 leave 10 and 20 rows, so page
                    // rises to 2. Page 2 brings 25 rows, the footer is hidden and page stays at 2.
                    if (mAdapter.getCount() >= response.result.recordsTotal) {
                        lv_home.noMoreAndHideFooter();
                    } else {
                        lv_home.setLoadMoreEnable(true);
                        page++;
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors only stop the indicator. page is not advanced, so the next load asks for
                // the same page again.
                if (page == 0) {
                    swiperefreshlayout.setRefreshing(false);
                } else {
                    lv_home.onLastRefreshComplete();
                }
            }
        });
    }

    @Override
    protected boolean needShadowView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_search:
                FiccToAct.toAct(mContext, SearchAct.class, "from", "index");
                break;

        }
    }

    @Override
    public void onRefresh() {
        // Restarting at page 0 makes the response take the spinner branch of requestData.
        page = 0;
        requestData();
    }

    @Override
    public void onTagClick(Object model) {
        String id = "";
        // A tag is either a plain id string or a PropertyModel whose pid is used. Anything else
        // opens RequirementListAct with an empty id.
        if (model instanceof String) {
            id = (String) model;
        } else if (model instanceof PropertyModel) {
            PropertyModel propertyModel = (PropertyModel) model;
            id = propertyModel.pid;
        }
        MobclickAgent.onEvent(mContext, "tap_deal_tag");
        FiccToAct.toActById(mContext, RequirementListAct.class, id);
    }

    @Override
    public void onCollectSuccess(int type, String rid) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RequireListModel model = mAdapter.getItem(i);
            if (model.id.equals(rid)) {
                switch (type) {
                    case 4:
                        model.is_collect = "1";
                        break;
                    case 5:
                        model.is_collect = "0";
                        break;
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Subscribe
    public void onReceiveIntent(Intent intent) {
        switch (intent.getAction()) {
            case "action_static_collect":
                // A collect change posted on the bus is replayed through onSuccess with no object,
                // so types 4 and 5 reach its default branch with id[0].
                onSuccess(null, intent.getIntExtra("type", -1), intent.getStringArrayExtra("id"));
                break;
            case "action_close_req":
                // Posted by case 14 of onSuccess after the server accepts the close, so the row's
                // status is also updated locally.
                close(intent.getStringExtra("id"));
                break;
            case "load_tree_success":
                // The category view is redrawn from SiftUtil's tree or from CategoryNumLoader's
                // counts whenever either event arrives.
                tradeCategoryController.display(SiftUtil.getInstance().getTree());
                break;
            case "refresh_home_category_num":
                tradeCategoryController.display(CategoryNumLoader.getInstance().getShow());
                break;
        }
    }


    @Override
    public void onSuccess(Object t, int type, String... id) {
        // type decides how t and id are read: 6 dials the String in t, 7 opens a chat about a
        // RequireListModel, 12 dials from a CallResp, 13 records a call for id, and 14 closes
        // demand id[0]. Any other type is handled as a collect change for id[0].
        switch (type) {
            case 6:
                FiccUtil.call((String) t, getActivity(), null);
                break;
            case 7:
                RequireListModel model = (RequireListModel) t;
                // No chat is opened about the signed-in user's own demand.
                if (model.uid.equals(UserManager.getUserInfo().id)) {
                    FiccAlert.showToast(mContext, "这是你的需求");
                    return;
                }

                // Contacts are keyed as "user" plus the uid, and a missing one is created from the
                // row's data. If isHxLogin is false, checkLogin is called instead of opening
                // ChatActivity.
                Contact contact = EMManager.getInstance().getContact("user" + model.uid);
                if (contact == null) {
                    EMManager.getInstance().createNewContact(model.uid, model.headimg, "user" + model.uid, model.name, model.tel);
                }
                if (UserManager.isHxLogin()) {
                    startActivity(new Intent(mContext, ChatActivity.class)
                            .putExtra("require", model));
                } else {
                    UserManager.checkLogin();
                }
                break;
            case 12:
                CallResp resp = (CallResp) t;
                // The second argument is 10 less the times value in the response, so times 3 gives
                // 7. This fragment is passed along as the callback together with id.
                FiccUtil.call(resp.result.tel, 10 - resp.result.times,
                        getActivity(), this, id);
                break;
            case 13:
                CallDL.record_call(id, 1);
                break;
            case 14:
                HashMap<String, Object> params = new HashMap<>();
                // id[0] must parse as an int or parseInt throws. Status 3 is the same value that
                // close() sets locally.
                params.put("id", Integer.parseInt(id[0]));
                params.put("status", 3);
                FiccRequest.getInstance().put("/need", params, BaseResp.class, new Response.Listener<BaseResp>() {
                    @Override
                    public void onResponse(BaseResp response) {
                        FiccAlert.showToast(mContext, "关闭成功");
                        // Posting on the bus reaches any subscriber, including this fragment's
                        // onReceiveIntent, which then calls close().
                        FiccApp.getBus().post(new Intent("action_close_req").putExtra("id", id[0]));
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
                break;

            default:
                onCollectSuccess(type, id[0]);
                break;
        }
    }

    private void close(String id) {
        // Sets status 3 on the first row with this id and redraws. Rows not yet loaded are
        // unaffected.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            RequireListModel model = mAdapter.getItem(i);
            if (model.id.equals(id)) {
                model.status = 3;
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onFailed(VolleyError error) {
        // Same message codes as elsewhere: "not_login" opens LoginAct and "not_verify" runs the
        // limit check.
        if ("not_login".equals(error.getMessage())) {
            FiccToAct.toAct(mContext, LoginAct.class);
        } else if ("not_verify".equals(error.getMessage())) {
            FiccUtil.checkLimit(mContext, "", "");
        }
    }

    @Override
    public void onLastItemVisible() {
        // Load-more reuses requestData; page was already advanced by the previous successful
        // response.
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout tips_no_more, ProgressBar pro_load_more) {

    }

    private void initHead() {
        // The header holds the search entry and the category view. tradeCategoryController draws
        // SiftUtil's tree right away and is redrawn later by bus events and by update.
        head = LayoutInflater.from(mContext).inflate(R.layout.layout_home_category, null);
        ll_search = head.findViewById(R.id.ll_search);
        ll_search.setOnClickListener(this);
        tradeCategoryController = new TradeCategoryController(head, mContext, this);
        lv_home.addHeaderView(head);
        tradeCategoryController.display(SiftUtil.getInstance().getTree());
    }

    @Override
    public void update(String id) {
        tradeCategoryController.update(id);
    }
}
