/*
 * Runs the library's crash reporting and HTTP client once under Robolectric. It points the
 * error-log URL at -Dserver, fakes a connected Wi-Fi network and initialises the shared
 * CrashReporter. It then lists the log folder before and after two report threads, one for a
 * message and one for an exception, and joins each thread so it finishes before the next step.
 * Last, it builds an asynchronous GET and blocks on a latch that only the handler's onFinish
 * releases, for at most 60 seconds.
 */
package com.zentero.framework;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zentero.framework.errorlog.CrashReporter;
import com.zentero.framework.errorlog.ErrorLogUtil;
import com.zentero.framework.http.AsyncHttpClient;
import com.zentero.framework.http.HttpMethod;
import com.zentero.framework.http.ResponseHandler;

import org.apache.http.Header;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The library's jobs, under Robolectric: records a message (-Dmessage) and an exception, which the
 * report threads upload to the collection server (-Dserver, signed with -DappKey), then makes one
 * asynchronous GET request (-Durl) and prints its events and body.
 * Run, with the server started: mvn -q test -Dtest=CrashLogExample -Dserver=http://127.0.0.1:8765/
 *   -DappKey=demo-key -Dmessage='disk full' -Durl=http://127.0.0.1:8766/
 */
@RunWith(RobolectricTestRunner.class)
public class CrashLogExample {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // ERROR_LOG_URL is a mutable static, so it is set here before any report is made; without
        // -Dserver the current value is kept.
        UrlConfig.ERROR_LOG_URL = System.getProperty("server", UrlConfig.ERROR_LOG_URL);
        // The host's part: the device is on Wi-Fi, so the report threads upload at once.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Both the Wi-Fi entry and the active network are set; NetworkUtil.isNetworkAvailable
        // reads only the active one.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("channel", "example");
        HashMap<String, String> extraInfo = new HashMap<String, String>();
        extraInfo.put("version", "1.2.0");
        // The shared reporter is initialised with the extra request fields, the extra info and the
        // app key before any task is made from it.
        CrashReporter reporter = CrashReporter.getInstance();
        reporter.init(context, params, extraInfo, System.getProperty("appKey", "demo-key"));
        printLogFolder("before");
        // createTask only builds the thread; start runs it and join waits for it, so the "after"
        // listing sees finished work.
        Thread message = reporter.createTask(System.getProperty("message", "example crash message"));
        message.start();
        message.join();
        Thread error = reporter.createTaskForError(new IllegalStateException("example error"));
        error.start();
        error.join();
        printLogFolder("after");

        // A count of one, so the single countDown in onFinish releases the wait below.
        final CountDownLatch finished = new CountDownLatch(1);
        AsyncHttpClient.AsyncRequestBuilder builder = new AsyncHttpClient.AsyncRequestBuilder(context);
        builder.setMethod(HttpMethod.GET).setUrl(System.getProperty("url", "http://127.0.0.1:8766/"))
                .setResponseHandler(new ResponseHandler() {
                    @Override public void onStart() { System.out.println("request start"); }
                    @Override public void onSuccess(Header[] headers, Object body) {
                        System.out.println("request success, body:\n" + body);
                    }
                    @Override public void onFailure(int code) { System.out.println("request failure " + code); }
                    @Override public void onRetry(int retryCount, Exception e) {
                        System.out.println("request retry " + retryCount + ": " + e);
                    }
                    @Override public void onCancel() { System.out.println("request cancel"); }
                    @Override public void onFinish() {
                        System.out.println("request finish");
                        finished.countDown();
                    }
                });
        // build is the call that sends the request; from here on, the handler prints each event as
        // it arrives.
        builder.build();
        // The result of the wait is ignored, so if onFinish never comes the run simply ends after
        // 60 seconds without failing.
        finished.await(60, TimeUnit.SECONDS);
    }

    private static void printLogFolder(String when) {
        // listFiles gives null when the folder does not exist or cannot be read, and that case is
        // printed as 0 files.
        File[] files = new File(ErrorLogUtil.logDir).listFiles();
        System.out.println("log folder " + when + ": " + (files == null ? 0 : files.length) + " file(s)");
        // The null check in the loop condition stops the loop at once when there is no folder;
        // otherwise each file is printed with its size in bytes.
        for (int i = 0; files != null && i < files.length; i++) {
            System.out.println("  " + files[i].getName() + " (" + files[i].length() + " bytes)");
        }
    }
}
