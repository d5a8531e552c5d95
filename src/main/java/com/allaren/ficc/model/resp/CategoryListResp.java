/*
 * Response carrying a plain list of CategoryModel items beside the BaseResp status.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.CategoryModel;

import java.util.List;

public class CategoryListResp extends BaseResp {

    /**
     * result : [{},{},{}]
     */

    public List<CategoryModel> result;
}
