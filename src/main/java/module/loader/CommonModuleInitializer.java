/*
 * Sets up the shared "common" module when constructed. It registers the application context and
 * creates the process-wide OptionalModuleHelper if none exists yet. It queues an InitTask and a
 * provider fetch on the shared executor. When the optional-module table has an entry for "common",
 * it runs a dynamic module check with that entry.
 */
package module.loader;

import dynamite.ModuleLoader;

import mlcommon.ContextRegistry;
import mlcommon.ExecutorHolder;
import mlcommon.Provider;

import tasks.InitTask;

import android.content.Context;

import java.util.HashMap;
import java.util.Objects;

public final class CommonModuleInitializer {

    public static final ModuleTable OPTIONAL_MODULES = ModuleTable.of(1, new Object[]{"optional-module-barcode", "com.google.android.gms.vision.barcode"}, null);

    public final String moduleName;

    public CommonModuleInitializer(Context applicationContext, Provider provider) {
        new HashMap();
        new HashMap();
        applicationContext.getPackageName();
        ContextRegistry.register(applicationContext);
        // Locking on the class stops two initialisers running at the same time from each creating
        // a helper.
        synchronized (OptionalModuleHelper.class) {
            if (OptionalModuleHelper.instance == null) {
                OptionalModuleHelper.instance = new OptionalModuleHelper();
            }
        }
        this.moduleName = "common";
        ExecutorHolder executorHolder = ExecutorHolder.getInstance();
        InitTask initTask = new InitTask(1, this);
        executorHolder.getClass();
        ExecutorHolder.execute(initTask);
        ExecutorHolder.getInstance();
        // A null provider throws here, after the init task has already been queued.
        Objects.requireNonNull(provider);
        ExecutorHolder.execute(new ProviderCallable(provider, 0));
        ModuleTable moduleTable = OPTIONAL_MODULES;
        if (moduleTable.containsKey("common")) {
            ModuleLoader.check(applicationContext, (String) moduleTable.get("common"), false);
        }
    }
}
