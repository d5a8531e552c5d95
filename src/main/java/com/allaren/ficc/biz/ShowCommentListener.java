package com.allaren.ficc.biz;

import com.allaren.ficc.model.FeedModel;

public interface ShowCommentListener {

	/**
	 * 显示评论框
	 * @param feed   评论的动态
	 * @param bottom 点击的评论按钮在屏幕中的底部位置
	 */
	public void show(FeedModel feed, int bottom);
}
