/*
 * Subclasses supply one fragment through getContent, which onCreate adds to the base container
 * after setting up only the top bar.
 */
package com.allaren.ficc.act;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public abstract class BaseFragmentAct extends BaseAct {
	protected abstract Fragment getContent();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setFragmentLayout();
		getSupportFragmentManager().beginTransaction().add(getFragmentContainer(), getContent()).commit();
	}
}
