/*
 * Holds paging state for list screens: request_length starts at 10 and page at 0.
 */
package com.allaren.ficc.act;

import android.os.Bundle;

public class BaseListAct extends BaseAct {
	protected int request_length = 10;
	protected int page;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
