package io.agora.rtc2;

import android.content.Context;

/** Stand-in for Agora RTC 4.x {@code io.agora.rtc2.RtcEngineConfig} (not served): engine creation settings. */
public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
}
