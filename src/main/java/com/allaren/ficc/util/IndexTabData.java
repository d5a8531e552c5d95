/*
 * Binds one tab item view: it attaches the click listener and keeps the tab's text and image
 * children so that selecting the tab switches the selected state on both, which drives state-based
 * drawables and colours.
 */
package com.allaren.ficc.util;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class IndexTabData {


	public  int index;

	public  String tag;

	private boolean isSelected;

    private TextView textView;

    private ImageView imageView;


    /**
     * Either child lookup may return null when the id is not in the item. setSelected skips a
     * missing child.
     */
    public IndexTabData(int index, String tag, View item ,int tabTextId,int ivId, View.OnClickListener clk) {

		this.tag = tag;

		this.index = index;

        item.setOnClickListener(clk);

        textView = ((TextView)item.findViewById(tabTextId));

        imageView = ((ImageView)item.findViewById(ivId));

	}

	public void setSelected(boolean s){
		this.isSelected = s;
        if(textView != null) textView.setSelected(isSelected);
        if(imageView!= null) imageView.setSelected(isSelected);
	}

	public boolean isSelected() {
		return isSelected;
	}
}
