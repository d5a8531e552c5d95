/*
 * Response whose Rst nests a PropertyFavModel list beside two string lists, sids and snames, all
 * read from result.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.PropertyFavModel;

import java.util.List;

/**
 * 属性频道
 */
public class PropertyFavResp extends BaseResp {

    /**
     * result : {"result":[],"sids":[],"snames":[]}
     */

    public Rst result;

    public static class Rst {

        public List<PropertyFavModel> result;
        public List<String> sids;
        public List<String> snames;
    }
}
