/*
 * Binds each chat user to a recycled list row showing avatar, name, department, company and a
 * follow button. getView inflates the row only when no recycled view is given and caches its child
 * views in a ViewHolder tag. The button's state comes from the model's two status flags. Taps are
 * reported through the ActionCallBack handed to the constructor.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.ChatUserModel;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class ChatUserAdapter extends BaseAdapter<ChatUserModel> {

    /**
     * Passed on to every follow button so taps reach the screen that owns this adapter.
     */
    private ActionCallBack cb;

    public ChatUserAdapter(Context context, ActionCallBack cb) {
        super(context);
        this.cb = cb;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no row can be reused, so the layout is inflated and its
        // children are looked up once; reused rows get them back from the tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_view, parent, false);
            holder = new ViewHolder();
            holder.iv_avatar = (WebImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.tv_department = (TextView) convertView.findViewById(R.id.tv_department);
            holder.ab_follow = (ActionButton) convertView.findViewById(R.id.ab_follow);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ChatUserModel model = getItem(position);

        holder.tv_name.setText(model.name);
        holder.iv_avatar.setCycleImageUrl(model.headimg);

        // Defaults to FOLLOW. Both flags at 1 give FOLLOW_BOTH, and status1=1 with status2=0 gives
        // FOLLOWED; any other pair, such as 0 and 1, stays FOLLOW.
        ActionButtonController.State state = ActionButtonController.State.FOLLOW;
        if (model.status1 == 1 && model.status2 == 1)
            state = ActionButtonController.State.FOLLOW_BOTH;
        else if (model.status1 == 1 && model.status2 == 0)
            state = ActionButtonController.State.FOLLOWED;

        // The row for the logged-in user hides its follow button. Visibility is set in both
        // branches because a recycled row may still carry the other setting.
        if (model.uid.equals(UserManager.getUserInfo().id)) {
            holder.ab_follow.setVisibility(View.GONE);
        } else {
            holder.ab_follow.setVisibility(View.VISIBLE);
            holder.ab_follow.setState(model.uid, state, cb);
        }
        // The event name is set even when the button is hidden.
        holder.ab_follow.setEvent("tap_chatuserlist_follow");
        holder.tv_department.setText(model.department_full);
        holder.tv_unit.setText(model.company_full);
        return convertView;
    }

    static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_name;
        TextView tv_time;
        TextView tv_title;
        TextView tv_unit;
        TextView tv_department;
        ActionButton ab_follow;
    }

}
