package com.allaren.ficc.biz;

import android.view.View;

import com.allaren.ficc.model.FeedModel;

public interface DetailShowCommentListener {

	/**
	 * 点击头像后显示评论框的监听
	 * @param action_view 哪个view显示效果，一般是一条信息的根view，比较方便计算
	 * @param model 哪条信息
	 * @param position 哪个头像点击
	 */
	public void show(View action_view, FeedModel model, int position);
}
