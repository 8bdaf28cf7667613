/*
 * Builds one of three components, chosen by kind, each taking its context and Provider from the
 * shared ComponentContext. Kind 0 takes a ModuleKey and returns a CommonModuleInitializer. Kind 1
 * takes ModelOptions and returns a ModelClient with a ModelLoader built from the same options. Any
 * other kind takes ScannerOptions and returns a ScannerClient with a ScannerLoader. The argument
 * is cast without a check, so the wrong type for a kind throws ClassCastException.
 */
package module.loader;

import shared.ModelClient;
import shared.ModelLoader;
import shared.ModelOptions;

import support.ScannerClient;
import support.ScannerLoader;
import support.ScannerOptions;

import encoding.Encoding;

import lazy.Lambda;

import mlcommon.ComponentContext;
import mlcommon.ComponentTag;
import mlcommon.Provider;

import transport.Destination;

import transportruntime.TransportHub;

import android.content.Context;

import java.util.ArrayList;

public final class ComponentFactory extends Lambda {
    public final int kind;

    public ComponentFactory(int i) {
        super(4);
        kind = i;
    }

    @Override
    public final Object create(Object obj) {
        switch (this.kind) {
            case 0: {
                ModuleKey moduleKey = (ModuleKey) obj;
                ModuleTable moduleTable = CommonModuleInitializer.OPTIONAL_MODULES;
                ComponentContext componentContext = ComponentContext.getInstance();
                Context contextB = ComponentContext.getInstance().getContext();
                ArrayList list = new ArrayList();
                // A null key throws NullPointerException here, before the transport hub is
                // touched.
                moduleKey.getClass();
                ComponentTag componentTag = new ComponentTag(23);
                Destination destination = Destination.DEFAULT;
                // Kind 0 also initialises the transport hub with the context and creates a factory
                // for the default destination before building the initializer.
                TransportHub.initialize(contextB);
                TransportHub.getInstance().newFactory(destination);
                Destination.SUPPORTED_ENCODINGS.contains(new Encoding("json"));
                list.add(componentTag);
                Context context = componentContext.getContext();
                Provider provider = (Provider) componentContext.get(Provider.class);
                return new CommonModuleInitializer(context, provider);
            }
            case 1: {
                ModelOptions modelOptions = (ModelOptions) obj;
                Object shared = ModelClient.SHARED;
                ComponentContext componentContext2 = ComponentContext.getInstance();
                Context contextB2 = ComponentContext.getInstance().getContext();
                ModelLoader modelLoader = new ModelLoader(contextB2, modelOptions);
                // The model name comes from the options and goes to the client alongside the
                // loader.
                String str = modelOptions.name;
                Context context2 = componentContext2.getContext();
                Provider provider2 = (Provider) componentContext2.get(Provider.class);
                return new ModelClient(context2, provider2, modelLoader, str);
            }
            default: {
                ScannerOptions scannerOptions = (ScannerOptions) obj;
                Object sharedScanner = ScannerClient.SHARED;
                ComponentContext componentContext3 = ComponentContext.getInstance();
                Context contextB3 = ComponentContext.getInstance().getContext();
                ScannerLoader scannerLoader = new ScannerLoader(contextB3, scannerOptions);
                Context context3 = componentContext3.getContext();
                Provider provider3 = (Provider) componentContext3.get(Provider.class);
                return new ScannerClient(context3, provider3, scannerLoader);
            }
        }
    }
}
