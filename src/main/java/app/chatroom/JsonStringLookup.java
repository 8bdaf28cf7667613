package app.chatroom;

import org.json.JSONObject;

/**
 * All three kinds behave the same. A missing key yields "" rather than null.
 */
public final class JsonStringLookup extends b7.i_2 implements a7.l_2 {

    public final int $kind;
    public final JSONObject json;

    public JsonStringLookup(int $kind, JSONObject json) {
        super(1);
        this.$kind = $kind;
        this.json = json;
    }

    @Override
    public Object invoke(Object __arg) {
        switch ($kind) {
        case 0:
            String it = (String) __arg;
        b7.h_2.f(it, "it");
        return json.optString(it);
        case 1:
            String it2 = (String) __arg;
        b7.h_2.f(it2, "it");
        return json.optString(it2);
        default:
            String it3 = (String) __arg;
        b7.h_2.f(it3, "it");
        return json.optString(it3);
        }
    }
}
