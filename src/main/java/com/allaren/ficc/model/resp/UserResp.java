/*
 * Response whose result is a single UserModel rather than a list.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.UserModel;

public class UserResp extends BaseResp {

    public UserModel result;
}
