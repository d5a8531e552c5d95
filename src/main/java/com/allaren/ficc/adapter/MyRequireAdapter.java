/*
 * Fills each list row for a requirement item with the poster's avatar, name, company, text,
 * category, property tags, posting time, view count and the edit and close controls. Views are
 * looked up once per inflated row and cached in a ViewHolder kept as the row's tag. A tap on the
 * row body opens RequirementAct with the whole model under "data". The category label and the tags
 * report to the OnTagClickListener, edit opens PubRequirementAct with the id and content, and
 * close sends action code 14 with the id to the ActionCallBack. Status 3 marks a closed item: edit
 * is hidden and close ignores taps.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.PubRequirementAct;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.view.SingleLineAttrsLayout;
import com.allaren.ficc.view.WebImageView;

public class MyRequireAdapter extends BaseAdapter<RequireListModel> {
    /**
     * Receives taps on the tag strip and on the category label; the category handler checks it for
     * null before calling it.
     */
    private SingleLineAttrsLayout.OnTagClickListener mListener;
    /**
     * Receives the close request without a null check, so it must be supplied whenever a row with
     * a status other than 3 can be tapped.
     */
    private ActionCallBack actionCallBack;

    public MyRequireAdapter(Context context, SingleLineAttrsLayout.OnTagClickListener listener,
                            ActionCallBack callBack) {
        super(context);
        mListener = listener;
        actionCallBack = callBack;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A new row is inflated and its children resolved once; a recycled row reuses the holder
        // from its tag, so every field below must be reset on each call or it keeps the previous
        // item's value.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_my_require, parent, false);
            holder = new ViewHolder();

            holder.iv_avatar = (WebImageView) convertView
                    .findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_cname = (TextView) convertView.findViewById(R.id.tv_cname);
            holder.tv_verify = (TextView) convertView
                    .findViewById(R.id.tv_verify);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_v_count = (TextView) convertView
                    .findViewById(R.id.tv_v_count);
            holder.al_tags = (SingleLineAttrsLayout) convertView.findViewById(R.id.al_tags);
            holder.ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_edit);
            holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_container);
            holder.ll_tags = (LinearLayout) convertView.findViewById(R.id.ll_tags);
            holder.tv_close = (TextView)convertView.findViewById(R.id.tv_close);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final RequireListModel model = getItem(position);

        // Listeners are attached on every bind so that their closures capture this position's
        // model, not the one the recycled row showed before.
        holder.ll_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext,
                        RequirementAct.class).putExtra("data", model));
            }
        });
        if(TextUtils.isEmpty(model.headimg))
            holder.iv_avatar.setImageResource(R.drawable.avatar_small);
        else
            holder.iv_avatar.setCycleImageUrl(model.headimg);
        holder.tv_name.setText(model.name);
        holder.tv_unit.setText(model.company_full);
        holder.tv_desc.setText(model.content);
        holder.tv_cname.setText(model.cname);
        // The whole tag area is hidden when the item has no properties, whether the list is null
        // or empty.
        if(model.propertyData == null || model.propertyData.size() == 0){
            holder.ll_tags.setVisibility(View.GONE);
        }else{
            holder.ll_tags.setVisibility(View.VISIBLE);
            holder.al_tags.setOnTagClickListener(mListener);
            holder.al_tags.setData(model.propertyData, false);

        }
        // itime must be a string that Long.parseLong accepts; any other value, null included,
        // throws NumberFormatException out of getView.
        holder.tv_time.setText(TimeUtil.getTimeCommentFormat(Long.parseLong(model.itime)));
        holder.tv_cname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null){
                    mListener.onTagClick(model.cid);
                }
            }
        });
        holder.tv_v_count.setText("浏览" + model.browse + "次");
        // Edit stays visible for every status except 3, the same test that chooses the close label
        // below.
        holder.ll_edit
                .setVisibility(model.status != 3 ? View.VISIBLE : View.GONE);
        holder.ll_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mContext.startActivity(new Intent(mContext, PubRequirementAct.class).putExtra("id", model.id).putExtra("content",model.content));
            }
        });
        if(model.status == 3){
            holder.tv_close.setText("已关闭");
        }else{
            holder.tv_close.setText("关闭");
        }
        holder.tv_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status is checked again at tap time, so a closed item's label is shown but
                // does nothing.
                if(model.status != 3){
                    actionCallBack.onSuccess(null, 14, model.id);
                }
            }
        });
        return convertView;
    }

    static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_name;
        TextView tv_verify;
        TextView tv_unit;
        TextView tv_desc, tv_time;
        TextView tv_v_count;
        SingleLineAttrsLayout al_tags;
        LinearLayout ll_edit, ll_container, ll_tags;
        TextView tv_cname;
        TextView tv_close;
    }
};
