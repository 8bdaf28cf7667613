package app.dispatch2;

import android.util.Log;

import java.util.List;

/**
 * Small static helpers shared by the SDK: the string builders of generated toString methods and
 * the diagnostic traces of room entering (written to the log under the tag "LiveDiag").
 */
public final class Diagnostics {
    private static final String TAG = "LiveDiag";

    private Diagnostics() {
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** Appends the value and the closing char, then returns the whole text. */
    public static String finish(StringBuilder sb, Object value, char close) {
        sb.append(value);
        sb.append(close);
        return sb.toString();
    }

    public static String appendValue(StringBuilder sb, Object value, char close) {
        return finish(sb, value, close);
    }

    /** Appends the value, then the fixed tail that stands for the redacted fields. */
    public static String appendRedacted(Object value, String tail, StringBuilder sb) {
        sb.append(value);
        sb.append(tail);
        return sb.toString();
    }

    public static void reportError(int code, String event, String roomId, String detail) {
        Log.w(TAG, event + " code=" + code + " room=" + roomId + " " + detail);
    }

    public static void trace(String line) {
        Log.i(TAG, line);
    }

    /** The rooms around the current index, the current one in brackets, e.g. "2:[a,b,[c],d]". */
    public static String describeWindow(int index, List<String> roomIds) {
        StringBuilder sb = new StringBuilder().append(index).append(":[");
        int from = Math.max(0, index - 2);
        int to = Math.min(roomIds.size(), index + 3);
        for (int i = from; i < to; i++) {
            if (i > from) sb.append(',');
            sb.append(i == index ? "[" + roomIds.get(i) + "]" : roomIds.get(i));
        }
        return sb.append(']').toString();
    }

    public static void reportEvent(String event, int index, String roomId, String sessionRoomId, String channel,
                                   int generation, String window, String detail) {
        Log.i(TAG, event + " idx=" + index + " room=" + roomId + " session=" + sessionRoomId + " channel=" + channel
                + " gen=" + generation + " window=" + window + " " + detail);
    }
}
