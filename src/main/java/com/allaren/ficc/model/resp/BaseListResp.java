/*
 * Count fields that the paged Rst holders in this package inherit.
 */
package com.allaren.ficc.model.resp;

public class BaseListResp {
    /**
     * recordsTotal : 16
     * recordsFiltered : 4
     */


    public int recordsTotal;
    public int recordsFiltered;

}
