/*
 * Base class for entities stored in one SQLite table. Each subclass supplies the table name, a
 * ContentValues for writing and a method that fills itself from a Cursor. save chooses between
 * insert and update by looking at id, and every operation opens its own database and closes it
 * afterwards.
 */
package com.elnetia.elnetia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elnetia.elnetia.application.DebugUtilities;

public  abstract  class DbItem {
    public static int NO_ID=-1;
    public Context context;
    /**
     * NO_ID stays here until an insert succeeds. After that, save takes the update path.
     */
    public long id = NO_ID;
    private boolean doLog=false;

    public DbItem() {
        super();
    }
    public DbItem(Context context) {
        super();
        this.context=context;
    }

    public int fromBooleanToInt(boolean b){
        return  b ?  1 : 0 ;
    }

    public boolean fromIntToBoolean(int n){
        // Only 1 maps to true, so a stored 2 or -1 reads as false.
        return  n==1 ?  true : false ;
    }


    /**
     * Must read the current cursor row into this object's fields. DbItemHelper calls it on a fresh
     * instance.
     */
    abstract protected  void fillFromCursor(Cursor c);
    abstract protected  ContentValues getContentValues();
    abstract  public String getDataTableName();


    public static SQLiteDatabase getDbForRead(Context context){
        return new DbQuery(context).GetDbR();
    }

    public static SQLiteDatabase getDbForWrite(Context context){
        return new DbQuery(context).GetDbW();
    }


    public void save(){
        if(id==NO_ID)  {
            addNew();
        } else  {
            update();
        }
    }

    public void update(){
        SQLiteDatabase db = DbItem.getDbForWrite(context);
        // Matches on a column named "id". With id still NO_ID it would match no row, which is why
        // save inserts instead.
        db.update(getDataTableName(),getContentValues(),"id = " + id, null);
        db.close();
        if(doLog) {
            DebugUtilities.debug(context,"DbItem."+getDataTableName(), "Update for ID:" + id);
        }
    }

    public void addNew() {
        SQLiteDatabase dbW = DbItem.getDbForWrite(context);
        // insert returns -1 on failure, and then id keeps NO_ID so the next save tries to insert
        // again.
        long i = dbW.insert(getDataTableName(), null, getContentValues());
        dbW.close();
        if (i >= 0) {
            id = i;
        }
        if(doLog) {
            DebugUtilities.debug(context,"DbItem."+getDataTableName(), "addNew for ID:" + id);
        }
    }

    public void delete(){
        SQLiteDatabase dbW = DbQuery.GetDbW(context);
        // The statement is built by concatenation with the current id. With NO_ID it deletes
        // nothing.
        dbW.execSQL("Delete from " + getDataTableName() + " where id ="+id);
        dbW.close();
        if(doLog) {
            DebugUtilities.debug(context,"DbItem."+getDataTableName(), "delete for ID:" + id);
        }
    }

    /**
     * The loop keeps the last row's value from the single-row max(id) result and returns one more
     * than it, so a table whose largest id is 7 yields 8.
     */
    public static long getAnId(Context context ,String dataTable){
        long id=0;
        SQLiteDatabase dbR = DbItem.getDbForRead(context);
        Cursor c = dbR.rawQuery("Select max(id) from "+dataTable,null);
        if(c.moveToFirst()) {
            while (!c.isAfterLast()) {
                id = c.getLong(0);
                c.moveToNext();
            }
        }
        c.close();
        dbR.close();
        return id+1;
    }

}
