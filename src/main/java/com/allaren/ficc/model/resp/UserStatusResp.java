/*
 * Response listing UserStatusModel records, each shown with an id, a numeric status and
 * timestamps.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.UserStatusModel;

import java.util.List;

public class UserStatusResp extends BaseResp {

    /**
     * result : [{"id":1,"status":1,"created":"2017-07-09","updated":"2017-07-09 00:00:00"},{},{},{}]
     */

    public List<UserStatusModel> result;
}
