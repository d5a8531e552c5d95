/*
 * Status fields the response classes extend; isSuccess is true only while code equals "0".
 */
package com.allaren.ficc.model.resp;

import java.io.Serializable;

public class BaseResp implements Serializable {
    /**
     * Because code starts as "0", an object whose code is never set counts as success.
     */
    public String code = "0";
    public String msg;

    public boolean isSuccess() {
        return "0".equals(code);
    }
}
