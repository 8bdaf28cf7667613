package json.sqladapters;

import G4.G_2;
import G4.H_2;
import G4.n_2;
import G4.r_2;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * This type adapter supports java.sql.Date.
 */
public final class SqlDateAdapter extends G_2 {

  public static final H_2 FACTORY = new H_2() {
    @Override
    public final G_2 create(n_2 context, N4.a_2 type) {
      return type.a == java.sql.Date.class
          ? new SqlDateAdapter()
          : null;
    }
  };

  /**
   * SimpleDateFormat is not thread-safe, so every use below holds this adapter's lock. The pattern
   * uses the default locale for month names, so parsed text must match that locale.
   */
  public final SimpleDateFormat format = new SimpleDateFormat("MMM d, yyyy");

  private SqlDateAdapter() {}

  @Override
  public Object b(O4.a_2 in) {
    if (in.f0() == O4.b_2.NULL) {
      in.b0();
      return null;
    }
    String s = in.d0();
    synchronized (this) {
      // Restoring in finally leaves the shared format's zone as it was, whether parsing succeeds
      // or throws.
      TimeZone originalTimeZone = format.getTimeZone(); // Save the original time zone
      try {
        java.util.Date utilDate = format.parse(s);
        return new java.sql.Date(utilDate.getTime());
      } catch (ParseException e) {
        throw new r_2("Failed parsing '" + s + "' as SQL Date; at path " + in.B(), e);
      } finally {
        format.setTimeZone(originalTimeZone); // Restore the original time zone
      }
    }
  }

  @Override
  public void c(O4.c_2 out, Object value) throws IOException {
    java.sql.Date date = (java.sql.Date) value;
    if (date == null) {
      out.A();
      return;
    }
    String dateFormatAsString;
    synchronized (this) {
      dateFormatAsString = format.format(date);
    }
    out.Z(dateFormatAsString);
  }
}
