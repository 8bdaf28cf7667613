package json.sqladapters;

import G4.G_2;
import G4.H_2;
import G4.n_2;

import java.sql.Timestamp;
import java.util.Date;

public class TimestampAdapterFactory implements H_2 {
  @Override
  public final G_2 create(n_2 gson, N4.a_2 type) {
    // Only Timestamp is handled; reading and writing go through whatever gson returns for
    // Date.class.
    G_2 t = (type.a == Timestamp.class)
        ? new TimestampAdapter(gson.c(new N4.a_2<>(Date.class)))
        : null;
    return t;
  }
}
