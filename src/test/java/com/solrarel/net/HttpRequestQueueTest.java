/*
 * Runs HttpRequestQueue against a local HttpServer and checks the entry each request records;
 * Game.await returns the entry that starts with the given prefix. Each expected entry lists the id
 * given to enqueue, a flag, the status and the reply body. When no reply arrives it lists false, 0
 * and null instead. received holds what the server saw, one line per request.
 */
package com.solrarel.net;

import static org.junit.Assert.assertEquals;

import com.solrarel.Game;
import com.solrarel.NativeShadows;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestQueueTest {
    /**
     * Synchronized because the server's handler threads add to it while the test thread reads it.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The server records the method, Content-Type and body, so a test can check the
            // request went out as a POST with its type.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body);
            String path = exchange.getRequestURI().getPath();
            boolean fail = path.equals("/fail");
            byte[] reply = ((fail ? "broken " : "ok ") + body).getBytes(StandardCharsets.UTF_8);
            // /fail answers 500, /created 201 and any other path 200. The reply is the body
            // prefixed with broken or ok.
            exchange.sendResponseHeaders(fail ? 500 : path.equals("/created") ? 201 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Game.launch();
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once, before the next test binds its own.
        server.stop(0);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void postsTheBodyAndReportsAnyStatusBelow400AsItsResponse() throws Exception {
        new HttpRequestQueue().enqueue(1, base + "/score", "application/json", bytes("{\"score\":7}"));
        assertEquals("HttpRequestQueue.d(1, true, 200, ok {\"score\":7})", Game.await("HttpRequestQueue.d(1,"));
        assertEquals(Collections.singletonList("POST application/json {\"score\":7}"), received);

        new HttpRequestQueue().enqueue(6, base + "/created", "text/plain", bytes("x"));
        // 201 is reported with true, just like 200.
        assertEquals("HttpRequestQueue.d(6, true, 201, ok x)", Game.await("HttpRequestQueue.d(6,"));
    }

    @Test
    public void anErrorStatusReportsItsErrorBody() throws Exception {
        new HttpRequestQueue().enqueue(2, base + "/fail", "text/plain", bytes("x"));
        // A 500 also reports true together with its error body, so the flag does not follow the
        // status.
        assertEquals("HttpRequestQueue.d(2, true, 500, broken x)", Game.await("HttpRequestQueue.d(2,"));
    }

    @Test
    public void aMalformedOrUnreachableUrlFails() throws Exception {
        HttpRequestQueue queue = new HttpRequestQueue();
        queue.enqueue(3, "not a url", "text/plain", bytes("x"));
        queue.enqueue(4, "http://127.0.0.1:1/", "text/plain", bytes("x"));
        // An unparseable URL and a refused connection on port 1 both report false, 0 and null.
        assertEquals("HttpRequestQueue.d(3, false, 0, null)", Game.await("HttpRequestQueue.d(3,"));
        assertEquals("HttpRequestQueue.d(4, false, 0, null)", Game.await("HttpRequestQueue.d(4,"));
    }

    @Test
    public void afterCancelAllARequestFailsWithoutBeingSent() throws Exception {
        HttpRequestQueue queue = new HttpRequestQueue();
        queue.cancelAll();
        // cancelAll before enqueue makes the later request fail: the server receives nothing and
        // this is the only entry.
        queue.enqueue(5, base + "/score", "text/plain", bytes("x"));
        assertEquals("HttpRequestQueue.d(5, false, 0, null)", Game.await("HttpRequestQueue.d(5,"));
        assertEquals(Collections.emptyList(), received);
        assertEquals(1, NativeShadows.calls.size());
    }
}
