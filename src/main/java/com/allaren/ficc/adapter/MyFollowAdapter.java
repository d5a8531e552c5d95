/*
 * Shows the people in a follow list with name, avatar and a follow action button, using the shared
 * person action layout. Each item's status decides the button state, and an unset status (-1) is
 * resolved from ifid and saved back into the model. getItem and mInflater come from the
 * BaseAdapter superclass.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.model.FollowListModel;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class MyFollowAdapter extends BaseAdapter<FollowListModel> {
    public ActionCallBack callBack;

    public MyFollowAdapter(Context context, ActionCallBack listener) {
        super(context);
        callBack = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FollowListModel model = getItem(position);
        // The resolved status is stored on the model, so later binds skip this step. Here a
        // missing ifid means 2, whereas FansAdapter maps the same case to 1.
        if (model.status == -1) {
            // 2: followed, 3: following each other
            model.status = TextUtils.isEmpty(model.ifid) ? 2 : 3;
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_person_action, parent, false);
            holder = new ViewHolder();
            holder.iv_avatar = (WebImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.actionbutton = (ActionButton) convertView.findViewById(R.id.actionbutton);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.tv_name.setText(model.name);
        // An empty head image shows the bundled small avatar, so a recycled row never keeps the
        // previous person's picture.
        if (TextUtils.isEmpty(model.headimg))
            holder.iv_avatar.setImageResource(R.drawable.avatar_small);
        else
            holder.iv_avatar.setCycleImageUrl(model.headimg);

        // Statuses 0 and 1 both show the plain follow state, 2 shows followed and 3 shows
        // following each other; any other value leaves the button without a setState call.
        switch (model.status) {
            case 1:
            case 0:
                holder.actionbutton.setState(model.uid, ActionButtonController.State.FOLLOW, callBack);
                break;
            case 2:
                holder.actionbutton.setState(model.uid, ActionButtonController.State.FOLLOWED, callBack);
                break;
            case 3:
                holder.actionbutton.setState(model.uid, ActionButtonController.State.FOLLOW_BOTH, callBack);
                break;
        }


        return convertView;
    }

    static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_name;
        TextView tv_unit;
        ActionButton actionbutton;
    }
}
