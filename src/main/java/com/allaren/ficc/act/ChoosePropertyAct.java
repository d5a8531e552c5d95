/*
 * Lets the user pick asset categories as preferences. The list shows the category tree from
 * SiftUtil, and categories already saved on the server (from /userfavor) are marked as chosen.
 * Each tap toggles a category id in one shared set. The next button sends that set to /usercat
 * and, on success, opens PreferPersonAct with the ids joined by commas. The skip action or a
 * "pass_choose_prefer" intent on the event bus closes the screen without saving.
 */
package com.allaren.ficc.act;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.PreferPropertyAdapter;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.model.resp.BaseResp;
import com.allaren.ficc.model.resp.PropertyFavResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.SiftUtil;
import com.allaren.ficc.view.FiccSwipeRefreshLayout;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ChoosePropertyAct extends BaseAct {

    private FiccSwipeRefreshLayout siwperefresh;
    private ListView listview;
    private TextView tv_next;
    /**
     * Category ids chosen so far. It stays null until the first tap or a server response with ids,
     * so each user checks for null first. The adapter receives this same set reference after every
     * change.
     */
    private HashSet<String> selected;
    private PreferPropertyAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.act_choose_preperty, false);
        setTitle("选择您的资产偏好");
        setRightText("跳过");

        siwperefresh = (FiccSwipeRefreshLayout) findViewById(R.id.siwperefresh);
        // Pull-to-refresh is switched off; the layout only shows its spinner while saved
        // preferences load.
        siwperefresh.setPulltoRefreshable(false);
        listview = (ListView) findViewById(R.id.listview);
        tv_next = (TextView) findViewById(R.id.tv_next);

        mAdapter = new PreferPropertyAdapter(mContext);
        listview.setAdapter(mAdapter);
        requestData();

        tv_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // This check lets build() run only on a non-empty set. Its trailing-comma removal
                // needs at least one appended id.
                if (selected == null || selected.size() == 0) {
                    FiccAlert.showToast(mContext, "请至少选择一种资产分类");
                    return;
                }

                uploadPrefer();
            }
        });

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (selected == null) {
                    selected = new HashSet<>();
                }

                // A second tap on the same category removes its id, so each id is held at most
                // once.
                CategoryModel model = (CategoryModel) parent.getAdapter().getItem(position);
                if (selected.contains(model.id)) {
                    selected.remove(model.id);
                } else {
                    selected.add(model.id);
                }

                mAdapter.setSelected(selected);

            }
        });
        
        mAdapter.setData(SiftUtil.getInstance().getTree(), 0);

    }

    @Override
    protected boolean needEventBus() {
        return true;
    }

    @Subscribe
    public void RecIntent(Intent intent) {
        if ("pass_choose_prefer".equals(intent.getAction())) {
            finish();
        }
    }

    private void requestData() {
        siwperefresh.setRefreshing(true);

        Map<String, Object> params = new HashMap<>();
        params.put("uid", UserManager.getUserId());

        // Ids from the server are added to the set rather than replacing it, so taps made before
        // the response arrives are kept.
        FiccRequest.getInstance().get("/userfavor", params, PropertyFavResp.class, new Response.Listener<PropertyFavResp>() {

            @Override
            public void onResponse(PropertyFavResp response) {
                siwperefresh.setRefreshing(false);

                if (response.result != null && response.result.sids != null) {
                    for (String id : response.result.sids) {
                        if (selected == null) {
                            selected = new HashSet<>();
                        }
                        selected.add(id);
                    }
                }

                mAdapter.setSelected(selected);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                siwperefresh.setRefreshing(false);
            }
        });

    }

    private void uploadPrefer() {
        showAnimLoading(tv_next);

        Map<String, Object> params = new HashMap<>();
        // Here uid is sent as an int parsed from the stored user info id, while requestData sends
        // UserManager.getUserId() unchanged.
        params.put("uid", Integer.parseInt(UserManager.getUserInfo().id));
        // build() also fills current as a side effect, before the request is sent; the success
        // callback reads it.
        params.put("cid", build());

        FiccRequest.getInstance().put("/usercat", params, BaseResp.class, new Response.Listener<BaseResp>() {

            @Override
            public void onResponse(BaseResp response) {
                dismissAnimLoading(tv_next);
                FiccAlert.showToast(mContext, "提交成功");
                FiccToAct.toAct(mContext, PreferPersonAct.class, "cids", current);
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissAnimLoading(tv_next);
            }
        });
    }

    /**
     * Comma-joined copy of the submitted ids, passed to PreferPersonAct as the "cids" extra.
     */
    private String current;

    /**
     * Walks the set once, adding each id as an Integer and appending "id," to a buffer, then drops
     * the last comma. Ids "3" and "7" give "3,7" and [3, 7], in HashSet iteration order. Each id
     * must parse as an int, or parseInt throws NumberFormatException.
     */
    private List<Integer> build() {
        StringBuilder sb = new StringBuilder();
        List<Integer> list = new ArrayList<>();
        for (String cid : selected) {
            sb.append(cid);
            sb.append(",");
            list.add(Integer.parseInt(cid));
        }
        sb.deleteCharAt(sb.length() - 1);
        current = sb.toString();
        return list;
    }

    @Override
    protected void on_right_click() {
        finish();
    }

}
