/*
 * Checks the scanner API client against a MockWebServer. The first call goes to an unreachable
 * base, and the error callback reports it as "route ErrorClass". The route callback then swaps the
 * base to the mock server and the client retries there. Replies come back as JSON with _httpStatus
 * added, and unwrapData either returns data or throws ScannerApiException with the API code and
 * the HTTP status.
 */
package app.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kotlin.Unit;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.Test;

/** The API client: status and body, API errors, and a retry on the next route after a connection failure. */
public class ScannerApiPluginTest {
    @Test
    public void replyErrorAndFailover() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{\"diamond\":7}}"));
            server.enqueue(new MockResponse().setResponseCode(500).setBody("{\"code\":5001,\"message\":\"down\"}"));
            server.enqueue(new MockResponse().setBody("{\"code\":0,\"data\":{}}"));
            server.start(java.net.InetAddress.getLoopbackAddress(), 0);
            String good = server.url("/").toString();
            // The base supplier is read on each request, so setting this reference inside the
            // route callback redirects the retry. It starts at loopback port 9, where the
            // connection is expected to fail.
            AtomicReference<String> base = new AtomicReference<>("http://127.0.0.1:9");
            List<String> reported = new ArrayList<>();
            ScannerApiPlugin api = new ScannerApiPlugin(base::get, () -> "tok", null, () -> "route-1",
                    (route, timeout) -> {
                        base.set(good);
                        return true;
                    },
                    (route, error, elapsed) -> {
                        // Records the reported route name and the simple class name of the error,
                        // for example "route-1 ConnectException".
                        reported.add(route + " " + error.getClass().getSimpleName());
                        return Unit.INSTANCE;
                    });

            // The first domain is unreachable: reported, the route moves, the call is retried there.
            JSONObject reply = api.sendRequest("GET", "/wallet/api/v1/wallet/balance", null, null, true, null, null);
            assertEquals(List.of("route-1 ConnectException"), reported);
            // The client adds the HTTP status under _httpStatus. With code 0, unwrapData returns
            // the data object.
            assertEquals(200, reply.getInt("_httpStatus"));
            assertEquals(7, api.unwrapData(reply).getInt("diamond"));
            // The token supplier's value is sent as a Bearer Authorization header.
            assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"));

            // A 500 reply with code 5001 comes back as JSON rather than an exception. unwrapData
            // then throws, carrying both codes.
            JSONObject failed = api.sendRequest("GET", "/x", null, null, true, null, null);
            ScannerApiException error = assertThrows(ScannerApiException.class, () -> api.unwrapData(failed));
            assertEquals(5001, error.code);
            assertEquals(500, error.httpStatus);
        }
    }
}
