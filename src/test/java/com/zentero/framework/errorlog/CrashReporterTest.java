/*
 * Drives CrashReporter end to end under Robolectric against a local CollectionServer, checking
 * what it writes to the log folder and when it uploads. setUp empties ErrorLogUtil.logDir, starts
 * the server on a free port with the app key "key", points UrlConfig.ERROR_LOG_URL at it and
 * initialises the reporter with the same key, so each test starts with no log files and a server
 * that accepts the reporter's signature. Each test runs reporter threads to completion with
 * record, sets the network state and the last send time through Robolectric shadows and shared
 * preferences, then compares files left locally with files the server kept. The tests expect a
 * local file to be gone after a successful upload and to stay after a failed one.
 */
package com.zentero.framework.errorlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;
import com.zentero.framework.UrlConfig;

import crashlog.CollectionServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    /**
     * Robolectric's application context; the reporter, the connectivity shadows and the default
     * shared preferences all go through it, so wifi and lastSent change what the reporter sees.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Sent as form fields next to the log file; reportThreadUploadsOnWifi finds channel=test in
     * the server's printed line.
     */
    private final HashMap<String, String> params = new HashMap<String, String>();
    /**
     * Written into each log record as key then value, which gives the devicephone text the tests
     * match.
     */
    private final HashMap<String, String> extraInfo = new HashMap<String, String>();
    /**
     * Temp folder where the server stores the files of each upload whose sign it accepts.
     */
    private File received;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        // Log files stay in ErrorLogUtil.logDir between tests, so they are deleted first to make
        // every file count start at zero.
        for (File file : logFiles()) {
            file.delete();
        }
        received = Files.createTempDirectory("received").toFile();
        // Port 0 lets the OS pick a free port; the key must equal the one passed to init, or the
        // server refuses the upload's sign.
        server = CollectionServer.start(0, "key", received);
        UrlConfig.ERROR_LOG_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        params.put("channel", "test");
        extraInfo.put("device", "phone");
        CrashReporter.getInstance().init(context, params, extraInfo, "key");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static File[] logFiles() {
        // listFiles gives null when the folder does not exist yet, such as before the first
        // record, hence the empty array.
        File[] files = new File(ErrorLogUtil.logDir).listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * The tasks come back as unstarted Threads; joining makes the write and any upload finish
     * before the test asserts.
     */
    private static void record(Thread task) throws InterruptedException {
        task.start();
        task.join();
    }

    /**
     * Sets a connected Wi-Fi network as both the TYPE_WIFI info and the active network.
     */
    private void wifi() {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
    }

    /**
     * Stores SEND_TIME as whole epoch seconds minus secondsAgo, as a string: with now at 1000000 s
     * and secondsAgo 301 it writes "999699"; commit writes synchronously, so the next task reads
     * it.
     */
    private void lastSent(long secondsAgo) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("SEND_TIME", Long.toString(System.currentTimeMillis() / 1000 - secondsAgo)).commit();
    }

    @Test
    public void recordsMessagesAndErrorsAfterTheHeader() throws Exception {
        CrashReporter reporter = CrashReporter.getInstance();
        record(reporter.createTask("first\nsecond"));
        record(reporter.createTaskForError(new IllegalStateException("broken", new RuntimeException("cause"))));
        // Not wrapped in record, so this line is expected in the file by the time reportError
        // returns.
        reporter.reportError(new ArithmeticException("divide"));
        assertEquals(1, logFiles().length);
        List<String> lines = Files.readAllLines(logFiles()[0].toPath(), StandardCharsets.UTF_8);
        // One header line plus one per record: line breaks inside a message or stack trace become
        // @_@, so a record never spans lines.
        assertEquals(4, lines.size());
        assertTrue(lines.get(0), lines.get(0).matches("FILE_CREATE_TIME[-0-9 :]{19}\\*\\^\\*FILE_CREATE_SECONDS\\d+\\*\\^\\*"));
        String fields = "LOG_CREATE_TIME[-0-9 :]{19}\\*\\^\\*LOG_CREATE_SECONDS\\d+\\*\\^\\*devicephone\\*\\^\\*";
        assertTrue(lines.get(1), lines.get(1).matches(fields + "first@_@second\\*\\^\\*"));
        // The cause's trace follows the error's own on the same line.
        assertTrue(lines.get(2), lines.get(2).matches(fields + "java.lang.IllegalStateException: broken@_@\tat .*"
                + "java.lang.RuntimeException: cause@_@.*"));
        assertTrue(lines.get(3), lines.get(3).matches(fields + "java.lang.ArithmeticException: divide@_@.*"));
    }

    @Test
    public void reportThreadUploadsOnWifi() throws Exception {
        wifi();
        // CollectionServer prints one line per upload to System.out; it is captured here and
        // restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            record(CrashReporter.getInstance().createTask("boom"));
        } finally {
            System.setOut(out);
        }
        assertEquals(0, logFiles().length);
        File[] kept = received.listFiles();
        assertEquals(1, kept.length);
        String log = new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("devicephone*^*boom*^*"));
        String line = printed.toString();
        // The server lists fields sorted by name without sign, so channel comes before ts; sign ok
        // means the signature made with "key" matched.
        assertTrue(line, line.startsWith("upload: channel=test&ts=") && line.contains("sign ok"));
        // extraInfo travels inside the log file, not as a form field.
        assertFalse(line, line.contains("device"));
    }

    @Test
    public void withoutWifiNothingIsSentUntilThreeHundredSecondsPass() throws Exception {
        // With no wifi() call, 100 seconds since SEND_TIME keeps the record local and 301 sends
        // it.
        lastSent(100);
        record(CrashReporter.getInstance().createTask("early"));
        assertEquals(1, logFiles().length);
        assertEquals(0, received.listFiles().length);
        lastSent(301);
        record(CrashReporter.getInstance().createTask("late"));
        // The early and late records share one file, so one upload leaves nothing locally and one
        // file at the server.
        assertEquals(0, logFiles().length);
        assertEquals(1, received.listFiles().length);
        // a device without a Wi-Fi adapter has no Wi-Fi network info at all
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        lastSent(301);
        record(CrashReporter.getInstance().createTask("no adapter"));
        assertEquals(0, logFiles().length);
        // A second file reaches the server, so the upload goes ahead even with null Wi-Fi info.
        assertEquals(2, received.listFiles().length);
    }

    @Test
    public void failedUploadKeepsTheFiles() throws Exception {
        wifi();
        // Binds a free port and closes it at once, so the URL points where nothing listens and the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            UrlConfig.ERROR_LOG_URL = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        record(CrashReporter.getInstance().createTask("kept"));
        assertEquals(1, logFiles().length);
    }

    @Test
    public void senderPostsFilesAndInMemoryFormsSignedWithTheAppKey() throws Exception {
        File file = File.createTempFile("ErrorLog", "");
        Files.write(file.toPath(), "record".getBytes(StandardCharsets.UTF_8));
        // Signed with the wrong key, the server answers 403, post gives false and nothing is
        // saved.
        assertFalse(new HttpSender("wrong").post(context, UrlConfig.ERROR_LOG_URL, params,
                new FormFile("ErrorLog1", file, null, null)));
        assertEquals(0, received.listFiles().length);
        // A FormFile built from bytes uploads like one built from a file; the server saves it
        // under its form name, Memory1.
        assertTrue(new HttpSender("key").post(context, UrlConfig.ERROR_LOG_URL, params,
                new FormFile("Memory1", "in memory".getBytes(StandardCharsets.UTF_8), null, null)));
        assertEquals("in memory", new String(Files.readAllBytes(new File(received, "Memory1").toPath()),
                StandardCharsets.UTF_8));
    }
}
