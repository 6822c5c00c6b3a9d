/*
 * Stores settings as string key/value rows in the Config table. The typed setters turn values into
 * strings and pass them to insertConfigValue. That method deletes the row when the value is null,
 * updates it when the key already has a value, and inserts a new row otherwise. The typed getters
 * read through fetchConfigValue and parse the result. Each static method opens its own
 * ConfigHelper and database and closes them before returning, so none of them relies on open()
 * having been called.
 */
package com.bravatro.thanks.touch.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravatro.thanks.touch.log.Debug;

public class ConfigAdapter {
	private ConfigHelper mDbHelper;
	private SQLiteDatabase mDb;
	private Cursor mCursor;
	
	/**
     * 데이터베이스를 open 한다.
     * 
     * @param a_context
     * @return
     */
	public boolean open(Context a_context){
		// Returns false if creating the helper or opening a writable database throws; the
		// exception is swallowed.
		try{
			mDbHelper = new ConfigHelper(a_context);
			mDb = mDbHelper.getWritableDatabase();
			return true;	
		}catch (Exception e){}
		return false;
	}

	/**
     * 데이터베이스를 닫는다.
     */
	public void close() {
		if(mCursor != null) mCursor.close();
		if(mDbHelper != null) mDbHelper.close();
		if(mDb != null) mDb.close();
	}
	
	/**
     * 환경변수를 읽는다.
     * 
     * @param a_context
     * @param a_sKey
     * @return
     */
	public static int getInt(Context a_context, String a_sKey) {
		// A missing key, an empty value or text that does not parse all give 0; for example "42"
		// gives 42 and "abc" gives 0.
		int iValue = 0;
		String sValue = fetchConfigValue(a_context, a_sKey);
		
		if ( sValue == null || sValue.isEmpty() ) {
			return iValue;
		}
		
		try{
			iValue = Integer.parseInt(sValue);
		}catch(NumberFormatException e){
			Log.i("Tag","NumberFormatException: Property.getInt()");
		}
		
		return iValue;
	} 
	
	/**
     * 환경변수를 읽는다.
     * 
     * @param a_context
     * @param a_sKey
     * @return
     */
	public static String getString(Context a_context, String a_sKey){
		return fetchConfigValue(a_context, a_sKey);
	}
	
	/**
     * 환경변수를 읽는다.
     * 
     * @param a_sKey
     * @return
     */
    public static boolean getBoolean(Context a_context, String a_sKey) {
        String sValue = fetchConfigValue(a_context, a_sKey);
        // Boolean.parseBoolean treats null and anything but "true" (in any case) as false, so a
        // missing key reads as false.
        return Boolean.parseBoolean(sValue);
    }
    
    /**
     * 환경변수를 읽는다.
     * 
     * @param a_context
     * @param a_sKey
     * @return
     */
    public static long getLong(Context a_context, String a_sKey){
		long lValue = 0;

		String sValue = fetchConfigValue(a_context, a_sKey);
		
		if(sValue == null || sValue.isEmpty()) return lValue;
		
		try{
			lValue = Long.parseLong(sValue);
		}catch(NumberFormatException e){
			Log.i("Tag","NumberFormatException: Property.getLong()");
		}
		
		return lValue;
	}

	/**
     * 환경변수를 저장한다.
     * 
     * @param a_context
     * @param a_sKey
     * @param a_iValue
     */
	public static void setInt(Context a_context, String a_sKey, int a_iValue){
		insertConfigValue(a_context, a_sKey, Integer.toString(a_iValue));
	}
	
	/**
     * 환경변수를 저장한다.
     * 
     * @param a_context
     * @param a_sKey
     * @param a_sValue
     */
	public static void setString(Context a_context, String a_sKey, String a_sValue){
		insertConfigValue(a_context, a_sKey, a_sValue);
	}
	
	/**
     * 환경변수를 저장한다.
     * 
     * @param a_context
     * @param a_sKey
     * @param a_lValue
     */
	public static void setLong(Context a_context, String a_sKey, long a_lValue){
		insertConfigValue(a_context, a_sKey, Long.toString(a_lValue));
	}
    
    /**
     * 환경변수를 저장한다.
     * 
     * @param context
     * @param a_sKey
     * @param a_bValue
     */
    public static void setBoolean(Context context, String a_sKey, boolean a_bValue) {
        insertConfigValue(context, a_sKey, Boolean.toString(a_bValue));
    }
	
	/**
     * 환경변수를 가져온다.
     * 
     * @param a_context
     * @param a_sKey
     * @return
     */
	public static String fetchConfigValue(Context a_context, String a_sKey){
		ConfigHelper ioDbHelper = null;
		SQLiteDatabase ioDb = null;
		Cursor ioCursor = null;
		String sValue = null;
		
		try{
			ioDbHelper = new ConfigHelper(a_context);
			ioDb = ioDbHelper.getWritableDatabase();
			
			// Passing null for the columns returns every column in table order, so column 0 is
			// sKey and column 1 is sValue.
			ioCursor = ioDb.query(ConfigHelper.TABLE_CONFIG, null, "sKey=?", new String[] {a_sKey}, null, null, null);
			
			// Only the first matching row is read; sKey carries no uniqueness constraint in the
			// table definition.
			if( ioCursor != null && ioCursor.moveToFirst() ){
                sValue = ioCursor.getString(1);
            }

		}catch(Exception ex){
			// Errors are logged and the method returns null, the same result as a missing key.
			Debug.log(ex.toString());
		}finally{
			if(ioCursor != null) ioCursor.close();
            if(ioDbHelper != null) ioDbHelper.close();
			if(ioDb != null) ioDb.close();
		}
		
		return sValue;
	}
	
	/**
     * 환경변수를 저장한다.
     * 
     * @param a_context
     * @param a_sKey
     * @param a_iValue
     * @return
     */
	public static long insertConfigValue(Context a_context, String a_sKey, int a_iValue){
		return insertConfigValue(a_context, a_sKey, Integer.toString(a_iValue));
	}

	/**
     * 환경변수를 저장한다.
     * 
     * @param a_context
     * @param a_sKey
     * @param a_sValue
     * @return
     */
	public static long insertConfigValue(Context a_context, String a_sKey, String a_sValue){
		long lId = 0;
		
		ConfigHelper ioDbHelper = null;
		SQLiteDatabase ioDb = null;
		
		// A null value means removal, so setString with null deletes the key instead of storing
		// it.
		if(a_sValue == null){
			deleteConfig(a_context, a_sKey);
			return lId;
		}

		if(fetchConfigValue(a_context, a_sKey) != null) {
			// For an existing key the returned number is the count of updated rows, not a row id.
			lId = updateCofig(a_context, a_sKey, a_sValue);
			return lId;
		}
		
		try{
			ioDbHelper = new ConfigHelper(a_context);
			
			ioDb = ioDbHelper.getWritableDatabase();
			
			if(ioDb == null) return lId;
			
			ContentValues ioCtr = new ContentValues();
			
			if(a_sKey != null) ioCtr.put("sKey", a_sKey);
			if(a_sValue != null) ioCtr.put("sValue", a_sValue);
			
			// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
			lId = ioDb.insert(ConfigHelper.TABLE_CONFIG, null, ioCtr);
		    
		}catch(Exception ex){
			Debug.log(ex.toString());
		}finally{
			if(ioDbHelper != null) ioDbHelper.close();
			if(ioDb != null) ioDb.close();
		}

		return lId;
	}
	
	/**
     * 환경변수를 수정한다.
     * 
     * @param a_context
     * @param a_sKey
     * @param a_sValue
     * @return
     */
	public static int updateCofig(Context a_context, String a_sKey, String a_sValue){
		ConfigHelper ioDbHelper = null;
		SQLiteDatabase ioDb = null;
		int iResult = 0;

		try{
			ioDbHelper = new ConfigHelper(a_context);
			ioDb = ioDbHelper.getWritableDatabase();
		
			if(ioDb == null) return iResult;
			
			ContentValues ioCtr = new ContentValues();
			// This null check runs after the database has been opened; deleteConfig then opens its
			// own connection and closes it separately.
			if(a_sValue == null){
				deleteConfig(a_context, a_sKey);
				return iResult;
			}
			ioCtr.put("sValue", a_sValue);
			
			// Every row whose sKey matches gets the new value; the return is how many rows
			// changed.
			iResult = ioDb.update(ConfigHelper.TABLE_CONFIG, ioCtr, "sKey=?", new String[]{a_sKey});
		    
		}catch(Exception ex){
			Debug.log(ex.toString());
		}finally{
			if(ioDbHelper != null) ioDbHelper.close();
			if(ioDb != null) ioDb.close();
		}

		return iResult;
	}
	
	/**
     * 환경변수를 삭제한다. 
     * 
     * @param a_context
     * @param a_sKey
     * @return
     */
	public static int deleteConfig(Context a_context, String a_sKey){
		ConfigHelper ioDbHelper = null;
		SQLiteDatabase ioDb = null;
		int iResult = 0;

		try{
			ioDbHelper = new ConfigHelper(a_context);
			ioDb = ioDbHelper.getWritableDatabase();
		
			if(ioDb == null) return iResult;
			
			// Removes every row with the key and returns how many went; 0 when the key is absent
			// or an error was logged.
			iResult = ioDb.delete(ConfigHelper.TABLE_CONFIG, "sKey=?", new String[]{a_sKey});
		    
		}catch(Exception ex){
			Debug.log(ex.toString());
		}finally{
			if(ioDbHelper != null) ioDbHelper.close();
			if(ioDb != null) ioDb.close();
		}

		return iResult;
	}

}
