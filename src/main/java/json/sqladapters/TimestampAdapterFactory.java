/*
 * Supplies a TimestampAdapter only for the exact raw type Timestamp, built on whatever Date
 * adapter the Gson instance returns. Any other type gets null, so Gson keeps searching its other
 * factories.
 */
package json.sqladapters;

import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.Gson;

import java.sql.Timestamp;
import java.util.Date;

public class TimestampAdapterFactory implements TypeAdapterFactory {
  @Override
  public final TypeAdapter create(Gson gson, com.google.gson.reflect.TypeToken type) {
    TypeAdapter t = (type.getRawType() == Timestamp.class)
        ? new TimestampAdapter(gson.getAdapter(com.google.gson.reflect.TypeToken.get(Date.class)))
        : null;
    return t;
  }
}
