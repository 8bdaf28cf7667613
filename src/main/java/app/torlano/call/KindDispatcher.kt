/*
 * Passes a permission request for one kind to TorlanoCallLauncher as a suspending call.
 */
package app.torlano.call

import androidx.activity.ComponentActivity as PermissionListener

private class KindDispatcher(
    private val listener: PermissionListener,
    private val kind: String
) {
    suspend fun run(): Any? = TorlanoCallLauncher.requestPermissions(listener, kind)
}
