package com.zentero.framework.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTaskTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;
    /**
     * Counts requests that reached /slow, so a test can tell whether a timed-out request was sent
     * again.
     */
    private final AtomicInteger slowHits = new AtomicInteger();

    /** Records each event the task reports, in order. */
    static class Recorder extends ResponseHandler {
        /**
         * Synchronized, because callbacks add to it on the request's thread while async polls it
         * from the test thread.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());

        @Override public void onStart() { events.add("start"); }
        @Override public void onSuccess(Header[] headers, Object body) { events.add("success " + body); }
        @Override public void onFailure(int code) { events.add("failure " + code); }
        /**
         * Only the retry number is kept, so sequences don't depend on the exception's text.
         */
        @Override public void onRetry(int retryCount, Exception e) { events.add("retry " + retryCount); }
        @Override public void onCancel() { events.add("cancel"); }
        @Override public void onFinish() { events.add("finish"); }
    }

    @Before
    public void startServer() throws IOException {
        // Port 0 takes a free port; backlog 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> answer(exchange, 200, "hello".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/missing", exchange -> answer(exchange, 404, new byte[0]));
        // The body is compressed and labelled Content-Encoding gzip; gzipBodyArrivesUnzipped
        // expects the client to inflate it.
        server.createContext("/gzip", exchange -> {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write("unzipped body".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            answer(exchange, 200, zipped.toByteArray());
        });
        // The 1.5 s sleep outlasts the 200 to 300 ms timeouts the tests set, so a timeout or
        // cancel lands while the request waits; an interrupt ends the sleep early, yet the server
        // still answers.
        server.createContext("/slow", exchange -> {
            slowHits.incrementAndGet();
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(exchange, 200, "late".getBytes(StandardCharsets.UTF_8));
        });
        // Replies with the request's Content-Type, a newline, then the raw body, so the multipart
        // test can read exactly what was sent.
        server.createContext("/echo", exchange -> {
            String type = exchange.getRequestHeaders().getFirst("Content-Type") + "\n";
            ByteArrayOutputStream echo = new ByteArrayOutputStream();
            echo.write(type.getBytes(StandardCharsets.UTF_8));
            echo.write(exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, echo.toByteArray());
        });
        // A cached pool runs exchanges in parallel, so a sleeping /slow holds up no other request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        // sendResponseHeaders takes -1 for no body, while 0 would mean a chunked body of unknown
        // length, so an empty body maps to -1.
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs a GET through the async builder on a pool of its own, to its end, and gives the events. */
    private List<String> async(String url, int timeoutMs, RequestConfig config, boolean cancelAfterStart)
            throws InterruptedException {
        // A fresh single-thread pool per call; shutdown lets the submitted request, retries
        // included, run to its end, which awaitTermination then waits for.
        ExecutorService pool = Executors.newSingleThreadExecutor();
        Recorder recorder = new Recorder();
        AsyncHttpClient.AsyncRequestBuilder builder =
                new AsyncHttpClient.AsyncRequestBuilder(context, new AsyncHttpClient(context, timeoutMs, pool));
        builder.setMethod(HttpMethod.GET).setUrl(url).setResponseHandler(recorder).setConfig(config);
        RequestHandle handle = builder.build();
        if (cancelAfterStart) {
            // Polls every 10 ms until onStart has run, so cancel hits a request already under way.
            while (!recorder.events.contains("start")) {
                Thread.sleep(10);
            }
            handle.cancel();
            assertTrue(handle.isCancelled());
        }
        pool.shutdown();
        // A request still running after 10 s fails the test here instead of hanging it.
        assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
        return recorder.events;
    }

    @Test
    public void asyncRequestGivesTheBodyThenFinishes() throws Exception {
        assertEquals(Arrays.asList("start", "success hello", "finish"), async(base + "/ok", 30000, null, false));
    }

    @Test
    public void cancelledHandleSendsCancelAndNoFinish() throws Exception {
        // /slow keeps the request open long enough to be cancelled; cancel takes the place of
        // finish.
        assertEquals(Arrays.asList("start", "cancel"), async(base + "/slow", 30000, null, true));
    }

    @Test
    public void timedOutRequestIsNotSentAgain() throws Exception {
        // the retry interval outlasts the 200 ms timer, so the task is cancelled before it would retry
        assertEquals(Arrays.asList("start", "failure 3"),
                async(base + "/slow", 200, new RequestConfig(2, 300, true, 0), false));
        assertEquals(1, slowHits.get());
    }

    /**
     * HttpClient runs the request on the calling thread, and all callbacks have fired by the time
     * get returns.
     */
    private List<String> get(String url, RequestConfig config) {
        Recorder recorder = new Recorder();
        new HttpClient(context).get(url, null, recorder, config);
        return recorder.events;
    }

    @Test
    public void statusOtherThanOkFailsWithEightAndNoRetry() {
        // The 404 fails at once with a null config: no retry events come before failure 8.
        assertEquals(Arrays.asList("start", "failure 8", "finish"), get(base + "/missing", null));
    }

    @Test
    public void gzipBodyArrivesUnzipped() {
        assertEquals(Arrays.asList("start", "success unzipped body", "finish"), get(base + "/gzip", null));
    }

    private static String closedPort() throws IOException {
        // Binds a free port and releases it, so a connection to it is refused, an I/O failure.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    @Test
    public void ioFailureIsRetriedThenFailsWithSeven() throws IOException {
        // With RequestConfig(2, 10, ...) the refused connection is tried twice more, seen as retry
        // 1 and retry 2, before failure 7.
        assertEquals(Arrays.asList("start", "retry 1", "retry 2", "failure 7", "finish"),
                get(closedPort(), new RequestConfig(2, 10, true, 0)));
    }

    @Test
    public void noActiveNetworkFailsWithSeven() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network alone is enough for failure 7, with no retries in the
        // expected list.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(Arrays.asList("start", "failure 7", "finish"), get(base + "/ok", null));
    }

    @Test
    public void overallTimeoutFailsWithThree() {
        // The 300 ms limit ends the request long before /slow answers at 1.5 s, and no finish
        // follows failure 3.
        List<String> events = get(base + "/slow", new RequestConfig(0, 0, true, 300));
        Thread.interrupted(); // the timer interrupts the thread that ran the request: this one
        assertEquals(Arrays.asList("start", "failure 3"), events);
    }

    @Test
    public void overallTimeoutAlsoBoundsTheRetries() throws Exception {
        // Twenty retries 100 ms apart would need about 2 s, so the 250 ms limit cuts them short;
        // how many retry events get in depends on timing, hence contains rather than an exact
        // list.
        List<String> events = async(closedPort(), 30000, new RequestConfig(20, 100, true, 250), false);
        assertTrue(events.toString(), events.contains("failure 3") && !events.contains("finish"));
    }

    @Test
    public void postWithFileArrivesAsMultipart() throws IOException {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file content".getBytes(StandardCharsets.UTF_8));
        RequestParams params = new RequestParams().put("field", "value").putFile("upload", file);
        Recorder recorder = new Recorder();
        // post also returns the result; getResult holds the response body as a String, here the
        // echoed Content-Type line and multipart body.
        HttpClient.HttpResult result = (HttpClient.HttpResult) new HttpClient(context)
                .post(base + "/echo", params, recorder, null);
        String body = (String) result.getResult();
        // The echo's first line is the Content-Type the client sent, multipart with a boundary.
        assertTrue(body, body.startsWith("multipart/form-data; boundary="));
        assertTrue(body, body.contains("name=\"field\"") && body.contains("value"));
        assertTrue(body, body.contains("name=\"upload\"; filename=\"" + file.getName() + "\""));
        assertTrue(body, body.contains("file content"));
    }
}
