package json.sqladapters;

import G4.G_2;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.sql.Timestamp;
import java.util.Date;

public final class TimestampAdapter extends G_2 {
  public static final TimestampAdapterFactory FACTORY = new TimestampAdapterFactory();

  public final G_2 delegate;

  public TimestampAdapter(G_2 delegate) {
    this.delegate = delegate;
  }

  @Override
  public Object b(O4.a_2 in) throws O4.d_2, MalformedURLException, UnknownHostException {
    Date date = (Date) delegate.b(in);
    // A null Date stays null. A Timestamp built from milliseconds has no sub-millisecond
    // nanoseconds.
    return date != null ? new Timestamp(date.getTime()) : null;
  }

  @Override
  public void c(O4.c_2 out, Object value) throws IOException {
    // Written by the delegate as a plain Date; a non-Timestamp value fails the cast.
    delegate.c(out, (Timestamp) value);
  }
}
