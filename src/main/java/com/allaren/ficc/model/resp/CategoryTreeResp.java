/*
 * Response carrying a list of CategoryModel items plus an int lastIndex that starts at -1.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.CategoryModel;

import java.util.List;

public class CategoryTreeResp extends BaseResp {

    /**
     * result : [{},{},{}]
     */
    public List<CategoryModel> result;
    public int lastIndex = -1;

}
