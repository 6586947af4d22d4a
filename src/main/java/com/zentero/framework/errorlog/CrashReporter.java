/*
 * Writes error messages and exceptions into log files through ErrorLogUtil and uploads those files
 * from a background ReportThread. init has to run before any task or reportError, because every
 * ErrorLogUtil built here takes the context, parameter maps and key from the singleton's fields
 * when it is built. A ReportThread first writes its message or exception while holding sendLock.
 * It then decides whether to upload: the log directory must hold files, and either Wi-Fi is
 * connected or more than 300 seconds have passed since the last send. The upload, the send-time
 * record and the deletion happen under fileLock, while reportError only writes, on the caller's
 * thread.
 */
package com.zentero.framework.errorlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.zentero.framework.Logger;

import java.io.File;
import java.util.HashMap;

public class CrashReporter {

    /**
     * Created on the first getInstance call; every task reads init's values through it.
     */
    private static CrashReporter instance = null;
    /**
     * Held while log content is written and the log name is switched, in both process and
     * reportError, so writes from different threads do not interleave.
     */
    private static Object sendLock = new Object();
    /**
     * Held for the whole upload, send-time update and deletion, so only one task uploads at a
     * time.
     */
    private static Object fileLock = new Object();
    private Context context = null;
    private HashMap params = null;
    private HashMap extraInfo = null;
    private String appKey = null;

    private CrashReporter() {
    }

    public static CrashReporter getInstance() {
        if (instance == null) {
            instance = new CrashReporter();
        }
        return instance;
    }

    /**
     * Starts a task with an empty message; since process skips empty messages, it writes nothing
     * and only checks whether pending log files should be uploaded.
     */
    public void report() {
        if (instance != null) {
            instance.createTask("").start();
        }
    }

    /**
     * The returned thread is not started; the caller decides when to call start.
     */
    public ReportThread createTask(String logMessage) {
        return new ReportThread(context, logMessage);
    }

    public ReportThread createTaskForError(Throwable e) {
        return new ReportThread(context, e);
    }

    /**
     * Stores references only; tasks built and reportError calls made before this get null values.
     */
    public void init(Context _context, HashMap _params, HashMap _extraInfo,
            String _appKey) {
        context = _context;
        params = _params;
        extraInfo = _extraInfo;
        appKey = _appKey;
    }

    /**
     * Writes the exception immediately on the calling thread and never uploads; uploading is left
     * to a ReportThread.
     */
    public void reportError(Throwable error) {
        // 同步写文件
        synchronized (sendLock) {
            ErrorLogUtil elog = new ErrorLogUtil(context, extraInfo, params,
                    appKey);
            elog.dumpException(error);
        }
    }

    public class ReportThread extends Thread {
        public final String dirtyFlag = "DIRTY_FLAG";
        public final String threadName = "handleThread";
        public final int timeoutSeconds = 300;
        Context context = null;
        String message = null;
        Throwable throwable = null;
        ErrorLogUtil errorLog = null;
        /**
         * Total number of send attempts, counted down on each failure; with 1, a failed send is
         * not repeated in this run.
         */
        private int retryCount = 1;
        /**
         * These private flags keep their initial values within this class, so every step they
         * guard runs.
         */
        private boolean includeMessage = true;
        private boolean checkNetwork = true;
        private boolean checkTimeout = true;
        private boolean deleteAfterSend = true;

        public ReportThread(Context context, String message) {
            this.context = context;
            this.message = message;
            errorLog = new ErrorLogUtil(this.context, extraInfo, params, appKey);
        }

        public ReportThread(Context context, Throwable throwable) {
            this.context = context;
            this.throwable = throwable;
            errorLog = new ErrorLogUtil(this.context, extraInfo, params, appKey);
        }

        /**
         * Runs in two phases under two locks, writing under sendLock and then uploading under
         * fileLock, with bNeedSendFile carrying the decision from the first phase to the second.
         */
        private void process() {
            boolean bNeedSendFile = false;
            // 同步写文件
            synchronized (sendLock) {
                if (errorLog == null) {
                    Logger.d(threadName, "process, elog == null");
                    return;
                }
                // A null or empty message is skipped, which is what lets report() run a send-only
                // check.
                if (!TextUtils.isEmpty(message) && includeMessage) {
                    errorLog.dumpLine(message);
                }

                if (throwable != null && includeMessage) {
                    errorLog.dumpException(throwable);
                }

                if (checkNetwork) {
                    bNeedSendFile = needSend();
                }

                // Before an upload the current log name becomes logFileName followed by the
                // current time in milliseconds; this happens while sendLock is still held, so no
                // other task's write runs in the middle of the switch.
                if (bNeedSendFile) {
                    errorLog.initFilesManager();
                    long currentTime = System.currentTimeMillis();
                    ErrorLogUtil.defaultLogName = ErrorLogUtil.logFileName
                            + currentTime;
                }
            }

            // 同步发送
            synchronized (fileLock) {
                // checkTimeout is always true here, so this returns only when no upload is needed.
                if (!bNeedSendFile || !checkTimeout) {
                    Logger.d(threadName, "process, not needSend.");
                    return;
                }

                boolean bSuccess = false;
                while (retryCount > 0) {
                    bSuccess = errorLog.sendFiles();
                    if (bSuccess) {
                        break;
                    } else {
                        retryCount--;
                    }
                }

                // The time is stored in seconds as a decimal string, and it is written whether or
                // not the send succeeded.
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = sp.edit();
                long sendTime = System.currentTimeMillis() / 1000;
                editor.putString(ErrorLogUtil.sendTimeKey, Long.toString(sendTime));
                editor.commit();

                // Log files are kept when every attempt failed, so a later task finds them and can
                // send them again.
                if (bSuccess && deleteAfterSend) {
                    errorLog.deleteLogFiles();
                } else {
                    Logger.d(threadName, "process, can not delete.");
                }
            }
        }

        /**
         * Only the Wi-Fi network's state counts here, not mobile data; a device without Wi-Fi has
         * no such network.
         */
        private boolean isWifiConnected(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiNetworkInfo = connectivityManager
                    .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns true only when the path exists, can be listed as a directory and has at least
         * one entry; a subdirectory counts as an entry too.
         */
        private boolean hasFiles(String path) {
            Logger.d(threadName, "checkHasFiles, path is : " + path);
            File filePath = new File(path);
            if (!filePath.exists()) {
                Logger.d(threadName, "checkHasFiles, dir not exist.");
                return false;
            }

            File[] files = filePath.listFiles();
            if (null == files) {
                Logger.d(threadName, "checkHasFiles, path is not dir.");
                return false;
            }

            if (files.length == 0) {
                Logger.d(threadName, "checkHasFiles, dir has not file.");
                return false;
            }

            for (int i = 0; i < files.length; i++) {
                Logger.d(threadName, "checkHasFiles, file" + i
                        + " ' name is : " + files[i].getName());
            }
            Logger.d(threadName, "checkHasFiles, dir has files.");
            return true;
        }

        /**
         * Files must exist first; then Wi-Fi alone is enough, and without Wi-Fi the wait must
         * exceed the timeout. For example, on mobile data with 120 seconds since the last send it
         * returns false, and with 301 seconds it returns true.
         */
        private boolean needSend() {
            if (!hasFiles(ErrorLogUtil.logDir)) {
                return false;
            }

            if (isWifiConnected(context)) {
                Logger.d(threadName, "needSendFile, wifi need.");
                return true;
            } else {
                if (timeoutReached()) {
                    Logger.d(threadName, "needSendFile, timeout need.");
                    return true;
                } else {
                    return false;
                }
            }
        }

        /**
         * The test is strictly greater than 300, so exactly 300 seconds is not enough; with no
         * ErrorLogUtil the elapsed time counts as 0 and the result is false.
         */
        private boolean timeoutReached() {
            int secondsSinceLastSend = 0;
            if (errorLog != null) {
                secondsSinceLastSend = errorLog.getSecondsSinceLastSend();
            }

            if (secondsSinceLastSend > timeoutSeconds) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void run() {
            process();
        }
    }
}
