/*
 * Lists card-exchange records, each with avatar, name, company and title, plus one or two
 * ActionButtons whose state comes from the record's rstatus. Whether the record's uid is the
 * logged-in user decides which side's id a button acts on and which states it shows. Button
 * actions report through the callBack inherited from CallBackAdapter.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CardStatusModel;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;

public class CardStatusAdapter extends CallBackAdapter<CardStatusModel> {
    public CardStatusAdapter(Context context, ActionCallBack cb) {
        super(context, cb);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_card_status, parent, false);
            holder = new ViewHolder();
            holder.iv_avatar = (WebImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.ab_left = (ActionButton) convertView.findViewById(R.id.ab_left);
            holder.ab_right = (ActionButton) convertView.findViewById(R.id.ab_right);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        CardStatusModel model = getItem(position);
        if (TextUtils.isEmpty(model.headimg)) {
            holder.iv_avatar.setImageResource(R.drawable.avatar_small);
        } else {
            holder.iv_avatar.setCycleImageUrl(model.headimg);
        }
        holder.tv_name.setText(model.name);
        holder.tv_unit.setText(model.company_short);
        holder.tv_title.setText(model.title);
        // rstatus 0 gives AGREE and REFUSE on quid when uid is the current user, or else a single
        // REQUESTED on uid. rstatus 1 gives SWITCHED on quid. rstatus 2 gives REFUSED on quid for
        // the current user, or else REQUESTED on uid. Other values change neither button.
        switch (model.rstatus){
            case 0:
                // Needs a logged-in user, since getUserInfo() is dereferenced, and a non-null
                // model.uid.
                if (model.uid.equals(UserManager.getUserInfo().id)) {
                    // The left button is made visible again here because a recycled row may have
                    // hidden it.
                    holder.ab_left.setVisibility(View.VISIBLE);
                    holder.ab_left.setState(model.quid, ActionButtonController.State.AGREE, callBack);
                    holder.ab_right.setState(model.quid, ActionButtonController.State.REFUSE, callBack);
                    holder.ab_left.setEvent("tap_cardactive_exchangecard");
                    holder.ab_right.setEvent("tap_cardactive_ignore");
                } else {
                    holder.ab_left.setVisibility(View.GONE);
                    holder.ab_right.setState(model.uid, ActionButtonController.State.REQUESTED, callBack);
                } 
                break;
            case 1:
                holder.ab_left.setVisibility(View.GONE);
                holder.ab_right.setState(model.quid, ActionButtonController.State.SWITCHED, callBack);
                break;
            case 2:
                holder.ab_left.setVisibility(View.GONE);
                if (model.uid.equals(UserManager.getUserInfo().id)) {
                    holder.ab_right.setState(model.quid, ActionButtonController.State.REFUSED, callBack);
                } else {
                    holder.ab_right.setState(model.uid, ActionButtonController.State.REQUESTED, callBack);
                }
                break;
        }
        return convertView;
    }

    /**
     * Caches the row's child views for recycled rows.
     */
    static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_name;
        TextView tv_title;
        TextView tv_unit;
        ActionButton ab_left;
        ActionButton ab_right;
    }
}
