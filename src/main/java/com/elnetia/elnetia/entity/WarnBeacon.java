/*
 * Maps one warning beacon to a database row: getContentValues and fillFromCursor move its public
 * fields to and from the columns named in COLUNM_NAMES, and the static finders use DbItemHelper to
 * load rows as WarnBeacon objects. RSSI readings live apart from the stored fields in a lazily
 * created FifoQueue. getRSSI therefore returns a smoothed average that is never persisted and
 * starts empty for each loaded instance. getComparator orders beacons by that average.
 */
package com.elnetia.elnetia.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.elnetia.elnetia.db.DbItem;
import com.elnetia.elnetia.db.DbItemHelper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/*
 * This entity represents a BLE beacon which will be used for warning
 */

public class WarnBeacon extends DbItem {

    /*
     * Specific data table name for this entity
     */
    public static String DATATABLE_NAME = "WarnBeacon";

    public String UIID = "";
    public String name = "";
    public String address = "";
    public String avatar = "";
    public String distance = "";
    public String alarm = "alarm";

    /**
     * Last RSSI values, averaged by getRSSI()
     */
    private FifoQueue rssiValues;

    /*
     * Battery level
     */
    public int batteryLevel;

    /**
     * Creation time in milliseconds since the epoch, set by the Context constructor and
     * round-tripped through the ADDEDTIME column; it stays 0 with the no-argument constructor
     * until a row is loaded.
     */
    public long addedTime;

    public WarnBeacon() {

    }

    public WarnBeacon(Context context) {
        this.context = context;
        addedTime = (new Date()).getTime();
    }

    /**
     * Created on first use so that every instance, including one filled from a cursor, gets a
     * queue without the constructors having to set it.
     */
    private FifoQueue getRssiValues() {
        if (rssiValues == null) {
            rssiValues = new FifoQueue();
        }
        return rssiValues;
    }

    /**
     * Truncated mean of up to the five latest readings; 0 when no reading has been set.
     */
    public int getRSSI() {
        return getRssiValues().getAverageValue();
    }

    public void setRSSI(int rssi) {
        getRssiValues().add(rssi);
    }

    /**
     * For storage
     */
    @Override
    public ContentValues getContentValues() {
        // The id is not written here and the RSSI window is not stored, so only these eight
        // columns reach the table.
        ContentValues cv = new ContentValues();
        cv.put(COLUNM_NAMES.UIID, UIID);
        cv.put(COLUNM_NAMES.Name, name);
        cv.put(COLUNM_NAMES.Address, address);
        cv.put(COLUNM_NAMES.Avatar, avatar);
        cv.put(COLUNM_NAMES.Distance, distance);
        cv.put(COLUNM_NAMES.BatteryLevel, batteryLevel);
        cv.put(COLUNM_NAMES.Alarm, alarm);
        cv.put(COLUNM_NAMES.AddedTime, addedTime);
        return cv;
    }

    /**
     * This is the name of the table name in DB
     */
    @Override
    public String getDataTableName() {
        return DATATABLE_NAME;
    }

    /**
     * Columns in DB
     */
    public static class COLUNM_NAMES {
        public static String ID = "ID";
        public static String UIID = "UIID";
        public static String Name = "NAME";
        public static String Address = "ADDRESS";
        public static String Avatar = "AVATAR";
        public static String Distance = "DISTANCE";
        public static String BatteryLevel = "BATTERYLEVEL";
        public static String Alarm = "ALARM";
        public static String AddedTime = "ADDEDTIME";

    }

    /*
     * Fill the WarnBeacon properties from a DB cursor
     */
    @Override
    public void fillFromCursor(Cursor c) {
        // Columns are looked up by name, so the query may return them in any order; the RSSI
        // window is left untouched.
        UIID = c.getString(c.getColumnIndex(COLUNM_NAMES.UIID));
        name = c.getString(c.getColumnIndex(COLUNM_NAMES.Name));
        address = c.getString(c.getColumnIndex(COLUNM_NAMES.Address));
        avatar = c.getString(c.getColumnIndex(COLUNM_NAMES.Avatar));
        id = c.getLong(c.getColumnIndex(COLUNM_NAMES.ID));
        batteryLevel = c.getInt(c.getColumnIndex(COLUNM_NAMES.BatteryLevel));

        distance = c.getString(c.getColumnIndex(COLUNM_NAMES.Distance));
        alarm = c.getString(c.getColumnIndex(COLUNM_NAMES.Alarm));
        addedTime = c.getLong(c.getColumnIndex(COLUNM_NAMES.AddedTime));

    }

    /*
     * Static methods which permit to get all registered warn beacons
     */
    public static ArrayList<WarnBeacon> getAll(Context context) {
        DbItemHelper<WarnBeacon> dbItemHelper = new DbItemHelper<>();
        return dbItemHelper.getAll(context, WarnBeacon.class, WarnBeacon.DATATABLE_NAME);
    }

    /*
     * Static method which permit to have a warn beacon with a specific id
     */
    public static WarnBeacon getById(Context context, long id) {
        DbItemHelper<WarnBeacon> dbItemHelper = new DbItemHelper<>();
        return dbItemHelper.getById(context, WarnBeacon.class, WarnBeacon.DATATABLE_NAME, WarnBeacon.COLUNM_NAMES.ID, id);
    }

    /**
     * Returns the first row whose address matches, or null when none does.
     */
    public static WarnBeacon getByAddress(Context context, String address) {
        DbItemHelper<WarnBeacon> dbItemHelper = new DbItemHelper<>();

        // Escape single quotes so the address stays inside the SQL string literal
        String escapedAddress = String.valueOf(address).replace("'", "''");
        // SQLite matches column names without regard to case, so address here refers to the
        // ADDRESS column.
        String sqlQuery = String.format("Select * from " + DATATABLE_NAME + " where address='%s'", escapedAddress);
        ArrayList<WarnBeacon> beacons = dbItemHelper.getFromSqlQuery(context, WarnBeacon.class, sqlQuery, null);
        if (beacons == null || beacons.size() == 0)
            return null;
        return beacons.get(0);
    }

    @Override
    public String toString() {
        return id + " : " + UIID + " - " + name + " - " + address + " - " + avatar + " - " + distance;
    }

    /**
     * Sorts by descending average RSSI. For -60 against -80, -60 < -80 is false, so compare
     * returns -1 and the stronger -60 comes first; equal averages give 0.
     */
    public static Comparator<WarnBeacon> getComparator() {

        return new Comparator<WarnBeacon>() {
            @Override
            public int compare(WarnBeacon lhs, WarnBeacon rhs) {
                return lhs.getRSSI() == rhs.getRSSI() ? 0 : lhs.getRSSI() < rhs.getRSSI() ? 1 : -1;
            }

        };
    }
}
