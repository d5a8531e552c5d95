/*
 * Renders system notices held as chat-SDK EMMessage items, one row per message. Each row reads the
 * type, content, title and icon attributes from its message and then picks the title colour and
 * the avatar from the type. Delete clicks from the swipe layout are forwarded to an optional
 * listener along with the row position.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMMessage;
import com.easemob.exceptions.EaseMobException;
import com.allaren.ficc.R;
import com.allaren.ficc.easemob.adapter.ChatAllHistoryAdapter;
import com.allaren.ficc.view.FiccSwipeDeleteLayout;
import com.allaren.ficc.view.WebImageView;

public class AdminMsgAdapter extends BaseAdapter<EMMessage> {
    /**
     * Optional; while it is null, swipe-delete clicks do nothing.
     */
    private ChatAllHistoryAdapter.TsSwipeDeleteClickListener listener;

    public AdminMsgAdapter(Context context) {
        super(context);
    }

    public void setListener(ChatAllHistoryAdapter.TsSwipeDeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled: a new view is inflated only when none is offered, and its holder is
        // kept in the tag for later reuse.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_sys_msg, parent, false);
            holder = new ViewHolder();
            holder.iv_avatar = (WebImageView) convertView.findViewById(R.id.iv_avatar);
            holder.tv_title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            holder.iv_right = (ImageView) convertView.findViewById(R.id.iv_right);
            holder.ts_layout = (FiccSwipeDeleteLayout) convertView.findViewById(R.id.ts_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final EMMessage model = getItem(position);
        // The four reads share one try, so a missing attribute also leaves every later one at
        // these defaults. A missing "type" leaves all four empty; the optional "icon" is read
        // last, so a notice without it still shows its title.
        int type = 0;
        String attr = "";
        String icon = "";
        String title = "";
        try {
            type = model.getIntAttribute("type");
            attr = model.getStringAttribute("content");
            title = model.getStringAttribute("title");
            icon = model.getStringAttribute("icon");
        } catch (EaseMobException e) {
        }
        // Set again on every bind because a recycled row still holds the listener from its
        // previous position.
        holder.ts_layout.setOnItemClickListener(new FiccSwipeDeleteLayout.OnItemClickListener() {
            @Override
            public void onItemClick(int type) {
                if (listener != null) {
                    listener.onDeleteClick(type, position);
                }
            }
        });
        holder.tv_title.setText(title);
        // Only type 6 gets a red title; every other type, including the default 0, uses the
        // regular text colour.
        if (type == 6) {
            holder.tv_title.setTextColor(mContext.getResources().getColor(R.color.text_red));
        } else {
            holder.tv_title.setTextColor(mContext.getResources().getColor(R.color.text_333333));
        }
        holder.tv_desc.setText(attr);
        // Types 6 and 10 show the failed icon, 7 the published icon, 8 the message's icon URL or
        // the launcher icon when it is empty, and 5 and 9 the verified icon; other types set no
        // avatar here.
        switch (type) {
            case 6:
            case 10:
                holder.iv_avatar.setImageResource(R.drawable.ic_verify_failed);
                break;
            case 7:
                holder.iv_avatar.setImageResource(R.drawable.ic_pub_success);
                break;
            case 8:
                if (TextUtils.isEmpty(icon)) {
                    holder.iv_avatar.setImageResource(R.drawable.ic_launcher);
                } else {
                    holder.iv_avatar.setImageUrl(icon);
                }
                break;
            case 5:
            case 9:
                holder.iv_avatar.setImageResource(R.drawable.ic_verify_success);
                break;
        }
        return convertView;
    }

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups.
     */
    static class ViewHolder {
        WebImageView iv_avatar;
        TextView tv_title;
        TextView tv_desc;
        ImageView iv_right;
        FiccSwipeDeleteLayout ts_layout;
    }
}
