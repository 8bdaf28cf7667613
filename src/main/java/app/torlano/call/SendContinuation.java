/*
 * Suspension frame for TorlanoCallLauncher.startCall. On resume it stores the value in input,
 * marks the resume in the sign bit of stateBits and re-enters startCall with null arguments and
 * itself. The remaining fields hold values kept across suspension points.
 */
package app.torlano.call;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import host.DialogHolder;
import suspending.ContinuationImpl;

public final class SendContinuation extends ContinuationImpl {

    public final TorlanoCallLauncher service;

    public Object input;

    public Object result;

    public JSONObject data;

    public JSONObject payload;

    public Context context;

    public TorlanoCallLauncher owner;

    public DialogHolder dialog;

    public int stateBits;

    public SendContinuation(TorlanoCallLauncher torlanoCallLauncher, ContinuationImpl continuationImpl) {
        super(continuationImpl);
        this.service = torlanoCallLauncher;
    }

    @Override
    public final Object invokeSuspend(Object obj) throws JSONException {
        this.input = obj;
        // Setting the sign bit keeps the label in the lower bits.
        this.stateBits |= Integer.MIN_VALUE;
        return this.service.startCall(null, null, this);
    }
}
