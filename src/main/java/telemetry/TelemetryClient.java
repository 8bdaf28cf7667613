/*
 * Client for sending telemetry records: a static API descriptor named "ClientTelemetry.API" is
 * built once from a ServiceKey and a TelemetryClientBuilder, and sendTelemetry wraps one
 * TelemetryData in a request and enqueues it through ClientBase.
 */
package telemetry;

import app.video.channel.TelemetryCallFactory;

import client.ClientBase;
import client.ClientCallbacks;
import client.ClientListener;

import features.Features;

import keys.ServiceKey;

import request.RequestBuilder;

import session.SessionHolder;

import support.TextWatcherHelper;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.internal.TelemetryData;

public final class TelemetryClient extends ClientBase {
    public static final TextWatcherHelper clientTelemetryApi;

    static {
        ServiceKey serviceKey = new ServiceKey();
        TelemetryClientBuilder clientBuilder = new TelemetryClientBuilder(0);
        clientTelemetryApi = new TextWatcherHelper("ClientTelemetry.API", clientBuilder, serviceKey);
    }

    public final SessionHolder sendTelemetry(TelemetryData telemetryData) {
        RequestBuilder requestBuilder = new RequestBuilder();
        requestBuilder.autoResolve = true;
        requestBuilder.method = 0;
        requestBuilder.features = new Feature[]{Features.TELEMETRY_FEATURE};
        // This second write wins, so build() sees autoResolve false.
        requestBuilder.autoResolve = false;
        requestBuilder.call = new TelemetryCallFactory(15, telemetryData);
        // Returns enqueue's SessionHolder unchanged; the request carries the telemetry feature and
        // a TelemetryCallFactory holding the data.
        return enqueue(2, requestBuilder.build());
    }

    public TelemetryClient(final Context context, final TextWatcherHelper api, final ClientCallbacks clientCallbacks, final ClientListener clientListener) {
        super(context, api, clientCallbacks, clientListener);
    }
}
