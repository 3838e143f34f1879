/*
 * Robolectric tests of WarnBeacon persistence. A first save inserts and gives an id, and a later
 * save updates the same row. The lookups by id, by address and for all beacons read the stored
 * fields back, delete removes the row, and opening the database at version 4 keeps stored beacons.
 * The helper saves each beacon with a fixed avatar and the FAR zone.
 */
package com.elnetia.elnetia.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.elnetia.elnetia.db.DbQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WarnBeaconTest {
    Context context = RuntimeEnvironment.getApplication();

    private WarnBeacon beacon(String name, String address) {
        WarnBeacon beacon = new WarnBeacon(context);
        beacon.name = name;
        beacon.address = address;
        beacon.avatar = "avatars/avatar_blue.png";
        beacon.distance = "FAR";
        beacon.save();
        return beacon;
    }

    @Test
    public void saveInsertsThenUpdatesAndTheQueriesReadItBack() {
        WarnBeacon keys = beacon("Clés", "AA:BB:CC:DD:EE:01");
        // An address holding a quote checks that lookups by address still match it.
        WarnBeacon odd = beacon("Sac", "O'Brien");
        long id = keys.id;
        keys.name = "Trousseau";
        keys.save();

        // A second save keeps the id and updates the row instead of inserting another, so the
        // count stays at two.
        assertEquals(id, keys.id);
        assertEquals(2, WarnBeacon.getAll(context).size());
        WarnBeacon read = WarnBeacon.getById(context, id);
        assertEquals("Trousseau", read.name);
        assertEquals("FAR", read.distance);
        // The alarm field is never set in this test, yet it reads back as "alarm".
        assertEquals("alarm", read.alarm);
        assertEquals(id, WarnBeacon.getByAddress(context, "AA:BB:CC:DD:EE:01").id);
        assertEquals(odd.id, WarnBeacon.getByAddress(context, "O'Brien").id);
        assertNull(WarnBeacon.getByAddress(context, "AA:BB:CC:DD:EE:99"));

        keys.delete();
        assertEquals(1, WarnBeacon.getAll(context).size());
        assertNull(WarnBeacon.getByAddress(context, "AA:BB:CC:DD:EE:01"));
    }

    @Test
    public void upgradeKeepsTheStoredBeacons() {
        beacon("Clés", "AA:BB:CC:DD:EE:01");
        // Opening DbQuery at version 4 over the database that beacon just wrote must keep its
        // rows.
        DbQuery upgraded = new DbQuery(context, 4);
        assertEquals(4, upgraded.GetDbVersion());
        Cursor c = upgraded.GetDbR().rawQuery("Select NAME from WarnBeacon", null);
        assertTrue(c.moveToFirst());
        assertEquals("Clés", c.getString(0));
        c.close();
        upgraded.CloseDb();
    }
}
