/*
 * Opens the beacon database through DbManager in read or write mode. The instance methods share
 * the one DbManager built in the constructor, while the static ones build a new DbManager on every
 * call. Each caller has to close the database it receives.
 */
package com.elnetia.elnetia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbQuery {
	 private DbManager dbM  ;
	 private Context context;


	 public DbQuery(Context _context ){
		 context=_context;
		 dbM = new DbManager(context);
	 }
	 
	 public DbQuery(Context _context,int Version){
		 context=_context;
		 dbM = new DbManager(_context,Version);
	 }
	 
	 
	 /**
	  * Closes any database opened through this instance's helper.
	  */
	 public void CloseDb(){
		 dbM.close();
	 }	 
	 
	 
	 public SQLiteDatabase GetDbR(){
		 return getDb(SQLiteDatabase.OPEN_READONLY);
	 }
	 
	 public SQLiteDatabase GetDbW(){
		 return getDb(SQLiteDatabase.OPEN_READWRITE);
	 }
	 
	 public int GetDbVersion(){
		 // Opening for writing can trigger DbManager.onCreate or onUpgrade before the version is
		 // read.
		 SQLiteDatabase db = dbM.getWritableDatabase();
		 return db.getVersion();
	 }
	 
	 private  SQLiteDatabase getDb(int DBType){
		 SQLiteDatabase myDB;
		 if(DBType==SQLiteDatabase.OPEN_READONLY) {
			 myDB=dbM.getReadableDatabase();
		 }else {
			 myDB=dbM.getWritableDatabase();
		 }
		 return myDB;
	 }
	 
	 public static SQLiteDatabase GetDbR(Context _context ){
		 return getDb(_context,SQLiteDatabase.OPEN_READONLY);
	 }
	 
	 public static SQLiteDatabase GetDbW(Context _context ){
		 return getDb(_context,SQLiteDatabase.OPEN_READWRITE);
	 }
	 
	 /**
	  * Only DBType OPEN_READONLY selects the readable database; any other value opens the writable
	  * one.
	  */
	 private static SQLiteDatabase getDb(Context _context, int DBType){
		 SQLiteDatabase myDB;
		 DbManager dbM = new DbManager(_context);
		 if(DBType==SQLiteDatabase.OPEN_READONLY) {
			 myDB=dbM.getReadableDatabase();
		 }else {
			 myDB=dbM.getWritableDatabase();
		 }
		 return myDB;
	 }
	 
	 public void ForceTableCreation(){
		 // Runs CREATE TABLE again without IF NOT EXISTS, so SQLite throws if the table already
		 // exists.
		 dbM.onCreate(dbM.getWritableDatabase());
	 }
	 
	 
}
