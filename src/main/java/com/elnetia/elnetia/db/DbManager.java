/*
 * Creates and versions the SQLite file that holds the beacon table. onCreate builds the one table
 * from WarnBeacon's column names. onUpgrade walks through the numbered upgrade steps inside one
 * transaction, and clearDatabase followed by onCreate runs when it is called with a version that
 * is not higher.
 */
package com.elnetia.elnetia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnetia.elnetia.entity.WarnBeacon;

public class DbManager extends SQLiteOpenHelper {
	public static String DbName = "elnetia.db";
	public static int LAST_VERSION = 1;
	
	Context currentContext;

	public DbManager(Context context) {
		super(context, 	DbName, null, LAST_VERSION);
		currentContext=context;		
	}

	public DbManager(Context context, int WantedVersion) {
		super(context, DbName, null, WantedVersion);
		currentContext=context;		
	}

	
	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL("CREATE TABLE " + WarnBeacon.DATATABLE_NAME + "(" 
						+ WarnBeacon.COLUNM_NAMES.ID  + " INTEGER  PRIMARY KEY,"  
						+ WarnBeacon.COLUNM_NAMES.UIID + " TEXT, "
						+ WarnBeacon.COLUNM_NAMES.Name + " TEXT, " 
						+ WarnBeacon.COLUNM_NAMES.Address + " TEXT, "
						+ WarnBeacon.COLUNM_NAMES.Avatar + " TEXT, "
						+ WarnBeacon.COLUNM_NAMES.Distance + " TEXT, " 
						+ WarnBeacon.COLUNM_NAMES.BatteryLevel + " NUMERIC, " 
						+ WarnBeacon.COLUNM_NAMES.Alarm + " TEXT, "
						+ WarnBeacon.COLUNM_NAMES.AddedTime + " NUMERIC )"
				);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(newVersion>oldVersion){
			db.beginTransaction();
			boolean success = false;
			// Runs each step from oldVersion+1 up to newVersion; going from 1 to 3 runs steps 2
			// and 3. The first step that fails stops the loop. A step number with no case leaves
			// success as it was, so if the first step has no case the loop ends with nothing
			// committed.
			for (int i = oldVersion;i < newVersion ;i++ ){
				switch (i+1){
					case  2 : success = upgradeToVersion2(db);break;
					case  3 : success = upgradeToVersion3(db);break;
					case  4 : success = upgradeToVersion4(db);break;
				}
				if(!success){
					break;
				}
			}
			// Without setTransactionSuccessful, endTransaction rolls back every step already
			// applied.
			if(success){
				db.setTransactionSuccessful();
			}
			db.endTransaction();
		}
		else {
			// Reached only when newVersion is not above oldVersion. The table is created again
			// after clearDatabase.
			clearDatabase(db);
			onCreate(db);
		}
	}
	
	
	/**
	 * Each step reports whether it succeeded, and a false result rolls back the whole upgrade.
	 */
	private boolean upgradeToVersion2(SQLiteDatabase db){
		return  true;
	}
	private boolean upgradeToVersion3(SQLiteDatabase db){
		return true;
	}
	private boolean upgradeToVersion4(SQLiteDatabase db){
		return true;
	}
	
	
	public void clearDatabase(SQLiteDatabase db){

	}
}
