/*
 * Response to a call request: result carries a phone number, a times count and two string status
 * flags, and tel is absent from the sample.
 */
package com.allaren.ficc.model.resp;

public class CallResp extends BaseResp {

    /**
     * result : {"times":1,"is_friends":"0","is_called":"2"}
     */

    public CallModel result;

    public static class CallModel {
        /**
         * times : 1
         * is_friends : 0
         * is_called : 2
         */

        public String tel;
        public int times;
        public String is_friends;//是否是朋友
        public String is_called;//是否取得号码0可申请，2申请中，1申请通过
    }
}
