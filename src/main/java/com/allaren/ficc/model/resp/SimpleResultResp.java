/*
 * Response whose result holds a single integer, issign, beside the inherited code and msg.
 */
package com.allaren.ficc.model.resp;

public class SimpleResultResp extends BaseResp {

    /**
     * result : {"issign":1}
     */

    public Rst result;

    public static class Rst {
        /**
         * 是否签到
         */
        public int issign;
    }
}
