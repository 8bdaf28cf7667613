/*
 * Tracks two separate dim reasons for one view; the view counts as dimmed while either is set.
 */
package live.rtc;

public final class DimState {
    public boolean dimmedForVideo;
    public boolean dimmedForRemote;

    public final boolean isDimmed() {
        return this.dimmedForVideo || this.dimmedForRemote;
    }
}
