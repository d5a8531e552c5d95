/*
 * Response whose result holds two integers, id and updated, beside the inherited code and msg.
 */
package com.allaren.ficc.model.resp;

public class ActiveSignResp extends BaseResp {

    /**
     * result : {"id":1,"updated":1}
     */

    public Rst result;

    public static class Rst {
        /**
         * id : 1
         * updated : 1
         */

        public int id;
        public int updated;
    }
}
