/*
 * Response holding one UserSignModel; the sample shows completeNum, totalNum, signNum and a
 * signList of dated sign records.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.UserSignModel;

public class UserSignResp extends BaseResp {

    /**
     * completeNum : 15
     * totalNum : 18
     * signNum : 3
     * signList : [{"id":1,"date":"2017-07-09","num":"","created":"2017-07-09","updated":"2017-07-09 00:00:00"},{},{},{}]
     */

    public UserSignModel result;
}
