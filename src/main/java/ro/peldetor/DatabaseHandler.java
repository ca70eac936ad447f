package ro.peldetor;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's database. Table t_settings holds the name/value rows that
 * DatabaseHandlerSettings reads by column index (0 id, 1 settingName, 2 settingValue).
 */
public class DatabaseHandler extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "peldetor.db";
	private static final int DATABASE_VERSION = 1;
	
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE t_settings (id INTEGER PRIMARY KEY AUTOINCREMENT, settingName TEXT, settingValue TEXT)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS t_settings");
		onCreate(db);
	}
}
