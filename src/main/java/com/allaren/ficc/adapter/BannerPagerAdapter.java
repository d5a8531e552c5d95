/*
 * Builds banner carousel pages, one image per BannerModel. Tapping a banner with a non-empty link
 * records an analytics event and then opens the link. Links beginning with "ficc" are handed to
 * the system as a view intent, and any other link opens in the in-app web view together with the
 * banner title.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.allaren.ficc.act.GlobalWebViewActivity;
import com.allaren.ficc.model.BannerModel;
import com.allaren.ficc.view.WebImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {
    private List<BannerModel> models;
    private Context context;

    public BannerPagerAdapter(List<BannerModel> models, Context context) {
        this.models = models;
        this.context = context;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages.
        return models == null ? 0 : models.size();
    }

    @Override
    public Object instantiateItem(ViewGroup view, final int position) {
        WebImageView iv = new WebImageView(context);
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The link is read at tap time from the current list by this page's position.
                String url = models.get(position).link;
                if (!TextUtils.isEmpty(url)) {
                    MobclickAgent.onEvent(v.getContext(), "tap_home_banner");
                    // A link starting with "ficc" is parsed as a URI and started as ACTION_VIEW,
                    // so whichever activity is registered for it opens; any other link is passed
                    // as a URL string.
                    if (url.startsWith("ficc")) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, GlobalWebViewActivity.class);
                        intent.putExtra("url", url);
                        intent.putExtra("title", models.get(position).title);
                        context.startActivity(intent);
                    }
                }
            }
        });
        iv.setImageUrl(models.get(position).icon);
        view.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The image view is both the page's content and its key, which isViewFromObject matches by
        // equality.
        return iv;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view.equals(object);
    }

}
