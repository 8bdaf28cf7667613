/*
 * Loads pages of rooms from four feed endpoints, and the live state of one room, by sending GET
 * requests through AuthManager.requestWithDefaults with the object from SdkRuntime.requireAuth().
 * Each feed method sends page and page_size and checks that the response code is 0. It then walks
 * data.list and hands the objects to parseRoom, which uses readInt and the DomainRouter to build
 * each FeedRoom. A non-zero code, a missing data object or a missing list gives an empty FeedPage
 * with hasMore false. Any thrown exception leaves the method unchanged through sneakyThrow.
 */
package app.codec;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.account.AuthManager;
import app.bridge.SdkRuntime;
import kotlin.collections.EmptyList;
import app.dispatch2.Diagnostics;
import app.domains.DomainRouter;
import app.feed.FeedPage;
import app.feed.FeedRoom;
import app.logging.BridgeLogger;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public abstract class LiveFeedRepo {

    /**
     * Asks for 20 rooms per page. hasMore comes from has_more when the server sends it; otherwise
     * a full page counts as more. That count is taken after parseRoom drops items, so 20 raw items
     * with one missing room_id give 19 rooms and hasMore false. The second FeedPage argument,
     * which fetchRecommendFeed fills with the pool token, is always empty here.
     */
    public static FeedPage fetchDiscoverFeed(int page) {
        try {
            JSONObject body = new JSONObject().put("page", page).put("page_size", 20);
            SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
            JSONObject json = AuthManager.requestWithDefaults(SdkRuntime.requireAuth(), "GET", "/room/api/v1/discover/feed", body, null, null, 56);
            // A response without a code reads as -1 and so counts as a failure.
            if (json.optInt("code", -1) != 0) {
                BridgeLogger.warn("LiveFeedRepo", "discover/feed failed code=" + json.optInt("code", -1) + " msg=" + json.optString("message"), null);
                return new FeedPage(EmptyList.INSTANCE, "", page, false);
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return new FeedPage(EmptyList.INSTANCE, "", page, false);
            }
            JSONArray list = data.optJSONArray("list");
            if (list == null) {
                return new FeedPage(EmptyList.INSTANCE, "", page, false);
            }
            ArrayList<FeedRoom> rooms = new ArrayList<>(list.length());
            int length = list.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = list.optJSONObject(i);
                // Entries that are not objects, and items that parseRoom rejects, are skipped
                // rather than failing the whole page.
                if (item != null) {
                    FeedRoom room = parseRoom(item);
                    if (room != null) {
                        rooms.add(room);
                    }
                }
            }
            boolean hasMore = data.has("has_more") ? data.optBoolean("has_more") : rooms.size() >= 20;
            BridgeLogger.info("LiveFeedRepo", "discover/feed page=" + page + " size=" + rooms.size() + " hasMore=" + hasMore);
            return new FeedPage(rooms, "", page, hasMore);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Works like fetchDiscoverFeed, but with 15 rooms per page and a pool token passed between
     * calls. A blank token is left out of the request, and a non-blank pool_token in the response
     * replaces the one passed in. Every early return hands back the incoming token. For example,
     * passing "" and receiving "abc" returns "abc", while receiving a blank value returns ""
     * again.
     */
    public static FeedPage fetchRecommendFeed(int page, String poolToken) {
        try {
            // A null poolToken fails here, before any request is sent, and the catch below
            // rethrows that error unchanged.
            Intrinsics.checkNotNullParameter(poolToken, "poolToken");
            JSONObject body = new JSONObject().put("page", page).put("page_size", 15);
            if (!StringsKt.isBlank(poolToken)) {
                body.put("pool_token", poolToken);
            }
            SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
            JSONObject json = AuthManager.requestWithDefaults(SdkRuntime.requireAuth(), "GET", "/room/api/v1/recommend", body, null, null, 56);
            if (json.optInt("code", -1) != 0) {
                BridgeLogger.warn("LiveFeedRepo", "recommend failed code=" + json.optInt("code", -1) + " msg=" + json.optString("message"), null);
                return new FeedPage(EmptyList.INSTANCE, poolToken, page, false);
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return new FeedPage(EmptyList.INSTANCE, poolToken, page, false);
            }
            JSONArray list = data.optJSONArray("list");
            if (list == null) {
                return new FeedPage(EmptyList.INSTANCE, poolToken, page, false);
            }
            ArrayList<FeedRoom> rooms = new ArrayList<>(list.length());
            int length = list.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    FeedRoom room = parseRoom(item);
                    if (room != null) {
                        rooms.add(room);
                    }
                }
            }
            String next = data.optString("pool_token");
            if (!StringsKt.isBlank(next)) {
                poolToken = next;
            }
            // The fallback threshold is 15 to match page_size, so a page with 15 parsed rooms is
            // assumed to have another page after it.
            boolean hasMore = data.has("has_more") ? data.optBoolean("has_more") : rooms.size() >= 15;
            BridgeLogger.info("LiveFeedRepo", "recommend page=" + page + " size=" + rooms.size() + " hasMore=" + hasMore + " poolLen=" + poolToken.length());
            return new FeedPage(rooms, poolToken, page, hasMore);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Skips pages without live rooms until one has some or no more pages remain.
    public static FeedPage fetchFollowingFeed(int page) {
        // Each pass asks for one page of 20 followed rooms and keeps only the live ones. A page
        // with no live rooms that still reports more moves the loop on to page + 1. The result
        // carries the page number fetched last, so callers can go on from there. An error response
        // on any pass, including a later one, ends the loop with an empty page and hasMore false.
        while (true) {
            int currentPage = page;
            try {
                JSONObject body = new JSONObject().put("page", currentPage).put("page_size", 20);
                SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
                JSONObject json = AuthManager.requestWithDefaults(SdkRuntime.requireAuth(), "GET", "/room/api/v1/following", body, null, null, 56);
                if (json.optInt("code", -1) != 0) {
                    BridgeLogger.warn("LiveFeedRepo", "following failed code=" + json.optInt("code", -1) + " msg=" + json.optString("message"), null);
                    return new FeedPage(EmptyList.INSTANCE, "", page, false);
                }
                JSONObject data = json.optJSONObject("data");
                if (data == null) {
                    return new FeedPage(EmptyList.INSTANCE, "", page, false);
                }
                JSONArray list = data.optJSONArray("list");
                if (list == null) {
                    return new FeedPage(EmptyList.INSTANCE, "", page, false);
                }
                ArrayList<FeedRoom> rooms = new ArrayList<>(list.length());
                int length = list.length();
                for (int i = 0; i < length; i++) {
                    JSONObject item = list.optJSONObject(i);
                    if (item != null) {
                        // Liveness checks is_live first, then isLive, and otherwise requires
                        // room_status to equal 1, so an item with none of the three keys counts as
                        // offline. Items kept because of room_status still reach parseRoom, which
                        // marks them live because it finds neither boolean key.
                        boolean live = true;
                        if (item.has("is_live")) {
                            live = item.optBoolean("is_live");
                        } else if (item.has("isLive")) {
                            live = item.optBoolean("isLive");
                        } else if (item.optInt("room_status", 0) != 1) {
                            live = false;
                        }
                        if (live) {
                            FeedRoom room = parseRoom(item);
                            if (room != null) {
                                rooms.add(room);
                            }
                        }
                    }
                }
                // hasMore prefers has_more, then compares total with the rooms covered up to this
                // page, then falls back to the raw list length before the live filter. With total
                // 45, page 2 gives 45 > 40, so true; page 3 gives 45 > 60, so false.
                boolean hasMore = data.has("has_more") ? data.optBoolean("has_more") : data.has("total") ? data.optLong("total") > ((long) currentPage) * ((long) 20) : list.length() >= 20;
                BridgeLogger.info("LiveFeedRepo", "following page=" + currentPage + " raw=" + list.length() + " live=" + rooms.size() + " hasMore=" + hasMore);
                // Stops at the first page that has a live room, or when the server reports no more
                // pages; an empty page in between is never returned.
                if (!rooms.isEmpty() || !hasMore) {
                    return new FeedPage(rooms, "", page, hasMore);
                }
                page = currentPage + 1;
            } catch (Throwable e) {
                throw sneakyThrow(e);
            }
        }
    }

    /**
     * Follows the same flow as fetchDiscoverFeed against the follow/recommend endpoint, with 20
     * rooms per page and no live filter.
     */
    public static FeedPage fetchFollowRecommendFeed(int page) {
        try {
            JSONObject body = new JSONObject().put("page", page).put("page_size", 20);
            SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
            JSONObject json = AuthManager.requestWithDefaults(SdkRuntime.requireAuth(), "GET", "/room/api/v1/follow/recommend", body, null, null, 56);
            if (json.optInt("code", -1) != 0) {
                BridgeLogger.warn("LiveFeedRepo", "follow/recommend failed code=" + json.optInt("code", -1) + " msg=" + json.optString("message"), null);
                return new FeedPage(EmptyList.INSTANCE, "", page, false);
            }
            JSONObject data = json.optJSONObject("data");
            if (data == null) {
                return new FeedPage(EmptyList.INSTANCE, "", page, false);
            }
            JSONArray list = data.optJSONArray("list");
            if (list == null) {
                return new FeedPage(EmptyList.INSTANCE, "", page, false);
            }
            ArrayList<FeedRoom> rooms = new ArrayList<>(list.length());
            int length = list.length();
            for (int i = 0; i < length; i++) {
                JSONObject item = list.optJSONObject(i);
                if (item != null) {
                    FeedRoom room = parseRoom(item);
                    if (room != null) {
                        rooms.add(room);
                    }
                }
            }
            boolean hasMore = data.has("has_more") ? data.optBoolean("has_more") : rooms.size() >= 20;
            BridgeLogger.info("LiveFeedRepo", "follow/recommend page=" + page + " size=" + rooms.size() + " hasMore=" + hasMore);
            return new FeedPage(rooms, "", page, hasMore);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Returns null when the live state cannot be determined.
    public static Boolean fetchRoomAccessStatus(String roomId) {
        // A blank roomId returns null without sending a request. Code 6002 maps to false. Code 0
        // reads is_live and then isLive, and a key present with a JSON null counts as absent. Any
        // other code, a missing data object or neither key gives null. There is no catch here, so
        // exceptions from the request propagate directly.
        Intrinsics.checkNotNullParameter(roomId, "roomId");
        if (StringsKt.isBlank(roomId)) {
            return null;
        }
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        JSONObject json = AuthManager.requestWithDefaults(SdkRuntime.requireAuth(), "GET", Diagnostics.concat("/room/api/v1/rooms/", roomId, "/access-status"), null, null, null, 60);
        int code = json.optInt("code", -1);
        Boolean value = null;
        if (code == 6002) {
            value = false;
        } else if (code == 0) {
            JSONObject data = json.optJSONObject("data");
            if (data != null) {
                if (data.has("is_live") && !data.isNull("is_live")) {
                    value = Boolean.valueOf(data.optBoolean("is_live"));
                } else {
                    value = (data.has("isLive") && !data.isNull("isLive")) ? Boolean.valueOf(data.optBoolean("isLive")) : null;
                }
            }
        }
        BridgeLogger.info("LiveFeedRepo", "access-status room=" + roomId + " live=" + (value == null ? "unknown" : value));
        return value;
    }

    /**
     * Returns null when no room id is found. A positive numeric room_id is used as its decimal
     * text; otherwise the string form of room_id is taken, so a missing or blank value returns
     * null while 0 comes through as "0". A blank title or cover falls back to room_title or
     * room_cover. Cover and avatar both pass through resolveResourceUrl. Missing fields default to
     * empty strings or 0, and isLive defaults to true when neither is_live nor isLive is present.
     */
    public static FeedRoom parseRoom(JSONObject o) {
        long roomIdLong = o.optLong("room_id", 0L);
        String roomId = roomIdLong > 0 ? String.valueOf(roomIdLong) : null;
        if (roomId == null) {
            String rawRoomId = o.optString("room_id");
            Intrinsics.checkNotNull(rawRoomId);
            String tmp = StringsKt.isBlank(rawRoomId) ? null : rawRoomId;
            if (tmp == null) {
                return null;
            }
            roomId = tmp;
        }
        String title = o.optString("title");
        if (StringsKt.isBlank(title)) {
            title = o.optString("room_title");
        }
        String title2 = title;
        Intrinsics.checkNotNullExpressionValue(title2, "ifBlank(...)");
        SdkRuntime sdkRuntime = SdkRuntime.INSTANCE;
        DomainRouter requireDomainRouter = SdkRuntime.requireDomainRouter();
        String cover = o.optString("cover");
        if (StringsKt.isBlank(cover)) {
            cover = o.optString("room_cover");
        }
        Intrinsics.checkNotNullExpressionValue(cover, "ifBlank(...)");
        String cover2 = requireDomainRouter.resolveResourceUrl(cover);
        String nickname = o.optString("nickname");
        Intrinsics.checkNotNullExpressionValue(nickname, "optString(...)");
        DomainRouter requireDomainRouter2 = SdkRuntime.requireDomainRouter();
        String avatar = o.optString("avatar");
        Intrinsics.checkNotNullExpressionValue(avatar, "optString(...)");
        String resolveResourceUrl = requireDomainRouter2.resolveResourceUrl(avatar);
        // The host uid comes from rtc_host_uid when readInt gives a positive value, and otherwise
        // from host_rtc_uid. An item with neither key gets 0.
        int rtcHostUid = readInt("rtc_host_uid", o);
        Integer rtcHostUidInt = rtcHostUid > 0 ? Integer.valueOf(rtcHostUid) : null;
        int hostUid = rtcHostUidInt == null ? readInt("host_rtc_uid", o) : rtcHostUidInt.intValue();
        String rtcChannel = o.optString("rtc_channel");
        Intrinsics.checkNotNullExpressionValue(rtcChannel, "optString(...)");
        String rtcToken = o.optString("rtc_token");
        Intrinsics.checkNotNullExpressionValue(rtcToken, "optString(...)");
        int rtcTokenUid = o.optInt("rtc_token_uid", 0);
        long heat = o.optLong("heat", 0L);
        long updatedAt = TimeFieldReader.readTime(o);
        boolean isLive = o.has("is_live") ? o.optBoolean("is_live") : o.has("isLive") ? o.optBoolean("isLive") : true;
        int extra = ExtraFieldReader.readExtra(o);
        // The snake_case key wins when present and the camelCase key serves only as the default;
        // show_status and showStatus follow the same pattern.
        String liveKind = o.optString("live_kind", o.optString("liveKind"));
        Intrinsics.checkNotNullExpressionValue(liveKind, "optString(...)");
        int showStatus = o.optInt("show_status", o.optInt("showStatus", 0));
        return new FeedRoom(roomId, title2, cover2, nickname, resolveResourceUrl, hostUid, rtcChannel, rtcToken, rtcTokenUid, heat, updatedAt, isLive, extra, liveKind, showStatus);
    }

    // Reads a non-negative int from a number or numeric string; anything else gives 0.
    public static int readInt(String key, JSONObject object) {
        // Integer values are clamped at 0, so -5 gives 0. Other numbers are truncated to a long,
        // so 3.7 gives 3. A string must parse as a whole long, so "42" gives 42, while "4.2" and
        // "abc" give 0.
        if (!object.has(key) || object.isNull(key)) {
            return 0;
        }
        Object value = object.opt(key);
        if (value == null) {
            return 0;
        }
        if (value instanceof Integer) {
            return Math.max(((Number) value).intValue(), 0);
        }
        long number;
        if (value instanceof Long) {
            number = ((Number) value).longValue();
        } else if (value instanceof Number) {
            number = ((Number) value).longValue();
        } else if (value instanceof String) {
            Long parsed = StringsKt.toLongOrNull((String) value);
            if (parsed == null) {
                return 0;
            }
            number = parsed;
        } else {
            return 0;
        }
        // 2147483648 is one past Integer.MAX_VALUE, so the cast below cannot wrap; for example,
        // 3000000000 returns 0.
        if (number < 0 || number >= 2147483648L) {
            return 0;
        }
        return (int) number;
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original Throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e), which the
        // compiler accepts as ending the method.
        throw (T) thrown;
    }
}
