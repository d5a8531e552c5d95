/*
 * Shows a list of business cards: name, title, short company and department names, and an avatar.
 * Tapping the avatar opens that user's detail screen, the message icon opens a chat with them, and
 * the call icon starts a call action that reports back through the callBack given at construction.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.CallDL;
import com.allaren.ficc.easemob.ChatActivity;
import com.allaren.ficc.model.CardListModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.view.WebImageView;

public class CardAdapter extends BaseAdapter<CardListModel> {
    /**
     * Receives the result of the call action started from a row.
     */
    private ActionCallBack callBack;

    public CardAdapter(Context context, ActionCallBack callBack) {
        super(context);
        this.callBack = callBack;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_card, parent, false);
            holder = new ViewHolder();
            holder.iv_avatar = (WebImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_unit = (TextView) convertView.findViewById(R.id.tv_unit);
            holder.tv_department = (TextView) convertView.findViewById(R.id.tv_department);
            holder.iv_msg = (ImageView) convertView.findViewById(R.id.iv_msg);
            holder.iv_call = (ImageView) convertView.findViewById(R.id.iv_call);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final CardListModel model = getItem(position);
        holder.tv_name.setText(model.name);
        holder.tv_title.setText(model.title);
        holder.tv_unit.setText(model.company_short);
        holder.tv_department.setText(model.department_short);
        // An empty headimg shows the small placeholder; otherwise the URL is loaded as a round
        // image.
        if (TextUtils.isEmpty(model.headimg)) {
            holder.iv_avatar.setImageResource(R.drawable.avatar_small);
        } else {
            holder.iv_avatar.setCycleImageUrl(model.headimg);
        }
        // Listeners are set on every bind so that a recycled row acts on the current model and not
        // on the one it showed before.
        holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiccToAct.toActById(v.getContext(), UserDetailAct.class, model.uid);
            }
        });
        holder.iv_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FiccToAct.toActSingleTask(mContext, new Intent(mContext, ChatActivity.class).putExtra("id", model.uid));
            }
        });
        holder.iv_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call action reports its outcome through the callBack given to the
                // constructor.
                new CallDL(model.uid).doAction(6, callBack);
            }
        });
        return convertView;
    }

    /**
     * Caches the row's child views so a recycled row skips the lookups.
     */
    static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_name;
        TextView tv_title;
        TextView tv_unit;
        TextView tv_department;
        ImageView iv_msg;
        ImageView iv_call;
    }
}
