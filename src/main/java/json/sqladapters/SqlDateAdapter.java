/*
 * Gson adapter that reads and writes java.sql.Date as text in the pattern "MMM d, yyyy", using one
 * SimpleDateFormat per adapter. FACTORY creates a new adapter only when the requested raw type is
 * exactly java.sql.Date. JSON null maps to Java null in both directions.
 */
package json.sqladapters;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * This type adapter supports java.sql.Date.
 */
public final class SqlDateAdapter extends TypeAdapter {

  public static final TypeAdapterFactory FACTORY = new TypeAdapterFactory() {
    @Override
    public final TypeAdapter create(Gson context, com.google.gson.reflect.TypeToken type) {
      // Returning null tells Gson this factory does not handle the type, so other factories are
      // asked; subclasses of java.sql.Date do not match.
      return type.getRawType() == java.sql.Date.class
          ? new SqlDateAdapter()
          : null;
    }
  };

  /**
   * Uses the default locale and time zone, so month abbreviations and the parsed instant depend on
   * the device settings.
   */
  public final SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateAdapter() {}

  @Override
  public Object read(com.google.gson.stream.JsonReader in) throws IOException {
    if (in.peek() == com.google.gson.stream.JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    String s = in.nextString();
    // SimpleDateFormat keeps mutable state and is not thread-safe, so parse and format both lock
    // this adapter.
    synchronized (this) {
      TimeZone originalTimeZone = format.getTimeZone(); // Save the original time zone
      try {
        java.util.Date utilDate = format.parse(s);
        return new java.sql.Date(utilDate.getTime());
      } catch (ParseException e) {
        throw new JsonSyntaxException("Failed parsing '" + s + "' as SQL Date; at path " + in.getPreviousPath(), e);
      } finally {
        format.setTimeZone(originalTimeZone); // Restore the original time zone
      }
    }
  }

  @Override
  public void write(com.google.gson.stream.JsonWriter out, Object value) throws IOException {
    java.sql.Date date = (java.sql.Date) value;
    if (date == null) {
      out.nullValue();
      return;
    }
    String dateFormatAsString;
    synchronized (this) {
      dateFormatAsString = format.format(date);
    }
    out.value(dateFormatAsString);
  }
}
