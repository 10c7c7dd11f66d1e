package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/** The app's database: the status and local path of each downloaded recording. */
public class DatabaseUtil extends SQLiteOpenHelper
{
	public DatabaseUtil(Context context)
	{
		super(context, "tiku.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE live_vod (vodId TEXT PRIMARY KEY, status TEXT, localPath TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	/** The recording's row; its fields are "" when there is none. */
	public LiveVod queryByVodId(String vodId)
	{
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT status, localPath FROM live_vod WHERE vodId = ?", new String[] { vodId });
		if (cursor.moveToFirst())
		{
			vod.status = cursor.getString(0);
			vod.localPath = cursor.getString(1);
		}
		cursor.close();
		return vod;
	}

	/** Writes the status and local path for vodId, adding the row when there is none. */
	public void UpdateVodId(LiveVod vod, String vodId)
	{
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		getWritableDatabase().insertWithOnConflict("live_vod", null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
