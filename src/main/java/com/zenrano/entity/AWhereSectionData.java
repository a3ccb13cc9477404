/*
 * Carries one location, section, row and seat record tied to an incident, and maps it to and from
 * the LocationMap table. getContentValue turns the public fields into a row keyed by the same
 * column names that getWhereSectionData reads back, so the two must change together. equals and
 * hashCode compare values over a subset of the fields, so lists loaded at different times can be
 * compared by content.
 */
package com.zenrano.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrano.database2.DatabaseManager;
import com.zenrano.util.TrimmedEqualsBuilder;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class AWhereSectionData implements Serializable {
	public String location_id="";
	public String location_name="";
	public String section_id="";
	public String section_name="";
	public String row="";
	public String seat="";
	/**
	 * Unlike the other strings, incident_no starts as null, so a fresh object puts a null
	 * incident_no into its ContentValues.
	 */
	public String incident_no;
	public String obstacles_present="";
	public int normal_lighting;
	public int facility;
	public int conditions;
	
	public ContentValues getContentValue()
	{
		ContentValues cv = new ContentValues();
		cv.put("location_id", location_id);
		cv.put("location_name", location_name);
		cv.put("section_id", section_id);
		cv.put("section_name", section_name);
		cv.put("row", row);
		cv.put("seat", seat);
		cv.put("incident_no", incident_no);
		cv.put("obstacles_present", obstacles_present);
		cv.put("normal_lighting", normal_lighting);
		cv.put("facility", facility);
		cv.put("conditions", conditions);
		return cv;
	}
	
	/**
	 * Returns every LocationMap row whose incident_no equals the argument, in cursor order, each
	 * as a new object. When nothing matches, the result is an empty list, never null. The database
	 * is opened first, and closeDatabase is called only after the cursor has been closed.
	 */
	public static ArrayList<AWhereSectionData> getWhereSectionData(String incident_no)
	{
		SQLiteDatabase db=DatabaseManager.getInstance().openDatabase();
		ArrayList<AWhereSectionData> obj=new ArrayList<AWhereSectionData>();
		Cursor rsData;

		rsData=db.rawQuery("select * from LocationMap where incident_no=?", new String[]{incident_no});
		if(rsData!=null && rsData.moveToFirst())
		{
			do{
					AWhereSectionData seesData=new AWhereSectionData();
					seesData.location_id=rsData.getString(rsData.getColumnIndex("location_id"));
					seesData.location_name=rsData.getString(rsData.getColumnIndex("location_name"));
					seesData.section_id=rsData.getString(rsData.getColumnIndex("section_id"));
					seesData.section_name=rsData.getString(rsData.getColumnIndex("section_name"));
					seesData.row=rsData.getString(rsData.getColumnIndex("row"));
					seesData.seat=rsData.getString(rsData.getColumnIndex("seat"));
					seesData.incident_no=rsData.getString(rsData.getColumnIndex("incident_no"));
					seesData.obstacles_present=rsData.getString(rsData.getColumnIndex("obstacles_present"));
					seesData.normal_lighting=rsData.getInt(rsData.getColumnIndex("normal_lighting"));
					seesData.facility=rsData.getInt(rsData.getColumnIndex("facility"));
					seesData.conditions=rsData.getInt(rsData.getColumnIndex("conditions"));
					obj.add(seesData);
			}
			while(rsData.moveToNext());
		}

		// Closing the cursor here releases it before the database handle is given back.
		if(rsData!=null && (!rsData.isClosed()))
			rsData.close();

		DatabaseManager.getInstance().closeDatabase();
		return obj;
	}
	
	/**
	 * location_name and section_name are not compared, so two records that differ only in those
	 * names are equal. The three int fields are checked before the strings.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{return true;}
        if ((obj == null) || (obj.getClass() != this.getClass()))
        {return false;}	            
	
        AWhereSectionData object = (AWhereSectionData)obj;
        return new TrimmedEqualsBuilder()
        .appendInt(normal_lighting, object.normal_lighting)
        .appendInt(facility, object.facility)
        .appendInt(conditions, object.conditions)
        .appendString(location_id, object.location_id)
        .appendString(section_id, object.section_id)
        .appendString(row, object.row)
        .appendString(seat, object.seat)
        .appendString(incident_no, object.incident_no)
        .appendString(obstacles_present, object.obstacles_present)
        .build();
	}
	
	/**
	 * Hashes the same nine fields that equals compares. Each string goes through trimToEmpty, so
	 * null hashes like an empty string, and " 12 " and "12" feed the same text.
	 */
	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37).append(StringUtils.trimToEmpty(location_id)).append(StringUtils.trimToEmpty(section_id)).append(StringUtils.trimToEmpty(row)).append(StringUtils.trimToEmpty(seat)).append(StringUtils.trimToEmpty(incident_no)).append(StringUtils.trimToEmpty(obstacles_present)).append(normal_lighting).append(facility).append(conditions).toHashCode();
	}
}
