package app.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dispatch2.Diagnostics;

@RunWith(RobolectricTestRunner.class)
public class CodecHelpersTest {
    @Test
    public void roomFieldsReadNumbersAndNumericStrings() throws Exception {
        assertEquals(42L, TimeFieldReader.readTime(new JSONObject("{\"updated_at\":42}")));
        assertEquals(7L, TimeFieldReader.readTime(new JSONObject("{\"updatedAt\":\" 7 \"}")));
        assertEquals(0L, TimeFieldReader.readTime(new JSONObject("{\"updated_at\":\"soon\"}")));
        assertEquals(12, ExtraFieldReader.readExtra(new JSONObject("{\"online_count\":\"12\"}")));
        assertEquals(0, ExtraFieldReader.readExtra(new JSONObject("{\"online_count\":-3}")));
    }

    @Test
    public void urlsMustBeAbsoluteHttp() {
        assertEquals("https://a.example/x", UrlNormalizer.normalize(" https://a.example/x "));
        assertNull(UrlNormalizer.normalize("javascript:alert(1)"));
        assertNull(UrlNormalizer.normalize("https:///nohost"));
        assertNull(UrlResolver.resolve(null));
    }

    @Test
    public void certificateFailuresAreFoundInTheCauseChain() {
        Exception wrapped = new RuntimeException(new SSLHandshakeException("bad cert"));
        assertTrue(SslErrors.isCertificateFailure(wrapped, false, false));
        assertTrue(SslErrors.isCertificateFailure(new CertificateException(), false, false));
        assertFalse(SslErrors.isCertificateFailure(new java.io.IOException("reset"), false, false));
    }

    @Test
    public void scriptJsonEscapesLineSeparators() throws Exception {
        String json = JsonUtils.toJson(new JSONObject().put("t", "a\u2028b"));
        assertFalse(json.contains("\u2028"));
        assertTrue(json.contains("\\u2028"));
        ManifestParser.Manifest manifest = ManifestParser.parse("{\"version\":\"1.2\",\"build_time\":99}");
        assertEquals("1.2", manifest.getVersion());
        assertEquals(99L, manifest.getBuildTime());
    }

    @Test
    public void windowDescriptionMarksTheCurrentRoom() {
        assertEquals("2:[a,b,[c],d,e]", Diagnostics.describeWindow(2, Arrays.asList("a", "b", "c", "d", "e", "f")));
        assertEquals("0:[[a]]", Diagnostics.describeWindow(0, Arrays.asList("a")));
        assertArrayEquals(new String[]{"x1)"}, new String[]{Diagnostics.finish(new StringBuilder("x"), 1, ')')});
    }
}
