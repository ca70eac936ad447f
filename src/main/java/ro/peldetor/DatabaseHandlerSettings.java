/*
 * Reads and writes name/value rows in the t_settings table through the SQLite helper inherited
 * from DatabaseHandler. Each method opens the database, runs its statement and closes it before
 * returning, so calls can be chained without holding a connection. Names are not unique at insert
 * time; lookups by name take the row with the highest id, and replaceSetting builds an
 * update-or-insert from those two steps.
 */
package ro.peldetor;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHandlerSettings extends DatabaseHandler {
	// constructor
	public DatabaseHandlerSettings(Context context) {
		super(context);
	}
		
	/**
	 * Inserts unconditionally, so a second add with a name already present leaves both rows.
	 */
	public void addSetting(Settings setting) {
		SQLiteDatabase db = this.getWritableDatabase();
		 
		ContentValues values = new ContentValues();
		values.put("settingName", setting.getSettingName());
		values.put("settingValue", setting.getSettingValue());
	
	    // Inserting Row
	    db.insert("t_settings", null, values);
	    db.close(); // Closing database connection
	}
	
	public void replaceSetting(Settings setting) {
		// Only the highest-id row for the name is updated; older rows with the same name remain.
		Settings settingToReplace = this.getSettingByName(setting.getSettingName());
		
		if (settingToReplace != null) {
			// The found row keeps its id, which updateSetting uses as the WHERE key.
			settingToReplace.setSettingValue(setting.getSettingValue());
			this.updateSetting(settingToReplace);
		} else {
			this.addSetting(setting);
		}
	}

	// Getting single settings based on id
	public Settings getSetting(int id) {
	    SQLiteDatabase db = this.getReadableDatabase();
	     
	    Cursor cursor = db.query("t_settings", new String[] { "id",
	            "settingName", "settingValue" }, "id=?",
	            new String[] { String.valueOf(id) }, null, null, null, null);
	    
	    Settings setting = null;
	    
	    if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		    
			// Indexes follow the projection above: 0 id, 1 settingName, 2 settingValue; the id is
			// read as text and parsed.
			setting = new Settings(Integer.parseInt(cursor.getString(0)),
					cursor.getString(1), cursor.getString(2));
	    }
	    
	    cursor.close();
	    db.close();
	    
	    return setting;
	}
	
	// Getting single setting based on name (last inserted row found)
	public Settings getSettingByName(String settingName) {
	    SQLiteDatabase db = this.getReadableDatabase();
	     
	    // Sorting by id descending with a limit of 1 returns a single row even when duplicates
	    // exist.
	    Cursor cursor = db.query("t_settings", new String[] { "id",
	            "settingName", "settingValue" }, "settingName=?",
	            new String[] { settingName }, null, null, "id DESC", "1");
	    
	    Settings setting = null;
	    
	    if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
		    
			setting = new Settings(Integer.parseInt(cursor.getString(0)),
					cursor.getString(1), cursor.getString(2));
	    }
	    
	    cursor.close();
	    db.close();
	    
	    return setting;
	}
	
	public List<Settings> getAllSettings() {
		List<Settings> settingsList = new ArrayList<Settings>();
		
		// Select All Query
	    String selectQuery = "SELECT  * FROM t_settings";
	 
	    SQLiteDatabase db = this.getWritableDatabase();
	    Cursor cursor = db.rawQuery(selectQuery, null);
	 
	    // SELECT * relies on the table's columns being in id, settingName, settingValue order; an
	    // empty table yields an empty list.
	    if (cursor != null && cursor.getCount() > 0) {
		    // looping through all rows and adding them to list
	    	cursor.moveToFirst();
	    	
		    do {
		    	Settings setting = new Settings();
		        setting.setID(Integer.parseInt(cursor.getString(0)));
		        setting.setSettingName(cursor.getString(1));
		        setting.setSettingValue(cursor.getString(2));
		        
		        // adding setting row to list
		        settingsList.add(setting);
		    } while (cursor.moveToNext());
	    }
	    
	    cursor.close();
	    db.close();
	 
	    return settingsList;
	}
	
	public int updateSetting(Settings setting) {
		SQLiteDatabase db = this.getWritableDatabase();
		 
	    ContentValues values = new ContentValues();
	    values.put("settingName", setting.getSettingName());
	    values.put("settingValue", setting.getSettingValue());
	 
	    // updating row
	    int updateResult = db.update("t_settings", values, "id = ?",
	            new String[] { String.valueOf(setting.getID()) });
	    
	    db.close();
	    
	    return updateResult;
	}
	
	public void deleteSetting(Settings setting) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Only the id matters; the name and value on the object are ignored.
		db.delete("t_settings", "id = ?",
	            new String[] { String.valueOf(setting.getID()) });
		db.close();
	}
	
	public int getSettingsCount() {
	    String countQuery = "SELECT  * FROM t_settings";
	    SQLiteDatabase db = this.getReadableDatabase();
	    // Counts by loading every row into a cursor rather than using COUNT(*).
	    Cursor cursor = db.rawQuery(countQuery, null);
	    int settingsCount = cursor.getCount();
	    cursor.close();
	    db.close();
	    
	    return settingsCount;
	}
}
