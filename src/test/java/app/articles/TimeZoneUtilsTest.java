package app.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneUtilsTest {

    @Test
    public void searchFindsZonesByNameSortedByOffsetAndLocatesTheDeviceZone() {
        // Sets the JVM-wide default zone, which getCurrentZone is expected to report; it is not
        // restored afterwards.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        ArrayList<Map<String, Object>> found = TimeZoneUtils.searchTimeZones("kolkata");
        assertEquals(1, found.size());
        assertEquals("Asia/Kolkata", found.get(0).get("id"));
        // 19800000 ms is 5.5 hours, the UTC+05:30 offset, held in the map as an Integer.
        assertEquals(19800000, found.get(0).get("offset"));

        // A null query returns every zone, checked to be in non-decreasing offset order.
        ArrayList<Map<String, Object>> all = TimeZoneUtils.searchTimeZones(null);
        for (int i = 1; i < all.size(); i++) {
            assertTrue((Integer) all.get(i - 1).get("offset") <= (Integer) all.get(i).get("offset"));
        }
        Map<String, Object> current = TimeZoneUtils.getCurrentZone();
        assertEquals("Kolkata", current.get("name"));
        int index = TimeZoneUtils.indexOfZone(all, (String) current.get("id"));
        assertEquals("Asia/Kolkata", all.get(index).get("id"));
        // indexOfZone gives -1 for an id that is not in the list.
        assertEquals(-1, TimeZoneUtils.indexOfZone(all, "Nowhere/Town"));
    }
}
