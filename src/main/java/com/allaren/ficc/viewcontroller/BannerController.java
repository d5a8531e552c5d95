/*
 * Requests the top recommended users from "/recommend/user/top" and shows them in a BannerView,
 * hiding the view when the result is null or empty. requestFinished from MultiRequestController is
 * called only after a successful response. Errors are ignored and do not call it. refresh()
 * repeats the request.
 */
package com.allaren.ficc.viewcontroller;

import android.view.View;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.model.BannerModel;
import com.allaren.ficc.model.resp.BannerResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.view.BannerView;

import java.util.List;

/**
 * 首页Banner广告ViewController
 *
 */
public class BannerController extends MultiRequestController implements IController{

    private BannerView bannerView;

    public BannerController(BannerView bannerView) {
        this.bannerView = bannerView;
        requestBanner();
    }

    public void displayBanner(List<BannerModel> banners){
        if(banners == null || banners.size() == 0) {
            bannerView.setVisibility(View.GONE);
            return;
        }
        bannerView.setVisibility(View.VISIBLE);
        bannerView.displayBanner(banners);
    }

    private void requestBanner(){
        FiccRequest.getInstance().get("/recommend/user/top", null, BannerResp.class, new Response
                .Listener<BannerResp>() {
            @Override
            public void onResponse(BannerResp bannerResp) {
                displayBanner(bannerResp.result);
                requestFinished();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });
    }

    @Override
    public void refresh() {
        requestBanner();
    }
}
