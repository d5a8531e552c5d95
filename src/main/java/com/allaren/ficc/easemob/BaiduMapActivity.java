/*
 * Declares an activity with no members of its own; all its behaviour comes from BaseAct.
 */
package com.allaren.ficc.easemob;

import com.allaren.ficc.act.BaseAct;

public class BaiduMapActivity extends BaseAct {
}
