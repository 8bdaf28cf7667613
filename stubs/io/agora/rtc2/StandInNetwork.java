package io.agora.rtc2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Part of the Agora RTC stand-in (not in the real SDK): the "network" the stand-in engine talks
 * to. It knows which uids broadcast in which channel (hosts published here by a test or by the
 * backend stand-in, plus every stand-in engine connection joined as broadcaster) and which engine
 * connections are in each channel, and it runs every engine callback on one event thread, in
 * order.
 */
public final class StandInNetwork {
    static final Object LOCK = new Object();
    /** channel → broadcasting uid → camera on. */
    static final Map<String, LinkedHashMap<Integer, Boolean>> BROADCASTERS = new LinkedHashMap<>();
    static final List<StandInEngine.Session> SESSIONS = new ArrayList<>();
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "agora-standin-events");
        t.setDaemon(true);
        return t;
    });

    private StandInNetwork() {
    }

    static void post(Runnable event) {
        EVENTS.execute(event);
    }

    /** A remote user starts broadcasting (camera on) in the channel; connections there see it join. */
    public static void publish(String channel, int uid) {
        synchronized (LOCK) {
            BROADCASTERS.computeIfAbsent(channel, c -> new LinkedHashMap<>()).put(uid, Boolean.TRUE);
            for (StandInEngine.Session s : sessionsIn(channel)) {
                s.remoteJoined(uid);
            }
        }
    }

    /** The remote user leaves the channel; connections there see it go offline (reason 0, quit). */
    public static void unpublish(String channel, int uid) {
        synchronized (LOCK) {
            Map<Integer, Boolean> users = BROADCASTERS.get(channel);
            if (users == null || users.remove(uid) == null) {
                return;
            }
            for (StandInEngine.Session s : sessionsIn(channel)) {
                s.remoteLeft(uid, 0);
            }
        }
    }

    /** The remote user turns its camera off or on; connections there get onUserMuteVideo and a video state change. */
    public static void setCamera(String channel, int uid, boolean on) {
        synchronized (LOCK) {
            Map<Integer, Boolean> users = BROADCASTERS.get(channel);
            if (users == null || !users.containsKey(uid)) {
                return;
            }
            users.put(uid, on);
            for (StandInEngine.Session s : sessionsIn(channel)) {
                s.remoteCamera(uid, on);
            }
        }
    }

    /**
     * The token of every connection in the channel runs out: onTokenPrivilegeWillExpire(token)
     * first; with {@code expired} also onRequestToken, as the real engine does once it has expired.
     */
    public static void expireToken(String channel, boolean expired) {
        synchronized (LOCK) {
            for (StandInEngine.Session s : sessionsIn(channel)) {
                s.tokenExpiring(expired);
            }
        }
    }

    /** Uids broadcasting in the channel, in the order they started. */
    public static Set<Integer> broadcasters(String channel) {
        synchronized (LOCK) {
            Map<Integer, Boolean> users = BROADCASTERS.get(channel);
            return users == null ? new LinkedHashSet<>() : new LinkedHashSet<>(users.keySet());
        }
    }

    /** Channels that stand-in engine connections are in now. */
    public static Set<String> joinedChannels() {
        synchronized (LOCK) {
            Set<String> out = new LinkedHashSet<>();
            for (StandInEngine.Session s : SESSIONS) {
                out.add(s.channel);
            }
            return out;
        }
    }

    /**
     * What each connection in the channel lets through from the broadcaster uid now, one entry a
     * connection: "av" audio and video, "a" audio only, "v" video only, "-" neither.
     */
    public static List<String> media(String channel, int uid) {
        synchronized (LOCK) {
            List<String> out = new ArrayList<>();
            for (StandInEngine.Session s : sessionsIn(channel)) {
                boolean audio = s.subscribeAudio && !s.allAudioMuted && !s.mutedAudio.contains(uid);
                boolean video = s.subscribeVideo && !s.allVideoMuted && !s.mutedVideo.contains(uid);
                out.add(audio || video ? (audio ? "a" : "") + (video ? "v" : "") : "-");
            }
            return out;
        }
    }

    /** Waits until every callback posted so far has run. */
    public static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        EVENTS.execute(done::countDown);
        done.await(5, TimeUnit.SECONDS);
    }

    /** Forgets every broadcaster and connection (between tests); the engine, if any, should be destroyed first. */
    public static void reset() {
        synchronized (LOCK) {
            BROADCASTERS.clear();
            SESSIONS.clear();
        }
    }

    static List<StandInEngine.Session> sessionsIn(String channel) {
        List<StandInEngine.Session> out = new ArrayList<>();
        for (StandInEngine.Session s : SESSIONS) {
            if (s.channel.equals(channel)) {
                out.add(s);
            }
        }
        return out;
    }
}
