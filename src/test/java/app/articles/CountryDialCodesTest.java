/*
 * Checks CountryDialCodes: the full list starts with Afghanistan and is sorted by name ignoring
 * case, a search matches names ignoring case and also dial codes, and getDialCode maps a country
 * code in either case to its dial code, falling back to "+1" for an unknown or null code.
 */
package app.articles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import models.CountryInfo;

@RunWith(RobolectricTestRunner.class)
public class CountryDialCodesTest {

    @Test
    public void listsSearchesAndGivesCodesWithTheUsFallback() {
        ArrayList<CountryInfo> all = CountryDialCodes.getCountries();
        assertEquals("Afghanistan", all.get(0).getName());
        for (int i = 1; i < all.size(); i++) {
            assertTrue(all.get(i - 1).getName().compareToIgnoreCase(all.get(i).getName()) <= 0);
        }

        ArrayList<CountryInfo> found = CountryDialCodes.searchCountries("INDIA");
        assertEquals(2, found.size());
        assertEquals("British Indian Ocean Territory", found.get(0).getName());
        assertEquals("+91", found.get(1).getDialCode());
        // A dial-code query such as "+44" matches by code and yields four countries.
        assertEquals(4, CountryDialCodes.searchCountries("+44").size());

        assertEquals("+44-1534", CountryDialCodes.getDialCode("je"));
        assertEquals("+1", CountryDialCodes.getDialCode("XX"));
        assertEquals("+1", CountryDialCodes.getDialCode(null));
    }
}
