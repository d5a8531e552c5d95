/*
 * ORMLite row keyed by sid that stores a name with nums and op_nums counts.
 */
package com.allaren.ficc.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tb_category_num")
public class CategoryNumModel implements Serializable {

    @DatabaseField(columnName = "sid", id = true)
    public String sid;
    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "nums")
    public int nums;
    @DatabaseField(columnName = "op_nums")
    public int op_nums;

    /**
     * old and show carry no column annotation, so they are never written to tb_category_num.
     */
    public int old;
    public int show;
}
