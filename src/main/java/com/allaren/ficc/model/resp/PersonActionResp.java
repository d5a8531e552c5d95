/*
 * Response to a person action. Rst has its own code string, which is separate from the inherited
 * BaseResp code, plus a num string and a sended flag.
 */
package com.allaren.ficc.model.resp;

public class PersonActionResp extends BaseResp {
    /**
     * result : {"code":"2","num":0,"sended":false}
     */

    public Rst result;

    public static class Rst {
        /**
         * code : 2
         * num : 0
         * sended : false
         */

        public String code;
        public String num;
        public boolean sended;
    }
}
