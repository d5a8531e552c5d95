/*
 * Response listing CategoryNumModel entries, each pairing a category key cg with a count num.
 */
package com.allaren.ficc.model.resp;

import com.allaren.ficc.model.CategoryNumModel;

import java.util.List;

public class CategoryNumsResp extends BaseResp {

    /**
     * result : [{"cg":"anquan","num":88},{"cg":"jinrong","num":155},{"cg":"jindi","num":5}]
     */

    public List<CategoryNumModel> result;
}
