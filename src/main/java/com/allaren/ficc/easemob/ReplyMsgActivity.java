/*
 * Activity class with no members, so all its behavior comes from BaseAct.
 */
package com.allaren.ficc.easemob;

import com.allaren.ficc.act.BaseAct;

public class ReplyMsgActivity extends BaseAct{
}
