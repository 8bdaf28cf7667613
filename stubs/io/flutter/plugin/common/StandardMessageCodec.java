// Stand-in for io.flutter.plugin.common.StandardMessageCodec of the Flutter embedding (not
// served). Encodes null, booleans, numbers, strings, byte arrays, lists and maps with the type
// tags of Flutter's standard codec (sizes as in Flutter; no alignment padding).
package io.flutter.plugin.common;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Covers fewer types than Flutter's codec: big integers and typed number arrays are not handled,
 * so they fail to encode and to decode.
 */
public class StandardMessageCodec implements MessageCodec<Object> {
  public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

  @Override public ByteBuffer encodeMessage(Object message) {
    if (message == null) return null;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writeValue(out, message);
    ByteBuffer buffer = ByteBuffer.allocateDirect(out.size()).order(ByteOrder.nativeOrder());
    buffer.put(out.toByteArray());
    buffer.rewind();
    return buffer;
  }

  @Override public Object decodeMessage(ByteBuffer message) {
    if (message == null) return null;
    message.order(ByteOrder.nativeOrder());
    Object value = readValue(message);
    if (message.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    return value;
  }

  protected void writeValue(ByteArrayOutputStream out, Object value) {
    if (value == null) {
      out.write(0);
    } else if (value instanceof Boolean) {
      out.write((Boolean) value ? 1 : 2);
    } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      out.write(3);
      writeBytes(out, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(((Number) value).intValue()));
    } else if (value instanceof Long) {
      out.write(4);
      writeBytes(out, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong((Long) value));
    } else if (value instanceof Float || value instanceof Double) {
      out.write(6);
      writeBytes(out, ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putDouble(((Number) value).doubleValue()));
    } else if (value instanceof CharSequence) {
      out.write(7);
      writeBlob(out, value.toString().getBytes(StandardCharsets.UTF_8));
    } else if (value instanceof byte[]) {
      out.write(8);
      writeBlob(out, (byte[]) value);
    } else if (value instanceof List) {
      out.write(12);
      writeSize(out, ((List<?>) value).size());
      for (Object item : (List<?>) value) writeValue(out, item);
    } else if (value instanceof Map) {
      out.write(13);
      writeSize(out, ((Map<?, ?>) value).size());
      for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
        writeValue(out, entry.getKey());
        writeValue(out, entry.getValue());
      }
    } else {
      // BigInteger values and int, long, float or double arrays reach this branch and throw;
      // Flutter's codec encodes them.
      throw new IllegalArgumentException("Unsupported value: '" + value + "' of type '" + value.getClass() + "'");
    }
  }

  protected Object readValue(ByteBuffer buffer) {
    if (!buffer.hasRemaining()) throw new IllegalArgumentException("Message corrupted");
    int type = buffer.get();
    switch (type) {
      case 0: return null;
      case 1: return true;
      case 2: return false;
      case 3: return buffer.getInt();
      case 4: return buffer.getLong();
      case 6: return buffer.getDouble();
      case 7: return new String(readBlob(buffer), StandardCharsets.UTF_8);
      case 8: return readBlob(buffer);
      case 12: {
        int size = readSize(buffer);
        List<Object> list = new ArrayList<>(size);
        for (int i = 0; i < size; i++) list.add(readValue(buffer));
        return list;
      }
      case 13: {
        int size = readSize(buffer);
        Map<Object, Object> map = new HashMap<>();
        for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
        return map;
      }
      // The tags Flutter's codec uses for big integers and typed arrays also end here as
      // corrupted, where Flutter would decode them.
      default: throw new IllegalArgumentException("Message corrupted");
    }
  }

  private static void writeBytes(ByteArrayOutputStream out, ByteBuffer bytes) {
    out.write(bytes.array(), 0, bytes.capacity());
  }

  private static void writeBlob(ByteArrayOutputStream out, byte[] bytes) {
    writeSize(out, bytes.length);
    out.write(bytes, 0, bytes.length);
  }

  private static void writeSize(ByteArrayOutputStream out, int size) {
    if (size < 254) {
      out.write(size);
    } else if (size <= 0xffff) {
      out.write(254);
      writeBytes(out, ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putChar((char) size));
    } else {
      out.write(255);
      writeBytes(out, ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(size));
    }
  }

  private static int readSize(ByteBuffer buffer) {
    int size = buffer.get() & 0xff;
    if (size < 254) return size;
    return size == 254 ? buffer.getChar() : buffer.getInt();
  }

  private static byte[] readBlob(ByteBuffer buffer) {
    byte[] bytes = new byte[readSize(buffer)];
    buffer.get(bytes);
    return bytes;
  }
}
