/*
 * Builds two collapsible grids of counted entries, three cells per row: one grid of name and count
 * cells, and one that also shows an icon per entry. displayUnit and displayBiz size a list of
 * inflated row views to the data, reusing rows across calls, hiding surplus rows and appending
 * missing ones. showUnitCount and showBizCount then fill each row's three cells through holders
 * cached in one shared map. Only the first two rows start visible, and tapping an arrow expands or
 * collapses the rest through handleMore. Tapping a filled cell posts an "action_users_frag_sift"
 * Intent on the app bus with a grid type and the entry's id.
 */
package com.allaren.ficc.viewcontroller;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.model.UserCountModel;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.WebImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindUserController implements View.OnClickListener {

    /**
     * Used only for its Context when inflating rows.
     */
    private View root;
    private View ll_user_unit;
    private View ll_user_biz;
    private ImageView iv_unit;
    private ImageView iv_biz;
    private LinearLayout ll_units;
    private LinearLayout ll_bizs;
    /**
     * Row views in display order, created on the first non-empty display call and kept afterwards;
     * each row's tag is true while it holds data and false while it is a surplus row, and
     * handleMore reads that tag.
     */
    private List<View> units;
    private List<View> bizs;

    /**
     * Keyed by grid prefix, then row index, then data index, so each cell's findViewById lookups
     * run only once per row view.
     */
    private Map<String, ViewHolder> holders;

    public FindUserController(View root) {
        this.root = root;
        ll_user_unit = root.findViewById(R.id.ll_user_unit);
        ll_user_biz = root.findViewById(R.id.ll_user_biz);
        iv_unit = (ImageView) root.findViewById(R.id.iv_unit_down);
        iv_biz = (ImageView) root.findViewById(R.id.iv_biz_down);
        ll_units = (LinearLayout) root.findViewById(R.id.ll_units);
        ll_bizs = (LinearLayout) root.findViewById(R.id.ll_bizs);
        // Each arrow's tag holds a collapsed flag that the display methods reset and handleMore
        // flips.
        iv_unit.setOnClickListener(this);
        iv_biz.setOnClickListener(this);
        holders = new HashMap<>();
    }

    public void displayUnit(List<UserCountModel> datas) {
        // Null or empty input hides the whole section and leaves the existing rows untouched.
        if (datas == null || datas.size() == 0) {
            ll_user_unit.setVisibility(View.GONE);
            return;
        }
        ll_user_unit.setVisibility(View.VISIBLE);
        // True means collapsed, so the next tap on the arrow expands the grid.
        iv_unit.setTag(true);
        // Two visible rows of three hold six entries, so the arrow only appears when there are
        // more than six.
        if (datas.size() <= 6) {
            iv_unit.setVisibility(View.GONE);
        } else {
            iv_unit.setVisibility(View.VISIBLE);
        }
        // Ceiling division into rows of three: 7 entries give 7/3+1 = 3 rows, and 6 entries give
        // 2.
        int count = datas.size() % 3 == 0 ? datas.size() / 3 : datas.size() / 3 + 1;

        // The first call inflates exactly count rows; later calls reuse them and only append when
        // more are needed.
        if (null == units) {
            units = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                View v = LayoutInflater.from(root.getContext())
                        .inflate(R.layout.layout_user_unit_count, null);
                ll_units.addView(v);
                units.add(v);
            }
        }

        // Looping to the larger of needed and existing rows lets the branches cover reuse, surplus
        // and growth: with 4 existing rows and count 2, rows 0–1 are filled and rows 2–3 are
        // tagged false and hidden; with 2 existing rows and count 3, row 2 is inflated and
        // appended.
        int size = count > units.size() ? count : units.size();

        for (int i = 0; i < size; i++) {
            if (i < count && i < units.size()) {
                View v = units.get(i);
                v.setTag(true);
                // Rows past the second start hidden, which matches the collapsed flag that was
                // just reset.
                v.setVisibility(i > 1 ? View.GONE : View.VISIBLE);
                showUnitCount(v, datas, i);
            } else if (i >= count && i < units.size()) {
                View v = units.get(i);
                v.setTag(false);
                v.setVisibility(View.GONE);
            } else if (i < count && i >= units.size()) {
                View v = LayoutInflater.from(root.getContext())
                        .inflate(R.layout.layout_user_unit_count, null);
                ll_units.addView(v);
                units.add(v);
                v.setTag(true);
                v.setVisibility(i > 1 ? View.GONE : View.VISIBLE);
                showUnitCount(v, datas, i);
            }
        }
    }

    private void showUnitCount(View v, List<UserCountModel> datas, int index) {
        // Row index covers data indexes index*3 through index*3+2; for example, row 2 covers 6, 7
        // and 8.
        for (int i = index * 3; i < index * 3 + 3; i++) {
            ViewHolder holder;
            String key = "unit" + index + i;
            if ((holder = holders.get(key)) == null) {
                holder = new ViewHolder();
                holder.root = v.findViewById(
                        FiccUtil.getIdByName("layout_unit_user_" + (i % 3 + 1)));
                holder.tv_title = (TextView) holder.root.findViewById(R.id.tv_unit);
                holder.tv_count = (TextView) holder.root.findViewById(R.id.tv_count);
                holders.put(key, holder);
            }

            // Slots past the end of the data become INVISIBLE rather than GONE, so the remaining
            // cells keep their column positions.
            if (i < datas.size()) {
                final UserCountModel model = datas.get(i);
                holder.root.setVisibility(View.VISIBLE);
                holder.tv_title.setText(model.name);
                holder.tv_count.setText(model.num + "人");
                holder.root.setTag(model);
                // The listener is rebuilt on every fill so that it captures the current model;
                // type 1 identifies this grid.
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FiccApp.getBus().post(new Intent("action_users_frag_sift")
                                .putExtra("type",
                                        1)
                                .putExtra("id", model.id));
                    }
                });
            } else {
                holder.root.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Mirrors displayUnit for the icon grid, using its own row list, arrow and row layout.
     */
    public void displayBiz(List<UserCountModel> datas) {
        if (datas == null || datas.size() == 0) {
            ll_user_biz.setVisibility(View.GONE);
            return;
        }

        ll_user_biz.setVisibility(View.VISIBLE);
        iv_biz.setTag(true);
        if (datas.size() <= 6) {
            iv_biz.setVisibility(View.GONE);
        } else {
            iv_biz.setVisibility(View.VISIBLE);
        }

        int count = datas.size() % 3 == 0 ? datas.size() / 3 : datas.size() / 3 + 1;

        if (null == bizs) {
            bizs = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                View v = LayoutInflater.from(root.getContext())
                        .inflate(R.layout.layout_user_biz_count, null);
                ll_bizs.addView(v);
                bizs.add(v);
            }
        }

        int size = count > bizs.size() ? count : bizs.size();
        for (int i = 0; i < size; i++) {
            if (i < count && i < bizs.size()) {
                View v = bizs.get(i);
                v.setTag(true);
                v.setVisibility(i > 1 ? View.GONE : View.VISIBLE);
                showBizCount(v, datas, i);
            } else if (i >= count && i < bizs.size()) {
                View v = bizs.get(i);
                v.setTag(false);
                v.setVisibility(View.GONE);
            } else if (i < count && i >= bizs.size()) {
                View v = LayoutInflater.from(root.getContext())
                        .inflate(R.layout.layout_user_biz_count, null);
                ll_bizs.addView(v);
                bizs.add(v);
                v.setTag(true);
                v.setVisibility(i > 1 ? View.GONE : View.VISIBLE);
                showBizCount(v, datas, i);
            }
        }
    }

    private void showBizCount(View v, List<UserCountModel> datas, int index) {
        for (int i = index * 3; i < index * 3 + 3; i++) {
            ViewHolder holder;
            // The "biz" prefix keeps these holders apart from the unit holders in the shared map.
            String key = "biz" + index + i;
            if ((holder = holders.get(key)) == null) {
                holder = new ViewHolder();
                holder.root = v.findViewById(
                        FiccUtil.getIdByName("layout_biz_user" + (i % 3 + 1)));
                holder.tv_title = (TextView) holder.root.findViewById(R.id.tv_title);
                holder.tv_user_count = (TextView) holder.root.findViewById(R.id.tv_user_count);
                // The count text is forced visible once, when the holder is first built.
                holder.tv_user_count.setVisibility(View.VISIBLE);
                holder.iv_icon = (WebImageView) holder.root.findViewById(R.id.iv_icon);
                holders.put(key, holder);
            }

            if (i < datas.size()) {
                final UserCountModel model = datas.get(i);
                holder.root.setVisibility(View.VISIBLE);
                holder.tv_title.setText(model.name);
                holder.tv_user_count.setText(model.num + "人");
                holder.iv_icon.setImageUrl(model.icon);
                holder.root.setTag(model);
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Type 0 identifies the icon grid to whoever handles the posted Intent.
                        FiccApp.getBus().post(new Intent("action_users_frag_sift")
                                .putExtra("type",
                                        0)
                                .putExtra("id", model.id));
                    }
                });
            } else {
                holder.root.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Logs an analytics event, then toggles the grid that belongs to the tapped arrow.
        switch (v.getId()) {
            case R.id.iv_unit_down:
                MobclickAgent.onEvent(v.getContext(), "tap_people_business_showall");
                handleMore(iv_unit, units);
                break;
            case R.id.iv_biz_down:
                MobclickAgent.onEvent(v.getContext(), "tap_people_framework_showall");
                handleMore(iv_biz, bizs);
                break;
        }
    }

    private void handleMore(ImageView iv, List<View> views) {
        // Reads the collapsed flag, flips it and swaps the arrow image. When expanding, rows from
        // index 2 whose tag is true are shown; when collapsing, they are all hidden. The first two
        // rows are never touched here.
        boolean hasMore = (boolean) iv.getTag();
        iv.setTag(!hasMore);
        iv.setImageResource(hasMore ? R.drawable.ic_arrow_up : R.drawable.ic_arrow_down);
        for (int i = 2; i < views.size(); i++) {
            View view = views.get(i);
            boolean tag = (boolean) view.getTag();
            view.setVisibility(tag && hasMore ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Shared by both grids: unit cells use tv_title and tv_count, while icon cells use tv_title,
     * tv_user_count and iv_icon.
     */
    static class ViewHolder {
        View root;
        TextView tv_title;
        TextView tv_user_count;
        WebImageView iv_icon;
        TextView tv_count;
    }
}
