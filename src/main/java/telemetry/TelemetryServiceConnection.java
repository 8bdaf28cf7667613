/*
 * Service connection for the client telemetry interface: it names the interface descriptor, wraps
 * the returned binder in a stub and reports the features and options the connection needs. The
 * constructor passes the config and both handlers to the superclass and keeps the TelemetryOptions
 * for building the bundle in p.
 */
package telemetry;

import features.Features;

import options.TelemetryOptions;

import request.ConnectionHandler;

import settings.ClientConfig;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;

public final class TelemetryServiceConnection extends com.google.android.gms.common.internal.a_2 {
    public final TelemetryOptions apiOptions;

    public TelemetryServiceConnection(Context context, Looper looper, ClientConfig clientConfig, TelemetryOptions telemetryOptions, ConnectionHandler connectionHandler, ConnectionHandler failureHandler) {
        super(context, looper, 270, clientConfig, connectionHandler, failureHandler);
        this.apiOptions = telemetryOptions;
    }

    @Override
    public final IInterface n(IBinder binder) {
        ClientTelemetryStub clientTelemetryStub;
        // A null binder gives null; when the binder lives in this process queryLocalInterface
        // returns the local ClientTelemetryStub, otherwise a new stub is built around the remote
        // binder.
        if (binder == null) {
            clientTelemetryStub = null;
        } else {
            IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            if (localInterface instanceof ClientTelemetryStub) {
                clientTelemetryStub = (ClientTelemetryStub) localInterface;
            } else {
                clientTelemetryStub = new ClientTelemetryStub(binder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
            }
        }
        return clientTelemetryStub;
    }

    @Override
    public final int j() {
        return 203400000;
    }

    @Override
    public final Feature[] o() {
        return Features.TELEMETRY_FEATURES;
    }

    @Override
    public final Bundle p() {
        TelemetryOptions telemetryOptions = this.apiOptions;
        // Reading apiOptions first makes a null options object fail here; the bundle gets an "api"
        // entry only when apiName is set and stays empty otherwise.
        telemetryOptions.getClass();
        Bundle bundle = new Bundle();
        String apiName = telemetryOptions.apiName;
        if (apiName != null) {
            bundle.putString("api", apiName);
        }
        return bundle;
    }

    @Override
    public final String r() {
        // Must match the descriptor queried in n, or a local interface would never be found.
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String s() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean t() {
        return true;
    }
}
