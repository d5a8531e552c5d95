/*
 * Shows the user's favorited requirements as a list paged 10 records at a time from
 * /need/favorite. A header line shows the total count. Pull-to-refresh restarts at page 0, and
 * reaching the last item fetches the next page. The adapter reports row actions back through
 * onSuccess, which dispatches on an integer type to calling, chatting with the owner, recording a
 * call, or updating a row's collect flag. An "action_static_collect" intent on the event bus goes
 * through the same dispatch.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.CollectAdapter;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.biz.OnCollectListener;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.easemob.EMManager;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.Contact;
import com.allaren.ficc.model.PropertyModel;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.model.resp.CallResp;
import com.allaren.ficc.model.resp.RequireListResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.allaren.ficc.view.LoadMoreListView;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Map;

public class CollectListAct extends BaseAct implements LoadMoreListView.OnLastItemVisibleListener,
        SwipeRefreshLayout.OnRefreshListener, OnCollectListener, ActionCallBack {

    private FiccSwipeRefreshLayout swiperefreshlayout;
    private LoadMoreListView loadmorelist;
    private CollectAdapter mAdapter;

    /**
     * Index of the next page to request. It advances only after a page loads and records remain,
     * and onRefresh resets it to 0.
     */
    private int page;
    private TextView header;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.layout_simple_list);
        setTitle("我的收藏");

        // Inflated without a parent. It is added to the list before setAdapter and removed when
        // the result is empty.
        header = (TextView) LayoutInflater.from(mContext).inflate(R.layout.layout_simple_list_head, null);

        swiperefreshlayout = (FiccSwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        swiperefreshlayout.setBackgroundColor(getResources().getColor(R.color.gray_bg_selected));
        swiperefreshlayout.setOnRefreshListener(this);
        loadmorelist = (LoadMoreListView) findViewById(R.id.loadmorelist);
        loadmorelist.setOnLastItemVisibleListener(this);
        mAdapter = new CollectAdapter(mContext, this, this);
        loadmorelist.addHeaderView(header);
        loadmorelist.setAdapter(mAdapter);

        loadmorelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions below getHeaderViewsCount() belong to the header. The adapter that
                // ListView returns here wraps the header, so getItem(position) already maps to the
                // right data row.
                if (position >= loadmorelist.getHeaderViewsCount()) {
                    RequireListModel model = (RequireListModel) parent.getAdapter().getItem(position);

                    startActivity(new Intent(mContext, RequirementAct.class).putExtra("data", model));

                }

            }
        });

        swiperefreshlayout.setRefreshing(true);
        requestData();

    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Override
    protected boolean needEmptyView() {
        return true;
    }

    private void requestData() {
        Map<String, Object> params = new HashMap<>();
        // start is a record offset: page 2 asks for records from 20 onward, ten at a time.
        params.put("start", String.valueOf(page * 10));
        params.put("length", "10");

        FiccRequest.getInstance().get("/need/favorite", params, RequireListResp.class,
                new Response.Listener<RequireListResp>() {

                    @Override
                    public void onResponse(RequireListResp response) {
                        // Page 0 means the first load or a refresh, so only that case stops the
                        // swipe spinner; later pages stop the footer loader instead.
                        if (page == 0) {
                            swiperefreshlayout.setRefreshing(false);
                        } else {
                            loadmorelist.onLastRefreshComplete();
                        }

                        // An empty result clears rows from an earlier load and drops the header
                        // before showing the empty view.
                        if (response.result == null || response.result.recordsTotal == 0) {
                            if (mAdapter.getCount() > 0) {
                                mAdapter.clear();
                            }
                            loadmorelist.removeHeaderView(header);
                            showEmptyView("您还没有收藏需求");
                            return;
                        }

                        if (page == 0) {
                            header.setText("全部收藏（" + response.result.recordsTotal + "）");
                        }

                        mAdapter.setData(response.result.data, page);

                        // Paging stops once the adapter holds the total. With 25 records, page 0
                        // gives 10 rows and page 1 gives 20, both under 25, so page advances. Page
                        // 2 brings the count to 25 and hides the footer.
                        if (mAdapter.getCount() >= response.result.recordsTotal) {
                            loadmorelist.noMoreAndHideFooter();
                        } else {
                            loadmorelist.setLoadMoreEnable(true);
                            page++;
                        }

                    }

                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (page == 0) {
                            swiperefreshlayout.setRefreshing(false);
                        } else {
                            loadmorelist.onLastRefreshComplete();
                        }
                    }
                });

    }

    @Override
    public void onLastItemVisible() {
        requestData();
    }

    @Override
    public void onNoMoreLoad(LinearLayout layout, ProgressBar pro) {

    }

    @Override
    public void onRefresh() {
        page = 0;
        requestData();
    }

    @Override
    public void onTagClick(Object model) {
        String id = "";
        if (model instanceof String) {
            id = (String) model;
        } else if (model instanceof PropertyModel) {
            PropertyModel propertyModel = (PropertyModel) model;
            id = propertyModel.pid;
        }
        FiccToAct.toActById(mContext, RequirementListAct.class, id);
    }

    @Subscribe
    public void onRecIntent(Intent intent) {
        // The intent's "type" int (default -1) and "id" string array are passed to onSuccess with
        // a null object. Unless the type matches another case, they land in the default branch.
        switch (intent.getAction()) {
        case "action_static_collect":
            onSuccess(null, intent.getIntExtra("type", -1), intent.getStringArrayExtra("id"));
            break;

        default:
            break;
        }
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
                    model.is_collect = "collect";
                    break;

                default:
                    break;
                }
                mAdapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onSuccess(Object obj, int type, String... id) {
        switch (type) {
        case 6:
            FiccUtil.call((String) obj, CollectListAct.this, null);
            break;

        case 7:
            RequireListModel r = (RequireListModel) obj;
            // Chat is refused when the requirement's uid equals the stored user info id.
            if (r.uid.equals(UserManager.getUserInfo().id)) {
                FiccAlert.showToast(mContext, "这是你的需求");
                return;
            }

            // Chat contacts are keyed by "user" plus the uid, so uid "42" gives "user42". A
            // missing contact is first created from the requirement's uid, head image, name and
            // phone.
            Contact contact = EMManager.getInstance().getContact("user" + r.uid);

            if (contact == null) {
                EMManager.getInstance()
                        .createNewContact(r.uid, r.headimg, "user" + r.uid, r.name, r.tel);
            }

            // The chat opens only when isHxLogin() is true; otherwise checkLogin is called and no
            // chat starts.
            if (UserManager.isHxLogin()) {
                FiccToAct.toActSingleTask(mContext, new Intent(mContext, ChatActivity.class)
                        .putExtra("require", r));
            } else {
                UserManager.checkLogin();
            }
            break;

        case 12:
            CallResp resp = (CallResp) obj;
            // The second argument is 10 minus the server's times value, so times 3 passes 7. This
            // activity is passed as both context and callback, and the ids are forwarded.
            FiccUtil.call(resp.result.tel, 10 - resp.result.times, this, this, id);
            break;

        case 13:
            CallDL.record_call(id, 1);
            break;

        default:
            // Any type not handled above is treated as a collect change for the row whose id is
            // id[0].
            onCollectSuccess(type, id[0]);
            break;
        }

    }

    @Override
    public void onFailed(VolleyError error) {

    }

}
