/*
 * Maps category keys to display names. On first request it builds a list of "key,name" strings
 * headed by an entry whose key is empty.
 */
package com.allaren.ficc.model.resp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class UserCategoryResp extends BaseResp {

    public LinkedHashMap<String, String> result;
    public List<String> category;

    public List<String> getCategory() {
        // A missing or empty map yields null rather than a list that holds only the leading entry.
        if (result == null || result.size() == 0) {
            return null;
        }

        // The list is built once and cached, so later calls return the same list even if result
        // changes.
        if (category == null) {
            category = new ArrayList<>();
            // For example, result {a=X} yields [",全部", "a,X"], in the map's insertion order.
            category.add(",全部");

            for (Map.Entry<String, String> entry : result.entrySet()) {
                category.add(entry.getKey() + "," + entry.getValue());
            }
        }

        return category;
    }

    public String getName(String key) {
        // Returns "" when the map is missing or empty, but null when a non-empty map lacks the
        // key.
        return (result == null || result.size() == 0) ? "" : result.get(key);
    }
}
