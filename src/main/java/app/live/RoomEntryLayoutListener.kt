package app.live

import android.view.View
import com.zb.live.sdk.LiveContainerFragment

/**
 * Waits for the next layout of the container's gesture root, then answers once whether the
 * pending room entry is still [roomId].
 */
class RoomEntryLayoutListener(
    private val fragment: LiveContainerFragment,
    private val roomId: String,
    private val callback: (Boolean) -> Unit,
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        view.removeOnLayoutChangeListener(this)
        callback(fragment.roomEntryPresentation.pending?.entryId == roomId)
    }
}
