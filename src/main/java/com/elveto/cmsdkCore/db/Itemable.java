package com.elveto.cmsdkCore.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * This is a row-mapping contract. A prototype instance names its table and columns and builds new
 * instances from cursor rows.
 */
public interface Itemable {
	
	/**
	 * return If there is one id then return it on first 
	 * element of array
	 * If there are more then one ids, then order of returning
	 * values is very important. TYPE1_ID, TYPE2_ID...
	 * */
	public long[] getId();
	
	/**
	 * Return all column names in table.
	 * */
	public String[] getTableColumns();
	
	/**
	 * These names are parallel to getId(): entry i names the column that id i is matched against
	 * in WHERE clauses.
	 */
	public String[] getIdColumnName();
	
	/**
	 * Return all field values that we want insert/update in our db.
	 * */
	public ContentValues getObjectFieldValues();
	
	/**
	 * Makes new Object of Itemable.
	 * And sets all fields of object in db table to
	 * this object
	 * */
	public Itemable getInitializedObject(Cursor cursor);
	
	/**
	 * A name of Table that keeps objects of the same kind.
	 * */
	public String getTableName();
	
	/**
	 * Return the join field name of this table used to join it with the given table.
	 * This function uses in combining two or more objects
	 * */
	public String getJoinKeyName(Itemable slaveObject);

	/**
	 * Return a join type for two tables: join master with slave.
	 * */
	public String getJoinKind(Itemable slaveObject);

	public String getName();
	
	/**
	 * This is the single key used apart from the getId array.
	 */
	public long getPrimaryId();
	
	public String getPrimaryIdColumnName();
	
	public String getUserIdColumnName();

}
