/*
 * Binds each followed person from the list to a row showing the avatar, name, company, department
 * and title, with a follow action button. The button state comes from the model's status, and an
 * unset status (-1) is worked out once from ifid. Implementing IEventListener lets callers attach
 * an event name that is passed on to the button when it is in the follow state. getItem and
 * mInflater come from the BaseAdapter superclass.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.IEventListener;
import com.allaren.ficc.model.FollowListModel;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class FansAdapter extends BaseAdapter<FollowListModel> implements IEventListener {
    /**
     * Passed to every action button so it can report follow changes.
     */
    public ActionCallBack callBack;
    private String mEvent;

    public FansAdapter(Context context, ActionCallBack listener) {
        super(context);
        callBack = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FollowListModel model = getItem(position);
        // The resolved status is written back into the model, so it is computed only on the first
        // bind of each item.
        if (model.status == -1) {
            // 1: follow, 3: following each other
            model.status = TextUtils.isEmpty(model.ifid) ? 1
                    : 3;
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_person_action, parent, false);
            holder = new ViewHolder();
            holder.iv_avatar = (WebImageView) convertView
                    .findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.tv_department = (TextView) convertView
                    .findViewById(R.id.tv_department);
            holder.tv_title = (TextView) convertView
                    .findViewById(R.id.tv_title);
            holder.actionbutton = (ActionButton) convertView
                    .findViewById(R.id.actionbutton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_name.setText(model.name);

        // An empty head image shows the bundled small avatar, which also clears any image left on
        // a recycled row.
        if (TextUtils.isEmpty(model.headimg))
            holder.iv_avatar.setImageResource(R.drawable.avatar_small);
        else
            holder.iv_avatar.setCycleImageUrl(model.headimg);

        holder.tv_unit.setText(model.company_short);
        holder.tv_title.setText(model.title);
        holder.tv_department.setText(model.department_short);
        // Only statuses 1 and 3 set the button; any other status makes no setState call on this
        // row.
        switch (model.status) {
            case 1:
                holder.actionbutton.setState(model.uid, ActionButtonController.State.FOLLOW,
                        callBack);
                // The event name is set only in the follow state and gets "follow" appended, e.g.
                // an event "x" becomes "xfollow"; with no event set, nothing is passed on.
                if (!TextUtils.isEmpty(getEvent()))
                    holder.actionbutton.setEvent(getEvent() + "follow");
                break;
            case 3:
                holder.actionbutton.setState(model.uid, ActionButtonController.State.FOLLOW_BOTH,
                        callBack);
                break;
        }

        return convertView;
    }

    @Override
    public String getEvent() {
        return mEvent;
    }

    @Override
    public void setEvent(String event) {
        mEvent = event;
    }

    static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_name;
        TextView tv_unit;
        TextView tv_department;
        TextView tv_title;
        ActionButton actionbutton;
    }

}
