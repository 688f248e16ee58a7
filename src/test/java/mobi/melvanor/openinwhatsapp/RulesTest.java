/*
 * Checks DatabaseHelper's numbers table and MainActivity's static dialing-code lookups directly,
 * with no activity started.
 */
package mobi.melvanor.openinwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules the jobs rest on: the numbers table and the dialing-code lookups. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void numbersComeBackNewestFirstOnceEachAndDeleteSparesTheOthers() {
        DatabaseHelper db = new DatabaseHelper(context);
        long first = db.insertNumber(new PhoneNumber("111"));
        long second = db.insertNumber(new PhoneNumber("222"));
        // A number already stored is refused with SQLiteConstraintException rather than getting a
        // second row.
        assertThrows(SQLiteConstraintException.class, () -> db.insertNumber(new PhoneNumber("111")));
        // Ids come back as a long, but getNumberById takes an int.
        assertEquals("222", db.getNumberById((int) second).getNumber());

        List<PhoneNumber> numbers = db.getAllNumbers();
        assertEquals(2, numbers.size());
        assertEquals(second, numbers.get(0).getId());
        assertEquals("222", numbers.get(0).getNumber());
        assertEquals(first, numbers.get(1).getId());
        // A number stored without a note reads back with the note unknown.
        assertEquals("unknown", numbers.get(1).getNote());

        // deleteNumber takes the id as a string; an id with no row deletes nothing.
        db.deleteNumber("99");
        assertEquals(2, db.getAllNumbers().size());
        db.deleteNumber(String.valueOf(second));
        // A deleted id, or one never given, has no number.
        assertNull(db.getNumberById((int) second));
        numbers = db.getAllNumbers();
        assertEquals(1, numbers.size());
        assertEquals("111", numbers.get(0).getNumber());
        // A deleted id is not given again, so a new number still sorts first.
        assertEquals(second + 1, db.insertNumber(new PhoneNumber("222")));
    }

    @Test
    public void dialingCodesAndCountriesLookEachOtherUp() {
        // Each pair is a country ISO code and its dialing code, checked in both directions.
        String[][] pairs = {{"FR", "33"}, {"DE", "49"}, {"US", "1"}, {"RU", "7"}, {"GB", "44"}, {"AU", "61"}};
        for (String[] pair : pairs) {
            assertEquals(pair[1], MainActivity.getDialingCode(context, pair[0]));
            // Where countries share a code, it turns into the first of them.
            assertEquals(pair[0], MainActivity.getCountryIso(context, pair[1]));
            assertTrue(MainActivity.isValidDialingCode(context, pair[1]));
        }
        // Canada and Kazakhstan share codes 1 and 7 with the US and Russia, so each maps to its
        // code, but the code maps back to US and RU.
        assertEquals("1", MainActivity.getDialingCode(context, "CA"));
        assertEquals("7", MainActivity.getDialingCode(context, "KZ"));
        // Only upper-case ISO codes match: lower-case fr and an empty string both give null.
        assertNull(MainActivity.getDialingCode(context, "fr"));
        assertNull(MainActivity.getDialingCode(context, ""));
        // 999 is no dialing code, and neither is an empty string.
        assertNull(MainActivity.getCountryIso(context, "999"));
        assertFalse(MainActivity.isValidDialingCode(context, "999"));
        assertFalse(MainActivity.isValidDialingCode(context, ""));
    }
}
