/*
 * Builds a CountryCodeLoader on the application, sets its filter and calls loadInBackground
 * directly on the test thread. The cursor's column 1 holds the code and column 2 the name. The
 * tests check the full list against the country resource array and its leading rows, then check
 * filtering by name regardless of case and by code digits.
 */
package com.bralaro.register;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The country-code picker's list: codes and names paired from the resources, sorted by code, searched by either. */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeLoaderTest {

    private static Cursor load(String filter) {
        CountryCodeLoader loader = new CountryCodeLoader(RuntimeEnvironment.getApplication());
        loader.setFilterString(filter);
        // loadInBackground is called directly, with no LoaderManager, so the cursor comes back
        // synchronously.
        return loader.loadInBackground();
    }

    @Test
    public void listsEveryCountrySortedByCode() {
        Cursor all = load("");
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getStringArray(com.bralaro.qplatform.R.array.country_array).length, all.getCount());
        all.moveToFirst();
        // The first row is code 1, United States, and the next is code 7.
        assertEquals("1", all.getString(1));
        assertEquals("United States", all.getString(2));
        all.moveToNext();
        assertEquals("7", all.getString(1));
    }

    @Test
    public void searchesByCodeOrNameIgnoringCase() {
        Cursor byName = load("INDO");
        // Upper-case "INDO" matches exactly one country, Indonesia (62), so name matching ignores
        // case.
        assertEquals(1, byName.getCount());
        byName.moveToFirst();
        assertEquals("62", byName.getString(1));
        Cursor byCode = load("86");
        // "86" matches two rows, so a code matches anywhere inside a longer code. The last row is
        // Taiwan, whose code 886 contains 86.
        assertEquals(2, byCode.getCount());
        byCode.moveToLast();
        assertEquals("Taiwan", byCode.getString(2));
    }
}
