/*
 * Loads DbItem subclasses generically: it builds a SELECT string, creates each row object through
 * its no-argument constructor, attaches the context and lets fillFromCursor copy the columns.
 * Every method opens a readable database and closes it together with the cursor before returning.
 */
package com.elnetia.elnetia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class DbItemHelper<T extends DbItem> {

    /**
     * The filter and the ordering are appended as raw SQL. For example, the filter "address='x'"
     * and the order "name" produce "Select * from T where address='x' order by name".
     */
    public ArrayList<T> getAll(Context context,Class<T> tObject,String dataTableName,String sqlFilter,String orderByColumnName){
        String sqlQuery = "Select * from " + dataTableName;
        if(sqlFilter!=null) {
            sqlQuery += " where " + sqlFilter;
        }
        if(orderByColumnName!=null) {
            sqlQuery += " order by " + orderByColumnName;
        }
        return getFromSqlQuery(context,tObject,sqlQuery,null);
    }
    
    public ArrayList<T> getAll(Context context,Class<T>tObject , String dataTableName ){
        String sqlQuery = "Select * from "+  dataTableName   ;
        return getFromSqlQuery(context,tObject,sqlQuery,null);
    }

    /**
     * The result is null only if instantiation fails. When no row or more than one row matches, a
     * blank instance with no context is returned, because it is filled only when exactly one row
     * is found.
     */
    public T getById(Context context,Class<T> tObject ,  String dataTableName,  String IdColumnName, Long id){
        SQLiteDatabase dbR = DbItem.getDbForRead(context);
        Cursor c = dbR.rawQuery("Select * from "+ dataTableName +" where "+IdColumnName+" = "+id,null);
        T aT  = null;
        try {
            // Needs an accessible no-argument constructor. If it fails, the stack trace is printed
            // and the result becomes null.
            aT = tObject.newInstance() ;
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if(aT!=null && c.moveToFirst() &&   c.isLast() ) {
            aT.context=context;
            aT.fillFromCursor(c);
        }
        c.close();
        dbR.close();
        return aT;
    }


    /**
     * A row whose instance cannot be created is skipped. executeIt, if given, runs on each item
     * after it is filled and before it is added to the list.
     */
    public ArrayList<T> getFromSqlQuery(Context context,Class<T> itemClassTyped,String sqlQuery, MoreToExecute executeIt) {
        ArrayList<T> arrayOfT= new ArrayList<T>();

        SQLiteDatabase dbR = DbItem.getDbForRead(context);
        Cursor c = dbR.rawQuery(sqlQuery,null);
        if(  c.moveToFirst() ) {
            while (!c.isAfterLast()) {
                T aT  = null;
                try {
                    aT = itemClassTyped.newInstance() ;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                if(aT!=null) {
                    aT.context=context;
                    aT.fillFromCursor(c);
                    if(executeIt!=null) {
                        executeIt.executeMore(aT);
                    }
                    arrayOfT.add(aT);
                }
                c.moveToNext();
            }
        }
        c.close();
        dbR.close();
        return arrayOfT;
    }

}
