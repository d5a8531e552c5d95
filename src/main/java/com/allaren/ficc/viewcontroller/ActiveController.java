/*
 * Loads homepage activity entries from "/activity/page" into a ViewPager whose height comes from
 * FiccUtil.getScaleHeight(7,3). The pager is hidden when the result is empty. Loaded models are
 * kept in a list so other code can look one up by id through the static getInstance(), which
 * returns the most recently constructed controller. refresh() repeats the request.
 */
package com.allaren.ficc.viewcontroller;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.adapter.ActivePagerAdapter;
import com.allaren.ficc.model.ActiveModel;
import com.allaren.ficc.model.resp.ActivePageResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页运营活动ViewController
 *
 */
public class ActiveController implements IController{

    private static ActiveController instance;
    private ViewPager vp_active;
    private ActivePagerAdapter adapter;
    private List<ActiveModel> activeModels;

    public ActiveController(View view) {
        int height = FiccUtil.getScaleHeight(7,3);
        vp_active = (ViewPager)view.findViewById(R.id.vp_active);
        vp_active.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
        // The request is made before activeModels is created. Volley delivers the response later,
        // on the main thread, after the constructor has returned.
        requestActive();
        instance = this;
        activeModels = new ArrayList<>();
    }

    private void requestActive(){

        FiccRequest.getInstance().get("/activity/page", null, ActivePageResp.class, new Response
                .Listener<ActivePageResp>() {
                    @Override
                    public void onResponse(ActivePageResp activePageResp) {
                        // A null result or zero recordsTotal hides the pager. Errors are ignored
                        // and leave the pager as it was.
                        if(activePageResp.result != null && activePageResp.result.recordsTotal > 0){
                            display(activePageResp.result.data);
                        } else
                            vp_active.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                    }
                });
    }

    private void display(List<ActiveModel> activeModels){
        // Entries are appended and never removed, so two refreshes that each return 3 entries
        // leave 6 in the lookup list. The adapter is given only the latest response's list.
        this.activeModels.addAll(activeModels);
        vp_active.setVisibility(View.VISIBLE);
        adapter = new ActivePagerAdapter(vp_active.getContext(), activeModels);
        vp_active.setAdapter(adapter);
    }

    @Override
    public void refresh() {
        requestActive();
    }

    public static ActiveController getInstance(){
        return instance;
    }

    /**
     * id must be non-null. The first stored model with an equal id is returned, or null if none
     * matches.
     */
    public ActiveModel getActiveModel(String id){
        for(ActiveModel model : activeModels){
            if(id.equals(model.id))
                return model;
        }
        return null;
    }
}
