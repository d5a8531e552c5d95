package com.allaren.ficc.biz;

import com.allaren.ficc.view.SingleLineAttrsLayout;

/**
 * Requirement lists: a tag click (onTagClick, from the tags row) and a finished collect action.
 */
public interface OnCollectListener extends SingleLineAttrsLayout.OnTagClickListener {

	public void onCollectSuccess(int type, String id);
}
