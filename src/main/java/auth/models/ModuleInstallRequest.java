/*
 * Pairs an int session id with the array of module names it covers; the array reference is stored
 * as given.
 */
package auth.models;

public final class ModuleInstallRequest {

    public final int sessionId;

    public final String[] modules;

    public ModuleInstallRequest(int sessionId, String[] modules) {
        this.sessionId = sessionId;
        this.modules = modules;
    }
}
