package json.sqladapters;

import G4.G_2;
import G4.H_2;
import G4.n_2;
import G4.r_2;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public final class SqlTimeAdapter extends G_2 {

  public static final H_2 FACTORY = new H_2() {
    @Override
    public final G_2 create(n_2 gson, N4.a_2 type) {
      return type.a == java.sql.Time.class
          ? new SqlTimeAdapter()
          : null;
    }
  };

  /**
   * Twelve-hour clock with an AM/PM marker; without the "a" field, afternoon times would parse as
   * morning. Access is locked because SimpleDateFormat is not thread-safe.
   */
  public final SimpleDateFormat format = new SimpleDateFormat("hh:mm:ss a");

  private SqlTimeAdapter() {}

  @Override
  public Object b(O4.a_2 in) {
    if (in.f0() == O4.b_2.NULL) {
      in.b0();
      return null;
    }
    String s = in.d0();
    synchronized (this) {
      TimeZone originalTimeZone = format.getTimeZone(); // Save the original time zone
      try {
        Date date = format.parse(s);
        // Only the time of day is parsed, so the Time carries the epoch day in the format's zone.
        return new java.sql.Time(date.getTime());
      } catch (ParseException e) {
        throw new r_2("Failed parsing '" + s + "' as SQL Time; at path " + in.B(), e);
      } finally {
        format.setTimeZone(originalTimeZone); // Restore the original time zone
      }
    }
  }

  @Override
  public void c(O4.c_2 out, Object value) throws IOException {
    java.sql.Time time = (java.sql.Time) value;
    if (time == null) {
      out.A();
      return;
    }
    String timeFormatAsString;
    synchronized (this) {
      timeFormatAsString = format.format(time);
    }
    out.Z(timeFormatAsString);
  }
}
