package com.allaren.ficc.biz;

/**
 * Base of the actions on people (follow, call, collect, exchange cards). The ids it was built with
 * are the targets of every action.
 */
public abstract class PersonActionDL {

	protected String[] targetId;

	public PersonActionDL(String... id) {
		targetId = id;
	}

	/**
	 * @param type 动作的ID
	 * @param cb   结果回调
	 */
	public abstract void doAction(int type, ActionCallBack cb);
}
