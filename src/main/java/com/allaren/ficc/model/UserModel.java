/*
 * Maps the user profile to the ORMLite table tb_user, storing each annotated field in the column
 * of the same name, keyed by id.
 */
package com.allaren.ficc.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_user")
public class UserModel {

    /**
     * Primary key, so saving a user with an id that already exists refers to that same row.
     */
    @DatabaseField(columnName = "id", id = true)
    public String id;

    @DatabaseField(columnName = "name")
    public String name;

    @DatabaseField(columnName = "status")
    public int status;

    @DatabaseField(columnName = "nickname")
    public String nickname;

    @DatabaseField(columnName = "headimg")
    public String headimg;

    @DatabaseField(columnName = "title")
    public String title;

    @DatabaseField(columnName = "company_full")
    public String company_full;

    @DatabaseField(columnName = "company_short")
    public String company_short;

    @DatabaseField(columnName = "department_full")
    public String department_full;

    @DatabaseField(columnName = "account")
    public String account;

    @DatabaseField(columnName = "mobile")
    public String mobile;

    @DatabaseField(columnName = "city")
    public String city;

    @DatabaseField(columnName = "type")
    public int type;

    @DatabaseField(columnName = "info")
    public String info;

    @DatabaseField(columnName = "auth_type")
    public String auth_type;

    /**
     * Has no DatabaseField annotation, so ORMLite neither stores nor loads it; it exists only in
     * memory on the object.
     */
    public String token;

    @DatabaseField(columnName = "huanxin_id")
    public String huanxin_id;

    @DatabaseField(columnName = "huanxin_pwd")
    public String huanxin_pwd;

}
