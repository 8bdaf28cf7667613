/*
 * Converts java.sql.Timestamp through an adapter for java.util.Date. Reading wraps the delegate's
 * Date in a Timestamp with the same millisecond value. Writing hands the Timestamp, a Date
 * subclass, straight to the delegate.
 */
package json.sqladapters;

import com.google.gson.TypeAdapter;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;

public final class TimestampAdapter extends TypeAdapter {
  public static final TimestampAdapterFactory FACTORY = new TimestampAdapterFactory();

  public final TypeAdapter delegate;

  public TimestampAdapter(TypeAdapter delegate) {
    this.delegate = delegate;
  }

  @Override
  public Object read(com.google.gson.stream.JsonReader in) throws IOException {
    Date date = (Date) delegate.read(in);
    // A null from the delegate stays null instead of becoming a Timestamp.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override
  public void write(com.google.gson.stream.JsonWriter out, Object value) throws IOException {
    delegate.write(out, (Timestamp) value);
  }
}
