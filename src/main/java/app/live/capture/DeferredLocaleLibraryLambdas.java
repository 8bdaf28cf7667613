/*
 * Runs one of three bodies chosen by $mode. Modes 1 and 2 take a logger, a record holder, a
 * payload and a string from the arg$ fields. They attach the payload to the holder and build a
 * ScannerApiPlugin from the logger's settings, a session label and the cached system locale tags,
 * then store it on the record and submit the record to the logger's sink. Any other mode,
 * including the 3 the constructor sets, closes an open menu popup and then runs a menu entry's
 * action when the entry is enabled and has a submenu.
 */
package app.live.capture;

import app.chatroom.ListBuilder;
import app.chatroom.TaskState;
import app.codec.EventLogger;
import app.codec.EventPayload;
import app.codec.FrozenList;
import app.codec.SessionInfo;
import app.codecs.LegacyCursor;
import app.codecs.LegacyEventLogger;
import app.codecs.LegacyList;
import app.codecs.LegacyListBase;
import app.codecs.LegacyPayload;
import app.codecs.LegacySessionInfo;
import app.codecs.LegacyStrings;
import app.scanner.ScannerApiPlugin;
import app.video.cache.LogRecord;
import defaults.Defaults;
import guards.GuardConfig;
import guards.Guards;
import holders.ConnectivityHolder;
import locales.LocaleListImpl;
import locales.LocaleListWrapper;
import locales.LocaleSupport;
import menu.CascadingPopup;
import menu.MenuContainer;
import menu.MenuEntry;
import menu.MenuPopupInfo;
import payload.PayloadPair;
import records.RecordPair;

import android.content.res.Resources;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Locale;

/**
 * Behavior depends on $mode: 0 removes a one-shot draw listener and schedules the callback, 1 and
 * 2 fill and submit a log record, and 3 closes a popup and then opens a submenu.
 *
 * DeferredLocaleTask's kinds 1 to 3, moved here unchanged: bodies of bundled-library lambdas (two
 * shaded copies of ML Kit's internal log-event builder with the LocaleListCompat lookup, and
 * appcompat's CascadingMenuPopup submenu runnable) that the shrinker merged into that class. No SDK
 * job uses them; this file stays out of the build.
 */
final class DeferredLocaleLibraryLambdas {
    /**
     * Selects the branch of run: 1 and 2 pick the two log-record bodies, and every other value
     * falls to the menu body in the default branch.
     */
    public int $mode;
    /**
     * The four arguments are untyped and each branch casts them to its own types, so a mode paired
     * with arguments of other types fails with a ClassCastException inside run.
     */
    public Object arg$0;
    public Object arg$1;
    public Object arg$2;
    public Object arg$3;

    /**
     * Sets up the menu body, since mode 3 reaches run's default branch: arg$3 holds the object
     * whose owner is the popup, arg$0 the popup info to close (it may be null), arg$1 the entry,
     * and arg$2 the container that performs the entry's action.
     */
    public DeferredLocaleLibraryLambdas(ConnectivityHolder e, MenuPopupInfo b, MenuEntry c1, MenuContainer d) {
        this.$mode = 3;
        this.arg$3 = e;
        this.arg$0 = b;
        this.arg$1 = c1;
        this.arg$2 = d;
    }

    public final void run() {
        int i = this.$mode;
        // Both locale loops below start from this index, so each builds its tag list from the
        // first locale.
        int index = 0;
        switch (i) {
            case 1: {
                EventLogger eventLogger = (EventLogger) this.arg$0;
                LogRecord logRecord = (LogRecord) this.arg$1;
                EventPayload eventPayload = (EventPayload) this.arg$2;
                String handler = (String) this.arg$3;
                // Attaches the event payload to the record's pair; the same pair's session then
                // supplies the label.
                PayloadPair payloadPair = (PayloadPair) logRecord.payloadHolder;
                payloadPair.payload = eventPayload;
                SessionInfo sessionInfo = (SessionInfo) payloadPair.session;
                String str;
                // A null session, a null label or an empty label all give "NA", and any other
                // label is kept after a non-null check; for example "" yields "NA" and "abc" stays
                // "abc".
                if (sessionInfo != null && (str = sessionInfo.label) != null && !str.isEmpty()) {
                    Guards.ensureNonNull(str);
                } else {
                    str = "NA";
                }
                // Each run makes a new plugin that copies the logger's base URL, token and upload
                // client and becomes the record's details.
                ScannerApiPlugin scannerApiPlugin = new ScannerApiPlugin();
                scannerApiPlugin.baseUrlProvider = eventLogger.baseUrl;
                scannerApiPlugin.tokenProvider = eventLogger.token;
                FrozenList locales;
                // The system locale tags are collected once and cached on the logger class.
                synchronized (EventLogger.class) {
                    locales = EventLogger.cachedLocales;
                    // Only a run that finds no cached list builds one, and every later run reuses
                    // it unchanged; doing the check and the store under one lock means concurrent
                    // runs build the list once.
                    if (locales == null) {
                        // Reads the locales from the system Resources' configuration and wraps
                        // them so the loop can read them by index.
                        LocaleList list = LocaleSupport.fromConfiguration(Resources.getSystem().getConfiguration());
                        LocaleListWrapper wrapper = new LocaleListWrapper(new LocaleListImpl(list));
                        ListBuilder builder = new ListBuilder(1);
                        // Adds each locale's BCP 47 language tag in list order, for example en-US
                        // and then fr-FR.
                        for (; index < wrapper.size(); index++) {
                            Locale locale = wrapper.impl.list.get(index);
                            GuardConfig config = Defaults.config;
                            builder.add(locale.toLanguageTag());
                        }
                        locales = builder.build();
                        EventLogger.cachedLocales = locales;
                    }
                }
                scannerApiPlugin.acceptLanguageProvider = locales;
                scannerApiPlugin.jsonMediaType = Boolean.TRUE;
                scannerApiPlugin.configProvider = str;
                scannerApiPlugin.unauthorizedHandler = handler;
                // An explicit version override wins; without one, the value comes from
                // versionSource.
                scannerApiPlugin.retryPredicate = eventLogger.versionOverride.isPresent() ? (String) eventLogger.versionOverride.get() : eventLogger.versionSource.value();
                scannerApiPlugin.httpClient = 10;
                scannerApiPlugin.uploadHttpClient = eventLogger.uploadClient;
                logRecord.details = scannerApiPlugin;
                // The record is submitted only after details is filled, so the sink gets it
                // complete.
                eventLogger.sink.submit(logRecord);
                return;
            }
            case 2: {
                LegacyEventLogger legacyEventLogger = (LegacyEventLogger) this.arg$0;
                TaskState taskState = (TaskState) this.arg$1;
                LegacyPayload legacyPayload = (LegacyPayload) this.arg$2;
                String handler = (String) this.arg$3;
                // Same flow as mode 1, on the legacy logger types: the payload goes into the task
                // state's first pair, and the finished plugin goes into its second.
                RecordPair recordPair = (RecordPair) taskState.first;
                recordPair.payload = legacyPayload;
                LegacySessionInfo sessionInfo = (LegacySessionInfo) recordPair.session;
                String str2;
                // Same label rule as mode 1: a missing session or a null or empty label becomes
                // "NA".
                if (sessionInfo != null) {
                    str2 = sessionInfo.label;
                    int marker = LegacyStrings.marker;
                    if (str2 == null || str2.isEmpty()) {
                        str2 = "NA";
                    }
                } else {
                    str2 = "NA";
                }
                ScannerApiPlugin scannerApiPlugin2 = new ScannerApiPlugin();
                scannerApiPlugin2.baseUrlProvider = legacyEventLogger.baseUrl;
                scannerApiPlugin2.tokenProvider = legacyEventLogger.token;
                LegacyList locales;
                synchronized (LegacyEventLogger.class) {
                    locales = LegacyEventLogger.cachedLocales;
                    if (locales == null) {
                        LocaleList list = LocaleSupport.fromConfiguration(Resources.getSystem().getConfiguration());
                        LocaleListWrapper wrapper = new LocaleListWrapper(new LocaleListImpl(list));
                        // Tags are collected in an array that starts with four slots and grows
                        // only when the next tag does not fit.
                        Object[] tags = new Object[4];
                        int count = 0;
                        while (index < wrapper.size()) {
                            Locale locale = wrapper.impl.list.get(index);
                            GuardConfig config = Defaults.config;
                            String tag = locale.toLanguageTag();
                            tag.getClass();
                            int next = count + 1;
                            int length = tags.length;
                            // Grows the array by about half, or to the next power of two if that is not enough.
                            if (length < next) {
                                // For example, with all 4 slots full the fifth tag grows the array
                                // to 4 + 2 + 1 = 7 slots, and at 7 full the eighth tag grows it to
                                // 7 + 3 + 1 = 11.
                                int newLength = length + (length >> 1) + 1;
                                if (newLength < next) {
                                    // This fallback is taken only when the growth step falls short
                                    // of next; the new length is then twice the highest power of
                                    // two not above count.
                                    int highestOneBit = Integer.highestOneBit(count);
                                    newLength = highestOneBit + highestOneBit;
                                }
                                // A length past Integer.MAX_VALUE wraps negative, so it is capped
                                // at Integer.MAX_VALUE.
                                if (newLength < 0) {
                                    newLength = Integer.MAX_VALUE;
                                }
                                tags = Arrays.copyOf(tags, newLength);
                            }
                            tags[count] = tag;
                            index++;
                            count = next;
                        }
                        LegacyCursor cursor = LegacyListBase.emptyCursor;
                        // No locales gives the shared LegacyList.EMPTY; otherwise the list is made
                        // from the array and its filled count.
                        if (count == 0) {
                            locales = LegacyList.EMPTY;
                        } else {
                            locales = new LegacyList(count, tags);
                        }
                        LegacyEventLogger.cachedLocales = locales;
                    }
                }
                scannerApiPlugin2.acceptLanguageProvider = locales;
                scannerApiPlugin2.jsonMediaType = Boolean.TRUE;
                scannerApiPlugin2.configProvider = str2;
                scannerApiPlugin2.unauthorizedHandler = handler;
                scannerApiPlugin2.retryPredicate = legacyEventLogger.versionOverride.isPresent() ? (String) legacyEventLogger.versionOverride.get() : legacyEventLogger.versionSource.value();
                scannerApiPlugin2.httpClient = 10;
                scannerApiPlugin2.uploadHttpClient = legacyEventLogger.uploadClient;
                taskState.second = scannerApiPlugin2;
                // As in mode 1, the record is submitted only after the task state's second holds
                // the plugin.
                legacyEventLogger.sink.submit(taskState);
                return;
            }
            default: {
                // The popup is reached through arg$3's owner field; its closing flag is toggled
                // below.
                CascadingPopup cascadingPopup = (CascadingPopup) ((ConnectivityHolder) this.arg$3).owner;
                MenuEntry menuEntry = (MenuEntry) this.arg$1;
                MenuPopupInfo popupInfo = (MenuPopupInfo) this.arg$0;
                // When popup info is present, its menu is closed with closing set to true only for
                // that call; when it is null, no close happens.
                if (popupInfo != null) {
                    cascadingPopup.closing = true;
                    popupInfo.menu.close(false);
                    cascadingPopup.closing = false;
                }
                // The entry's action runs only when the entry is enabled and has a submenu;
                // otherwise run returns with nothing more done.
                if (menuEntry.isEnabled() && menuEntry.hasSubMenu()) {
                    ((MenuContainer) this.arg$2).performItemAction(menuEntry, null, 4);
                }
                return;
            }
        }
    }
}
