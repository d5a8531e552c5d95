/*
 * Drives a comment input bar inside a parent view: the bar, a cover overlay, the edit text, a send
 * button and a reply-to label. setModel must run before showComment or a send, because both read
 * the model it builds. Sending checks the text, fills in the content, hands the model to
 * CommentSender with the constructor's callback and hides the bar; touching the cover only hides
 * it. In both cases, if a post action was set, an Intent with that action is posted on the app
 * bus.
 */
package com.allaren.ficc.biz;

import android.content.Intent;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.allaren.ficc.FiccApp;
import com.allaren.ficc.R;
import com.allaren.ficc.manager.UserManager;
import com.allaren.ficc.model.CommentModel;
import com.allaren.ficc.model.FeedModel;
import com.allaren.ficc.util.FiccAlert;
import com.allaren.ficc.view.ClearEditText;

public class CommentHolder {

	private InputMethodManager imm;
	private CommentSender commentSender;
	private CommentCallBack mCallBack;
	private CommentModel model;
	private String postAction;
	private View cover;

	public RelativeLayout rl_comment;
	public ClearEditText et_comment;
	public TextView tv_send;
	public TextView tv_to;

	public CommentHolder(View parent, InputMethodManager imm, CommentCallBack cb) {
		this.imm = imm;
		mCallBack = cb;
		commentSender = new CommentSender();
		
		rl_comment = (RelativeLayout) parent.findViewById(R.id.rl_comment);
		cover = parent.findViewById(R.id.cover);
		et_comment = (ClearEditText) parent.findViewById(R.id.et_comment);
		tv_send = (TextView) parent.findViewById(R.id.tv_send);
		tv_to = (TextView) parent.findViewById(R.id.tv_to);

		tv_send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Blank text is rejected after trimming. The length check uses the untrimmed text,
				// so 138 characters plus 3 trailing spaces (141) is rejected, even though the
				// trimmed content stored below would fit.
				if (TextUtils.isEmpty(et_comment.getText().toString().trim())) {
					FiccAlert.showToast(v.getContext(), "评论不能为空");
					return;
				} else if (et_comment.getText().toString().length() > 140) {
					FiccAlert.showToast(v.getContext(), "评论不能超过140字");
					return;
				} else {
					model.content = et_comment.getText().toString().trim();
					commentSender.sendComment(model, mCallBack);
					// The bar closes before the server answers; the result arrives later through
					// mCallBack.
					hideComment();
					// As on the cover: the host shows its bottom bar again.
					if(!TextUtils.isEmpty(postAction)){
						FiccApp.getBus().post(new Intent(postAction));
					}
				}
			}
		});
		
		// Only ACTION_UP and ACTION_CANCEL hide the bar. Returning true consumes every touch, so
		// views under the cover get none while it is shown.
		cover.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					hideComment();
					if(!TextUtils.isEmpty(postAction)){
						FiccApp.getBus().post(new Intent(postAction));
					}
					break;
				}
				return true;
			}
		});
		
	}
	
	public void setPostAction(String action){
		postAction = action;
	}
	
	/**
	 * 
	 * @param model CommentModel or FeedModel
	 */
	public void setModel(Object model){
		// A FeedModel starts a new comment on that feed with no reply target. A CommentModel
		// starts a reply: its author (f_uid, f_name) becomes the target (t_uid, t_name) on the
		// same feed and type.
		if(model instanceof FeedModel){
			this.model = getComment((FeedModel) model);
		}else if(model instanceof CommentModel){
			CommentModel comment = (CommentModel) model;
			this.model = new CommentModel();
			this.model.t_uid = comment.f_uid;
			this.model.t_name = comment.f_name;
			this.model.feed_id = comment.feed_id;
			this.model.type = comment.type;
		}
		// The timestamp and the sender fields are taken from the current user at setModel time,
		// and this same object is later posted and returned to the callback.
		this.model.comment_time = System.currentTimeMillis();
		this.model.f_img = UserManager.getUserInfo().headimg;
		this.model.f_uid = UserManager.getUserInfo().id;
		this.model.f_name = UserManager.getUserInfo().name;
		this.model.f_company = UserManager.getUserInfo().company_short;
	}
	
	private CommentModel getComment(FeedModel model){
		CommentModel comment = new CommentModel();
		comment.feed_id = model.feed_id;
		comment.type = model.type;
		return comment;
	}

	public void showComment() {
		rl_comment.setVisibility(View.VISIBLE);

		et_comment.requestFocus();
		// Clearing the text on every open stops a previous draft from carrying over.
		et_comment.setText("");

		// t_name is set only by the reply branch of setModel, so the "reply to" label shows for
		// replies and stays hidden for comments on a feed.
		if (TextUtils.isEmpty(model.t_name)) {
			tv_to.setVisibility(View.GONE);
		} else {
			tv_to.setVisibility(View.VISIBLE);
			tv_to.setText("回复" + model.t_name + ":");
		}

		imm.showSoftInput(et_comment, InputMethodManager.SHOW_FORCED);
	}

	public void hideComment() {
		rl_comment.setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(et_comment.getWindowToken(), 0);
	}
}
