/*
 * Gson adapter for java.sql.Time using the 12-hour pattern "hh:mm:ss a". JSON null reads and
 * writes as null, and other values pass through the adapter's single formatter under a lock on the
 * adapter.
 */
package json.sqladapters;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class SqlTimeAdapter extends TypeAdapter {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public final TypeAdapter create(Gson gson, com.google.gson.reflect.TypeToken type) {
      // Only the exact raw type java.sql.Time gets an adapter; null lets Gson consult its other
      // factories.
      return type.getRawType() == java.sql.Time.class
          ? new SqlTimeAdapter()
          : null;
    }
  };

  /**
   * hh is the 12-hour clock and a is the AM/PM marker, so "07:05:09 PM" parses to 19:05:09. Fields
   * absent from the pattern take their epoch defaults, and the marker text follows the default
   * locale.
   */
  public final SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeAdapter() {}

  @Override
  public Object read(com.google.gson.stream.JsonReader in) throws IOException {
    if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    synchronized (this) {
      TimeZone originalTimeZone = format.getTimeZone(); // Save the original time zone
      try {
        Date date = format.parse(s);
        return new java.sql.Time(date.getTime());
      } catch (ParseException e) {
        throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Time; at path " + in.getPreviousPath(), e);
      } finally {
        format.setTimeZone(originalTimeZone); // Restore the original time zone
      }
    }
  }

  @Override
  public void write(com.google.gson.stream.JsonWriter out, Object value) throws IOException {
    java.sql.Time time = (java.sql.Time) value;
    if (time == null) {
      out.nullValue();
      return;
    }
    String timeFormatAsString;
    synchronized (this) {
      timeFormatAsString = format.format(time);
    }
    out.value(timeFormatAsString);
  }
}
