/*
 * Binds requirement list rows and shortens their text, highlighting a search keyword when one is
 * set. Each row takes one of three layouts. The signed-in user's own item shows edit and close,
 * another user's closed item shows only the closed label, and another user's open item shows call,
 * message and collect buttons wired to the ActionCallBack. When a non-empty event prefix is set
 * through IEventListener, it names the analytics events sent for the avatar and those buttons.
 */
package com.allaren.ficc.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allaren.ficc.R;
import com.allaren.ficc.act.PubRequirementAct;
import com.allaren.ficc.act.RequirementAct;
import com.allaren.ficc.act.UserDetailAct;
import com.allaren.ficc.biz.ActionCallBack;
import com.allaren.ficc.biz.IEventListener;
import com.allaren.ficc.biz.OnCollectListener;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.RequireListModel;
import com.allaren.ficc.util.FiccToAct;
import com.allaren.ficc.util.TimeUtil;
import com.allaren.ficc.view.ActionButton;
import com.allaren.ficc.view.SingleLineAttrsLayout;
import com.allaren.ficc.view.WebImageView;
import com.allaren.ficc.viewcontroller.ActionButtonController;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 需求adapter
 */
public class RequirementAdapter extends BaseAdapter<RequireListModel> implements
		IEventListener {
	/**
	 * Given to the tag strip as its tag listener, and given the category id when the category
	 * label is tapped; that second use tolerates null.
	 */
	private OnCollectListener mListener;
	private String mEvent;

	public RequirementAdapter(Context context, OnCollectListener listener,
                              ActionCallBack actionCallBack) {
		super(context);
		mListener = listener;
		callBack = actionCallBack;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are resolved once per inflated row and kept in the tag, so for recycled rows the
		// code below must reset everything the previous item set.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_requirement, parent,
					false);
			holder.ab_call = (ActionButton) convertView
					.findViewById(R.id.ab_call);
			holder.ab_msg = (ActionButton) convertView.findViewById(R.id.ab_msg);
			holder.ab_collect = (ActionButton) convertView
					.findViewById(R.id.ab_collect);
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
			holder.ll_actions = (LinearLayout) convertView.findViewById(R.id.ll_actions);
			holder.ll_container = (LinearLayout) convertView.findViewById(R.id.ll_container);
			holder.ll_tags = (LinearLayout) convertView.findViewById(R.id.ll_tags);
			holder.tv_close = (TextView)convertView.findViewById(R.id.tv_close);
			holder.ll_mine = (LinearLayout)convertView.findViewById(R.id.ll_mine);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final RequireListModel model = getItem(position);
		holder.ll_container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext,RequirementAct.class).putExtra("data", model));
			}
		});
		holder.tv_name.setText(model.name);
		holder.tv_unit.setText(model.company_full);
		holder.tv_desc.setText(getContent(model.content));
		holder.tv_cname.setText(model.cname);
		if(model.propertyData == null || model.propertyData.size() == 0){
			holder.ll_tags.setVisibility(View.GONE);
		}else{
			holder.ll_tags.setVisibility(View.VISIBLE);
			holder.al_tags.setOnTagClickListener(mListener);
			holder.al_tags.setData(model.propertyData, false,keyword,false,true);
		}
		holder.tv_time.setText(TimeUtil.getTimeCommentFormat(Long.parseLong(model.itime)));
		holder.tv_cname.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mListener != null){
					mListener.onTagClick(model.cid);
				}
			}
		});
		holder.iv_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The analytics event is sent only when a prefix is set, while the poster's detail
				// screen opens either way, keyed by uid.
				if(!TextUtils.isEmpty(getEvent()))
				MobclickAgent.onEvent(mContext, getEvent() + "header");
				FiccToAct.toActById(mContext, UserDetailAct.class, model.uid);
			}
		});
		if(TextUtils.isEmpty(model.headimg))
			holder.iv_avatar.setImageResource(R.drawable.avatar_small);
		else
			holder.iv_avatar.setCycleImageUrl(model.headimg);
		// The count is cleared when browse is empty so a recycled row does not keep the previous
		// item's number.
		if(!TextUtils.isEmpty(model.browse)){
			holder.tv_v_count.setText("浏览" + model.browse + "次");
		}else{
			holder.tv_v_count.setText("");
		}
		// uid must be non-null; comparing it with the signed-in user's id picks which of the three
		// layouts follows.
		if(model.uid.equals(UserManager.getUserId())){
			holder.ll_actions.setVisibility(View.GONE);
			holder.ll_mine.setVisibility(View.VISIBLE);
			holder.ll_edit.setEnabled( model.status == 3 ? false : true);
			holder.ll_edit
			.setVisibility(model.status == 3 ? View.GONE : View.VISIBLE);
			if(model.status == 3){
				holder.tv_close.setText("已关闭");
				// a recycled row may still hold the close action of the open item it showed
				holder.tv_close.setOnClickListener(null);
			}else{
				holder.tv_close.setText("关闭");
				holder.tv_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(model.status != 3){
							callBack.onSuccess(null, 14, model.id);
						}
					}
				});
				// Edit gets a listener only in this branch; every other branch hides ll_edit, so
				// its old listener cannot be tapped.
				holder.ll_edit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mContext.startActivity(new Intent(mContext, PubRequirementAct.class).putExtra("id", model.id).putExtra("content",model.content));
					}
				});
			}
		}else if(model.status == 3){
			holder.ll_actions.setVisibility(View.GONE);
			holder.ll_mine.setVisibility(View.VISIBLE);
			holder.ll_edit.setVisibility(View.GONE);
			holder.tv_close.setText("已关闭");
			holder.tv_close.setOnClickListener(null);
		}else{
			holder.ll_mine.setVisibility(View.GONE);
			holder.ll_actions.setVisibility(View.VISIBLE);
			holder.ll_edit.setVisibility(View.GONE);
			holder.ab_call.setState(ActionButtonController.State.CALL, callBack, model.uid,model.id);
			holder.ab_msg.setState(model,ActionButtonController.State.MSG, callBack);
			holder.ab_collect.setState(model.id,
					"0".equals(model.is_collect) ? ActionButtonController.State.COLLECT
							: ActionButtonController.State.COLLECTED, callBack);
			// Button event names are the prefix plus a fixed suffix, e.g. a prefix "list_" gives
			// "list_call", "list_sendmessage" and "list_collect".
			if(!TextUtils.isEmpty(getEvent())){
				holder.ab_call.setEvent(getEvent() + "call");
				holder.ab_msg.setEvent(getEvent() + "sendmessage");
				holder.ab_collect.setEvent(getEvent() + "collect");
			}
		}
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
		LinearLayout ll_edit, ll_actions, ll_container,ll_tags,ll_mine;
		TextView tv_cname;
		/**
		 * 电话按钮
		 */
		ActionButton ab_call;
		/**
		 * 发消息按钮
		 */
		ActionButton ab_msg;

		/**
		 * 收藏按钮
		 */
		ActionButton ab_collect;
		TextView tv_close;
	}

	private ActionCallBack callBack;
	/**
	 * Read by getContent for highlighting and passed to the tag strip; null or empty turns
	 * highlighting off.
	 */
	private String keyword;
	
	/**
	 * The keyword is stored before the list and page go to the base setData, so rows bound from
	 * this list already see it.
	 */
	public void setKeyword(List<RequireListModel> list,int page,String keyword){
		this.keyword = keyword;
		super.setData(list, page);
	}
	
	/**
	 * Keeps the row text to at most 50 visible characters. Without a keyword or without a match,
	 * text under 50 characters is kept and longer text becomes its first 47 plus "...". With a
	 * match, text of up to 50 characters is kept whole with the first occurrence coloured
	 * txt_orange, so a 50-character text is kept whole when it matches but cut when it does not.
	 */
	public SpannableString getContent(String content){
		SpannableString text  = null;
		if(TextUtils.isEmpty(keyword)){
			if(TextUtils.isEmpty(content) || content.length() < 50){
				text = new SpannableString(content);
			}else{
				text = new SpannableString(content.substring(0, 47)+"...");
			}
		}else{
			int index=content.indexOf(keyword);
			if (index == -1) {
				if(TextUtils.isEmpty(content) || content.length() < 50){
					text = new SpannableString(content);
				}else{
					text = new SpannableString(content.substring(0, 47)+"...");
				}
			}else{
				if(content.length() <=50){
					text = new SpannableString(content);
					text.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.txt_orange)), index, index + keyword.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}else{
					// This centres the keyword in the 44-character slice shown after a leading
					// "...". Example: for a 100-character text with a 3-character keyword at index
					// 60, start = 60 - 41/2 = 40.
					int start = index - (44 - keyword.length()) / 2;
					// A keyword longer than 44 makes the offset negative, which would push start
					// past the match, so start is clamped to index.
					if(start > index){
						start = index;
					}
					// A match near the start gives a negative start, clamped to 0. Example: a
					// 4-character keyword at index 10 gives 10 - 20 = -10, so start is 0, the
					// slice is characters 0..47 followed by "...", and the keyword stays at 10.
					if(start < 0){
						start = 0;
					}
					// When start is 0, the slice is 47 characters plus a trailing "...". Otherwise
					// it is up to 44 characters with "..." on both sides, 50 in total. Continuing
					// the example, the slice is 40..84 and the keyword lands at index 3 + 20 = 23.
					String show  = content.substring(start,start == 0? (start + 47) : (start + 44 < content.length()) ? (start + 44) : content.length());
					show = (start == 0 ? "" : "...") + show + "...";
					// A keyword longer than 44 does not fit in the slice, which then starts with it,
					// so the highlight starts right after any leading "...".
					if(keyword.length() > 44){
						index = start == 0 ? 0 : 3;
					}else{
						index = show.indexOf(keyword);
					}
					
					text = new SpannableString(show);
					// The coloured range is capped at 44 characters; for a long keyword it ends by
					// 3 + 44 = 47, inside show.
					text.setSpan(new ForegroundColorSpan(mContext.getResources().getColor(R.color.txt_orange)), index, index + (keyword.length() > 44 ? 44 : keyword.length()), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}
		return text;
	}

	@Override
	public String getEvent() {
		return mEvent;
	}

	@Override
	public void setEvent(String event) {
		mEvent = event;
	}

};
