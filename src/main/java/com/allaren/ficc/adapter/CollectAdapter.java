/*
 * Binds saved requirement entries to recycled list rows. Each row shows the poster's avatar, name,
 * company, content, category name, optional property tags, post time, view count, and either a
 * closed label or call, message and collect buttons. Row views are inflated once and then reused
 * through a ViewHolder tag. Every visibility, listener and image is set again on each bind, so a
 * reused row shows nothing left over from its earlier item. Tag and category taps go to the tag
 * listener, and button actions go to the ActionCallBack, both taken from the constructor.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.SingleLineAttrsLayout;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class CollectAdapter extends BaseAdapter<RequireListModel> {

    /**
     * May be null. The category click handler checks for null, while the tag layout receives it as
     * is.
     */
    private SingleLineAttrsLayout.OnTagClickListener mListener;
    /**
     * Shared by the call, message and collect buttons of every row.
     */
    private ActionCallBack callBack;

    public CollectAdapter(Context context, SingleLineAttrsLayout.OnTagClickListener listener, ActionCallBack callBack) {
        super(context);
        this.mListener = listener;
        this.callBack = callBack;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Inflation and the findViewById lookups run only for new rows; reused rows get their
        // holder back from the view tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_collect, parent, false);
            holder = new ViewHolder();
            holder.iv_avatar = (WebImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_cname = (TextView) convertView.findViewById(R.id.tv_cname);
            holder.tv_verify = (TextView) convertView.findViewById(R.id.tv_verify);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_close = (TextView) convertView.findViewById(R.id.tv_close);
            holder.tv_view_count = (TextView) convertView.findViewById(R.id.tv_view_count);
            holder.al_tags = (SingleLineAttrsLayout) convertView.findViewById(R.id.al_tags);
            holder.ll_edit = (LinearLayout) convertView.findViewById(R.id.ll_edit);
            holder.ab_call = (ActionButton) convertView.findViewById(R.id.ab_call);
            holder.ab_msg = (ActionButton) convertView.findViewById(R.id.ab_msg);
            holder.ab_collect = (ActionButton) convertView.findViewById(R.id.ab_collect);
            holder.ll_tags = (LinearLayout) convertView.findViewById(R.id.ll_tags);
            holder.ll_actions = (LinearLayout) convertView.findViewById(R.id.ll_actions);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Final because the click listeners below capture it. Each listener therefore acts on the
        // item bound most recently, not on whatever row the view held before.
        final RequireListModel model = getItem(position);

        holder.tv_name.setText(model.name);
        holder.tv_unit.setText(model.company_full);
        holder.tv_desc.setText(model.content);

        holder.tv_cname.setText(model.cname);
        // A null or empty property list hides the whole tag strip. The tag listener is set only
        // when tags are shown.
        if (model.propertyData == null || model.propertyData.size() == 0) {
            holder.ll_tags.setVisibility(View.GONE);
        } else {
            holder.ll_tags.setVisibility(View.VISIBLE);
            holder.al_tags.setOnTagClickListener(mListener);
            holder.al_tags.setData(model.propertyData, false);
        }
        // itime must be a numeric string of milliseconds or seconds as TimeUtil expects; a
        // non-numeric value makes Long.parseLong throw NumberFormatException and the bind fails.
        holder.tv_time.setText(TimeUtil.getTimeCommentFormat(Long.parseLong(model.itime)));

        // The category name reports the model's cid, not its cname, to the same listener the tags
        // use. The tap is ignored when no listener was given.
        holder.tv_cname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) mListener.onTagClick(model.cid);
            }
        });

        // The view count is shown inside a fixed Chinese label, so browse is placed between its
        // two parts.
        holder.tv_view_count.setText("浏览" + model.browse + "次");
        // Status 3 shows the closed label and hides all three action buttons. Any other status
        // shows the buttons and hides the label.
        if (model.status == 3) {
            holder.ll_actions.setVisibility(View.GONE);
            holder.tv_close.setVisibility(View.VISIBLE);
        } else {
            holder.ll_actions.setVisibility(View.VISIBLE);
            holder.tv_close.setVisibility(View.GONE);

            holder.ab_call.setState(ActionButtonController.State.CALL, callBack, model.uid, model.id);
            holder.ab_msg.setState(model, ActionButtonController.State.MSG, callBack);
            // Only the exact string "collect" selects COLLECT. Any other value, null included,
            // selects COLLECTED.
            holder.ab_collect.setState(model.id, "collect".equals(model.is_collect) ? ActionButtonController.State.COLLECT : ActionButtonController.State.COLLECTED, callBack);
        }

        // With no avatar URL the bundled small avatar is set explicitly, so a reused row does not
        // keep the previous poster's picture.
        if (TextUtils.isEmpty(model.headimg))
            holder.iv_avatar.setImageResource(R.drawable.avatar_small);
        else
            holder.iv_avatar.setCycleImageUrl(model.headimg);

        // Tapping the avatar opens the user detail screen for the poster's uid.
        holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiccToAct.toActById(v.getContext(), UserDetailAct.class, model.uid);
            }
        });
        return convertView;
    }

    /**
     * Holds the row's child views so they are looked up only once per inflated row.
     */
    static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_cname;
        TextView tv_name;
        TextView tv_verify;
        TextView tv_unit;
        TextView tv_desc;
        SingleLineAttrsLayout al_tags;
        TextView tv_time;
        TextView tv_close;
        TextView tv_view_count;
        LinearLayout ll_edit;
        LinearLayout ll_actions;
        ActionButton ab_call;
        ActionButton ab_msg;
        ActionButton ab_collect;
        LinearLayout ll_tags;
    }

}
