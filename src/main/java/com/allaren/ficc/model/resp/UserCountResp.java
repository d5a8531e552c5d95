/*
 * Response whose Rst holds two UserCountModel lists, favorNum and categoryNum, along with the
 * inherited paging counts.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.UserCountModel;

import java.util.List;

public class UserCountResp extends BaseResp {

    public Rst result;

    public static class Rst extends BaseListResp {
        public List<UserCountModel> favorNum;
        public List<UserCountModel> categoryNum;
    }
}
