/*
 * Fills six fixed category slots on the home screen and overlays a count badge on each.
 * displayCats binds up to six models to slots found by name and caches one holder per position.
 * refreshNums supplies a map of counts keyed by category id. Whichever of the two arrives second
 * triggers displayNums, so both call orders end with the badges drawn. Tapping a slot logs an
 * event and opens that category's requirement list; if its badge was showing, the tap also asks
 * CategoryNumLoader to update the id and hides the badge. update hides the badge for a single id.
 */
package com.allaren.ficc.viewcontroller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.RequirementListAct;
import com.allaren.ficc.dataloader.CategoryNumLoader;
import com.allaren.ficc.model.CategoryModel;
import com.allaren.ficc.model.CategoryNumModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.FiccUtil;
import com.allaren.ficc.view.WebImageView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeCategoryController extends MultiRequestController implements IController {

    private LinearLayout ll_hot_cat;
    private RelativeLayout rl_category_more;
    /**
     * Keyed by slot position 0–5; holders are built on the first displayCats call and reused
     * afterwards.
     */
    private HashMap<Integer, ViewHolder> holders;
    private List<CategoryModel> datas;
    private Context mContext;
    private HashMap<String, CategoryNumModel> numModels;
    private CategoryNumLoader.OnNumChangeListener mListener;
    /**
     * The last map passed to refreshNums; null until the first call.
     */
    private HashMap<String, CategoryNumModel> show;

    public HomeCategoryController(View root, Context context,
                                  CategoryNumLoader.OnNumChangeListener onNumChangeListener) {
        mContext = context;
        mListener = onNumChangeListener;
        ll_hot_cat = (LinearLayout) root.findViewById(R.id.ll_hot_cat);
        rl_category_more = (RelativeLayout) root.findViewById(R.id.rl_category_more);
        holders = new HashMap();
    }

    public void displayCats(List<CategoryModel> datas) {
        // Null or empty input hides the whole block; earlier models and slot contents stay as they
        // were.
        if (datas == null || datas.size() == 0) {
            ll_hot_cat.setVisibility(View.GONE);
            return;
        }
        this.datas = datas;
        ll_hot_cat.setVisibility(View.VISIBLE);

        // Always six slots. Entries beyond six are ignored, and slots past datas.size() turn
        // INVISIBLE, which also keeps them out of displayNums and update, since both check for
        // VISIBLE.
        for (int position = 0; position < 6; position++) {
            ViewHolder holder = holders.get(position);
            if (holder == null) {
                holder = new ViewHolder();
                holder.root = ll_hot_cat.findViewById(
                        FiccUtil.getIdByName("layout_home_cat" + (position + 1)));
                holder.iv_icon = (WebImageView) holder.root.findViewById(R.id.iv_icon);
                holder.tv_count = (TextView) holder.root.findViewById(R.id.tv_count);
                holder.tv_title = (TextView) holder.root.findViewById(R.id.tv_title);
                // Set once per holder, so the listener reads the current model from the root's tag
                // instead of capturing one.
                holder.root.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobclickAgent.onEvent(mContext, "tap_home_hotassete");
                        CategoryModel model = (CategoryModel) v.getTag();
                        FiccToAct.toActById(mContext, RequirementListAct.class, model.id);
                        TextView textView = (TextView) v.findViewById(R.id.tv_count);
                        // The tag is non-null only after displayNums has shown a badge in this
                        // slot.
                        if (textView.getTag() != null) {
                            CategoryNumLoader.getInstance()
                                    .update(model.id, mListener);
                            textView.setVisibility(View.GONE);
                        }
                    }
                });
                holders.put(position, holder);
            }

            if (position < datas.size()) {
                fillItem(holder, position);
            } else {
                holder.root.setVisibility(View.INVISIBLE);
            }
        }

        // Applies counts that arrived before the categories did.
        if (show != null) displayNums();
    }

    private void fillItem(ViewHolder holder, int position) {
        holder.root.setVisibility(View.VISIBLE);
        CategoryModel model = datas.get(position);
        holder.tv_title.setText(model.name);
        holder.iv_icon.setImageUrl(model.icon);
        holder.root.setTag(model);
    }

    /**
     * 更新分类数量显示红色点
     */
    public void refreshNums(HashMap<String, CategoryNumModel> show) {
        this.show = show;
        // Before displayCats there are no holders; the map is kept, and displayCats draws it
        // later.
        if (holders.size() > 0) {
            displayNums();
        }
    }

    private void displayNums() {
        for (Map.Entry<Integer, ViewHolder> item : holders.entrySet()) {
            ViewHolder holder = item.getValue();
            // Visible slots were filled by fillItem, so their tag holds a CategoryModel.
            if (holder.root.getVisibility() == View.VISIBLE) {
                CategoryModel model = (CategoryModel) holder.root.getTag();
                CategoryNumModel numModel;
                // A missing id or a count of 0 hides the badge; a count of 150 shows "99+", and 42
                // shows "42".
                if ((numModel = show.get(model.id)) != null && numModel.show > 0) {
                    holder.tv_count.setTag(numModel);
                    holder.tv_count.setVisibility(View.VISIBLE);
                    holder.tv_count.setText(
                            numModel.show > 99 ? "99+" : String.valueOf(numModel.show));
                } else {
                    holder.tv_count.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void refresh() {

    }

    /**
     * Matches visible slots by category id and hides only their badge; the counts map is left
     * unchanged.
     */
    public void update(String id) {
        for (Map.Entry<Integer, ViewHolder> item : holders.entrySet()) {
            ViewHolder holder = item.getValue();
            if (holder.root.getVisibility() == View.VISIBLE) {
                CategoryModel model = (CategoryModel) holder.root.getTag();
                if (model.id.equals(id))
                    holder.tv_count.setVisibility(View.GONE);
            }
        }
    }

    static class ViewHolder {
        View root;
        TextView tv_title;
        WebImageView iv_icon;
        TextView tv_count;
    }
}
