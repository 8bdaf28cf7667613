/*
 * One listener class serves two buttons, and the mode fixed at construction chooses what a tap
 * does. It calls only into the PageLoadGuard it is given.
 */
package widget

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

/** Handles the copy-version tap (mode 0) and the retry tap (any other mode). */
class ActionClickListener(
    private val view: TextView,
    private val source: PageLoadGuard,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
            0 -> {
                val clipboard =
                    view.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The provider is called at tap time, so the copied text describes the current
                // version.
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("当前版本", source.versionProvider.invoke().describe()),
                )
                Toast.makeText(view.context, "版本信息已复制", Toast.LENGTH_SHORT).show()
            }
            else -> {
                (view as Button).isEnabled = false
                // The button has already been disabled, which stops repeated taps during a retry.
                // In this mode, view must be a Button or the cast throws.
                source.onRetry.invoke()
            }
        }
    }
}
