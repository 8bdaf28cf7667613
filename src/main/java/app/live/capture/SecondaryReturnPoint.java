/*
 * Immutable value that holds a WebView history index together with the url and page to return to.
 * equals and hashCode use all three fields, and toString prints them under the name
 * HostSecondaryReturnPoint.
 */
package app.live.capture;

public final class SecondaryReturnPoint {
    public final int historyIndex;
    public final String url;
    public final String page;

    public SecondaryReturnPoint(int historyIndex, String url, String page) {
        this.historyIndex = historyIndex;
        this.url = url;
        this.page = page;
    }

    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SecondaryReturnPoint)) return false;

        SecondaryReturnPoint that = (SecondaryReturnPoint) other;
        if (this.historyIndex != that.historyIndex) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.url, that.url)) return false;
        if (!kotlin.jvm.internal.Intrinsics.areEqual(this.page, that.page)) return false;
        return true;
    }

    public int hashCode() {
        int h = Integer.hashCode(historyIndex);
        // url.hashCode() and page.hashCode() are called directly, so both fields must be non-null
        // for hashing.
        h = h * 31 + url.hashCode();
        // For example, (2, "a", "b") gives 2, then 2*31 + 97 = 159, then 159*31 + 98 = 5027.
        h = h * 31 + page.hashCode();
        return h;
    }

    public String toString() {
        return "HostSecondaryReturnPoint(historyIndex=" + historyIndex + ", url=" + url + ", page=" + page + ')';
    }
}
