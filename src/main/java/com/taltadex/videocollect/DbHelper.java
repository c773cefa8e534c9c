/*
 * Stores a video list and a name/value property table in a local SQLite database named videos.db
 * and hands them out as org.json values. Videos go in and out as JSON objects identified by the
 * pair ID and FAMILY, and getVideoFromCursor is the one place that turns a row into JSON. Several
 * methods call close() when their work is done, so the next call reopens the database. maxReached
 * combines a stored property with the video count to cap the list.
 */
package com.taltadex.videocollect;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * ID alone is the primary key, so inserting an ID already stored under another FAMILY makes
	 * insertOrThrow fail, and insertVideo swallows that failure.
	 */
	private static String SQL_TABLE_VIDEOS = 
		"CREATE TABLE VIDEOS(" +
			"ID TEXT PRIMARY KEY, " +			
			"FAMILY TEXT, " +
			"TITLE TEXT, " +			
			"ADDED_TIME INTEGER" +
		");";
	
	/**
	 * The column order here fixes indexes 0 to 3 read by getVideoFromCursor, so reordering it
	 * breaks that method.
	 */
	private static String[] SQL_VIDEO_FIELDS = 
		{"ID", "FAMILY", "TITLE", "ADDED_TIME" };
	
	private static String SQL_TABLE_PROPERTIES = 
		"CREATE TABLE PROPERTIES(" +
			"NAME TEXT PRIMARY KEY, " +
			"VALUE TEXT" +
		");";
	

	public DbHelper(Context context) {
		// Schema version 1: onCreate builds both tables on first open and onUpgrade does nothing.
		super(context, "videos.db", null, 1);
	}
	
	//make a JSONObject from the video at the current cursor position
	private JSONObject getVideoFromCursor(Cursor cursor){
		JSONObject video = null;
		String id, family, title;
		Long addedTime;
		try{
			id = cursor.getString(0);
			family = cursor.getString(1);
			title = cursor.getString(2);
			// ADDED_TIME is read as an int and widened to long before it goes into the JSON.
			addedTime = (long)cursor.getInt(3);
			video = new JSONObject();
			video.put("id", id);
			video.put("family", family);
			video.put("title", title);
			video.put("addedTime", addedTime);
		}
		catch(JSONException e){
			e.getStackTrace();
			video = null;
		}	
		return video;
	}
	
	
	
	
	public JSONArray getAllVideos(){
		SQLiteDatabase db = this.getReadableDatabase();
		// Sorted by ADDED_TIME descending, so the newest video comes first.
		Cursor cursor = db.query(
			"VIDEOS", 
			SQL_VIDEO_FIELDS, 
			null, null, null, 
			null, 
			"ADDED_TIME DESC");
		cursor.moveToFirst();
	    JSONArray result = new JSONArray();
	    while (!cursor.isAfterLast()) {	    	
	    	result.put(getVideoFromCursor(cursor));
	      cursor.moveToNext();
	    }
	    cursor.close();
	    close();
	    return result;
	}	
	
	
	public boolean videoExists(String id, String family){
		return getVideo(id, family) != null;
	}	
	
	
	public JSONObject getVideo(String id, String family){
		JSONObject video = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
			"VIDEOS", 
			SQL_VIDEO_FIELDS,
			"ID=? AND FAMILY=?",
			new String[]{id, family},
			null,
			null,
			null);
		// The loop runs at most once: it reads the first match and breaks, closing the helper only
		// when a row was found.
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			video = getVideoFromCursor(cursor);
			close();
			break;
		}
		cursor.close();
		return video;
	}
	
	public String getProperty(String name){
		String value = null;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.query(
			"PROPERTIES", 
			new String[]{"VALUE"}, 
			"NAME=?", 
			new String[]{name}, 
			null, 
			null, 
			null);
		cursor.moveToFirst();
		while(!cursor.isAfterLast()){
			value = cursor.getString(0);
			close();
			break;
		}
		cursor.close();
		return value;
	}
	
	
	
	/**
	 * Counts every row of VIDEOS and leaves the helper open.
	 */
	public long countVideos(){
		SQLiteDatabase db = this.getReadableDatabase();
		long result = 
			DatabaseUtils.queryNumEntries(db, "VIDEOS");
		return result;
	}


	public boolean maxReached(){
		boolean result = false;
		// The cap applies unless property u holds exactly the string true: with u unset and 5
		// videos stored, 5 >= 5 gives true; with u set to true the result is false whatever the
		// count.
		String unlocked = this.getProperty("u");
		if (!"true".equals(unlocked)){		
			result = countVideos() >= 5;
		}
		return result;
	}
	
	public void setProperty(String name, String value){
		String prevValue;
		
		// A non-null previous value means a row exists, and it is deleted first so the insert does
		// not clash on NAME.
		prevValue = this.getProperty(name);
		try{
			boolean exists = prevValue != null;
			SQLiteDatabase db = this.getWritableDatabase();
			// Delete and insert share one transaction: if the insert throws, endTransaction
			// without setTransactionSuccessful rolls back the delete as well, keeping the old
			// value.
			db.beginTransaction();
			if (exists){
				db.delete(
					"PROPERTIES",
					"NAME=?",
					new String[]{name});			
			}
			ContentValues values = new ContentValues();
			values.put("NAME", name);
			values.put("VALUE", value);
			try {
				db.insertOrThrow("PROPERTIES", null, values);	
			    db.setTransactionSuccessful();	  
			}
			finally{
			   db.endTransaction();
			}
			close();		
		}
		catch(Exception e){
			e.getStackTrace();
		}
	}
	
	public void insertVideo(JSONObject video){
		try{
			String id = video.getString("id");
			String family = video.getString("family");
			String title = video.getString("title");
			Long addedTime = (long)video.getInt("addedTime");
			// An (id, family) pair already stored makes the call a no-op, and a missing JSON key
			// throws before any database work.
			boolean exists = getVideo(id, family) != null;
			if (!exists){
				SQLiteDatabase db = this.getWritableDatabase();
				db.beginTransaction();
				ContentValues values = new ContentValues();
				values.put("ID", id);
				values.put("FAMILY", family);
				values.put("TITLE", title);
				values.put("ADDED_TIME", addedTime);
				try {
					db.insertOrThrow("VIDEOS", null, values);	
				    db.setTransactionSuccessful();	  
				}
				finally{
				   db.endTransaction();
				}
				close();
			}	
		}
		catch(Exception e){
			e.getStackTrace();
		}
	}
	
	
	
	/**
	 * Deleting a pair that is not stored removes nothing and raises no error.
	 */
	public void deleteVideo(JSONObject video){
		try{
			String id = video.getString("id");
			String family = video.getString("family");
			SQLiteDatabase db = this.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(
					"VIDEOS", 
					"ID=? AND FAMILY=?", 
					new String[]{id, family});	
			    db.setTransactionSuccessful();	  
			}
			finally{
			   db.endTransaction();
			}
			close();		
		}
		catch(Exception e){
			e.getStackTrace();
		}
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(SQL_TABLE_VIDEOS);
		db.execSQL(SQL_TABLE_PROPERTIES);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	

}
