/*
 * ORMLite table row describing an activity bound to a chat group, keyed by hx_groupid. Only the
 * annotated fields are stored; the rest exist in memory only.
 */
package com.allaren.ficc.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "tb_active")
public class ActiveModel implements Serializable{

    @DatabaseField(columnName = "id")
    public String id;
    @DatabaseField(columnName = "name")
    public String name;
    @DatabaseField(columnName = "icon")
    public String icon;
    @DatabaseField(columnName = "guest_name")
    public String guest_name;
    @DatabaseField(columnName = "guest_id")
    public String guest_id;
    public String enter_id;
    public int is_silence;
    public String read_subjoin;
    public String url_h5;
    public String url_app;
    public String theme;
    public String start_at;
    public String limit_at;
    public String itime;
    public String utime;
    public int status;
    public int limit_num;
    @DatabaseField(columnName = "owner_id")
    public String owner_id;
    @DatabaseField(columnName = "owner_name")
    public String owner_name;
    @DatabaseField(columnName = "hx_groupname")
    public String hx_groupname;
    /**
     * Primary key. GroupContactManager also uses it as the map key, so a second record with the
     * same group id replaces the first in that cache.
     */
    @DatabaseField(columnName = "hx_groupid", id = true)
    public String hx_groupid;
    @DatabaseField(columnName = "noti")
    public boolean noti;
    public boolean isSign;

    /**
     * ORMLite builds rows through this no-argument constructor.
     */
    public ActiveModel(){}
}
