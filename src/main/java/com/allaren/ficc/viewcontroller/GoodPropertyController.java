/*
 * Shows a horizontally paged carousel of recommended assets, three per page, with a circle
 * indicator below it. The constructor fixes the pager height from a measured sample page, then
 * fetches the list from "/recommend/high/property" through FiccRequest; refresh repeats that
 * fetch. A non-empty result installs a new PropertyAdapter and binds the indicator to the pager,
 * replacing any earlier adapter. Tapping a slot opens the asset's requirement screen, and tapping
 * its avatar opens the poster's user detail screen.
 */
package com.allaren.ficc.viewcontroller;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.allaren.ficc.R;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.model.GoodPropertyModel;
import com.allaren.ficc.model.resp.GoodPropertyResp;
import com.allaren.ficc.net.FiccRequest;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.WebImageView;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.List;

public class GoodPropertyController extends MultiRequestController implements IController {
    private ViewPager vp_property;
    private Context mContext;

    private CirclePageIndicator indicator_property;

    public GoodPropertyController(Context context, View root) {
        this.mContext = context;
        // The sample page is inflated only to be measured. UNSPECIFIED specs let it report its
        // natural height h, which becomes the pager's fixed height, because a ViewPager does not
        // size itself to its pages.
        View item_property = LayoutInflater.from(context).inflate(R.layout.item_good_property,
                null);
        int width = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        item_property.measure(width, height);
        int h = item_property.getMeasuredHeight();

        vp_property = (ViewPager) root.findViewById(R.id.vp_good_property);
        indicator_property = (CirclePageIndicator) root.findViewById(R.id.indicator_property);
        indicator_property.setFillColor(context.getResources().getColor(R.color.text_blue));
        // Width fills the parent, and height is the measured page height h.
        vp_property.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams
                .MATCH_PARENT,
                h));

        requestProperty();
    }

    private void requestProperty() {
        FiccRequest.getInstance().get("/recommend/high/property", null,
                GoodPropertyResp.class, new Response.Listener<GoodPropertyResp>() {
                    @Override
                    public void onResponse(GoodPropertyResp response) {
                        // Called before the result check, so it runs for empty responses as well
                        // as filled ones.
                        requestFinished();
                        // Missing or empty data leaves any previously set adapter and indicator as
                        // they were.
                        if (response.result != null && response.result.data != null
                                && response.result.data.size() > 0) {
                            vp_property.setAdapter(new PropertyAdapter(mContext,
                                    response.result.data));
                            indicator_property.setViewPager(vp_property);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                });
    }

    @Override
    public void refresh() {
        requestProperty();
    }

    private class PropertyAdapter extends PagerAdapter {

        private Context mContext;
        private List<GoodPropertyModel> datas;

        public PropertyAdapter(Context context, List<GoodPropertyModel> datas) {
            this.mContext = context;
            this.datas = datas;
        }

        @Override
        public int getCount() {
            // Ceiling division into pages of three: 7 items give 3 pages, and 6 items give 2.
            return datas.size() % 3 > 0 ? datas.size() / 3 + 1 : datas.size() / 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key, so identity with the view
            // decides.
            return view.equals(o);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated fresh and removed in destroyItem; no page views are cached.
            View root = LayoutInflater.from(mContext).inflate(R.layout.item_good_property, null);
            container.addView(root, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

            displayProperty(root, position);
            return root;
        }

        private void displayProperty(View root, int position) {
            // Page position covers data indexes position*3 through position*3+2, and the slot is
            // chosen by i%3+1; for example, page 1, index 4 lands in layout_2.
            for (int i = position * 3; i < (position + 1) * 3; i++) {
                View v = root.findViewById(FiccUtil.getIdByName("layout_" + (i % 3 + 1)));
                if (i < datas.size()) {
                    fill(v, datas.get(i));
                    v.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the slots of a short last page in their places.
                    v.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void fill(View root, final GoodPropertyModel model) {
            final TextView tv_unit = (TextView) root.findViewById(R.id.tv_unit);
            TextView tv_content = (TextView) root.findViewById(R.id.tv_content);
            WebImageView iv_avatar = (WebImageView) root.findViewById(R.id.iv_avatar);
            // A null or empty headimg falls back to the bundled small avatar.
            if (TextUtils.isEmpty(model.headimg)) {
                iv_avatar.setImageResource(R.drawable.avatar_small);

            } else {
                iv_avatar.setCycleImageUrl(model.headimg);
            }
            // Shown as "name@company_short".
            tv_unit.setText(model.name + "@" + model.company_short);
            tv_content.setText(model.title);

            // The avatar handles its own taps, so they open the user detail screen by uid and do
            // not trigger the slot's listener.
            iv_avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FiccToAct.toActById(v.getContext(), UserDetailAct.class, model.uid);
                }
            });

            root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap anywhere else in the slot logs an event and opens the requirement
                    // screen by aid.
                    MobclickAgent.onEvent(mContext,"tap_home_goodassetes");
                    FiccToAct.toActById(v.getContext(), RequirementAct.class, model.aid);
                }
            });
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
