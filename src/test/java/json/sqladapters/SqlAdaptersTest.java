/*
 * Registers the SQL date, time and timestamp adapter factories with Gson. The tests check round
 * trips through the string forms, null handling, that each factory declines other types, and the
 * error raised for text that cannot be parsed. The default locale is swapped to US for each test
 * and restored afterward.
 */
package json.sqladapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Locale;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SqlAdaptersTest {
    private Locale saved;
    private Gson gson;

    @Before
    public void setUp() {
        // The adapters format with the default locale's month names and AM/PM markers.
        saved = Locale.getDefault();
        Locale.setDefault(Locale.US);
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(SqlDateAdapter.FACTORY)
                .registerTypeAdapterFactory(SqlTimeAdapter.FACTORY)
                .registerTypeAdapterFactory(TimestampAdapter.FACTORY)
                .create();
    }

    @After
    public void tearDown() {
        Locale.setDefault(saved);
    }

    private static long at(int year, int month, int day, int hour, int minute, int second) {
        // clear() zeroes every field, milliseconds included, so the instant is exactly the given
        // local time; months are 0-based, hence the Calendar constants.
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month, day, hour, minute, second);
        return c.getTimeInMillis();
    }

    @Test
    public void sqlDateWritesAndReads() {
        Date date = new Date(at(2024, Calendar.MARCH, 5, 0, 0, 0));
        // Under the US locale, 5 March 2024 formats as "Mar 5, 2024" and parses back to an equal
        // Date.
        assertEquals("\"Mar 5, 2024\"", gson.toJson(date));
        assertEquals(date, gson.fromJson("\"Mar 5, 2024\"", Date.class));
        // JSON null reads as a null Date rather than an error.
        assertNull(gson.fromJson("null", Date.class));
    }

    @Test
    public void sqlTimeWritesAndReads() {
        Time time = new Time(at(1970, Calendar.JANUARY, 1, 15, 4, 5));
        // 15:04:05 formats in 12-hour form as "03:04:05 PM"; the date part is 1 January 1970 local
        // time, so parsing back yields an equal Time.
        assertEquals("\"03:04:05 PM\"", gson.toJson(time));
        assertEquals(time, gson.fromJson("\"03:04:05 PM\"", Time.class));
    }

    @Test
    public void timestampGoesThroughTheDateAdapter() {
        Timestamp ts = new Timestamp(at(2024, Calendar.MARCH, 5, 15, 4, 5));
        String json = gson.toJson(ts);
        // A Timestamp must serialize exactly like the java.util.Date at the same millisecond; its
        // milliseconds are zero, so reading it back gives an equal Timestamp.
        assertEquals(gson.toJson(new java.util.Date(ts.getTime())), json);
        assertEquals(ts, gson.fromJson(json, Timestamp.class));
    }

    @Test
    public void factoriesAnswerOnlyTheirType() {
        // Each factory returns null for a type it does not handle, which lets Gson try the next
        // factory.
        assertNull(SqlDateAdapter.FACTORY.create(gson, TypeToken.get(String.class)));
        assertNull(SqlTimeAdapter.FACTORY.create(gson, TypeToken.get(Date.class)));
        assertNull(TimestampAdapter.FACTORY.create(gson, TypeToken.get(Time.class)));
    }

    @Test
    public void badStringIsASyntaxError() {
        JsonSyntaxException e = assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"not a date\"", Date.class));
        // The message names the input, the SQL type and the JSON path, here the root "$".
        assertEquals("Failed parsing 'not a date' as SQL Date; at path $", e.getMessage());
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"25:99\"", Time.class));
        assertThrows(JsonSyntaxException.class, () -> gson.fromJson("\"yesterday\"", Timestamp.class));
    }
}
