/*
 * Maps a group contact to the ORMLite table tb_group_contact, with one column per annotated field.
 */
package com.allaren.ficc.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_group_contact")
public class GroupContact{
	
	/**
	 * Primary key, so each hxid identifies at most one row of the table.
	 */
	@DatabaseField(columnName = "hxid",id = true)
	public String hxid;
	
	@DatabaseField(columnName = "uid")
	public String uid;

	@DatabaseField(columnName = "name")
	public String name;

	@DatabaseField(columnName = "unit")
	public String unit;

	@DatabaseField(columnName = "department")
	public String department;

	@DatabaseField(columnName = "head")
	public String head;
}
