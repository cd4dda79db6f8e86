/*
 * Opens or creates a version-1 SQLite database with one "background" table, where each row holds
 * one chunk of an image's bytes under its bg_id. One image can span several rows that share a
 * bg_id.
 */
package app.styleable;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class BackgroundDbHelper extends SQLiteOpenHelper {

	public BackgroundDbHelper(Context context) {
		super(context, "thunderbolt.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table background ( "
				+ "_id integer primary key autoincrement, "
				+ "bg_id integer , "
				+ "data text not null  ); ");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w(BackgroundDbHelper.class.getName(),
				"Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
	}


}
