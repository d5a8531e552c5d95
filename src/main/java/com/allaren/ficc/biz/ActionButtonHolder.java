package com.allaren.ficc.biz;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.allaren.ficc.R;

/**
 * Views of one ActionButton (layout_action_button): the clickable container, its title and icon.
 */
public class ActionButtonHolder {

	public View container;
	public TextView tv_title;
	public ImageView iv_icon;

	public ActionButtonHolder(View container) {
		this.container = container;
		tv_title = (TextView) container.findViewById(R.id.tv_title);
		iv_icon = (ImageView) container.findViewById(R.id.iv_icon);
	}
}
