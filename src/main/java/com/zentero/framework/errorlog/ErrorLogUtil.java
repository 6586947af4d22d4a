/*
 * Writes error records to a log file on external storage and uploads them over HTTP. Single-file
 * work goes through the lazily created FileManager, which creates the directory and a header line
 * on first use and appends one line per record, flattening multi-line text such as stack traces.
 * Multi-file upload goes through FilesManager, which must first be set up by initFilesManager and
 * holds a one-time listing of the log directory; sendFiles wraps each surviving file in a FormFile
 * and posts them with the form parameters. A time kept in default SharedPreferences lets callers
 * measure seconds elapsed since a stored send time.
 */
package com.zentero.framework.errorlog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.zentero.framework.Logger;
import com.zentero.framework.UrlConfig;
import com.zentero.framework.http.NetworkUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class ErrorLogUtil {
    
    /**
     * Resolved once at class load; the trailing slash matters because file paths below are built
     * by plain string concatenation, not by File(parent, child).
     */
    public static final String logDir = Environment.getExternalStorageDirectory().toString() + "/CrashCatcher/";
    /**
     * SharedPreferences key whose value is a send time in epoch seconds, stored as a string.
     */
    public static final String sendTimeKey = "SEND_TIME";
    public static String logFileName = "ErrorLog";
    /**
     * Takes logFileName's value at class initialisation, so later changes to logFileName do not
     * affect it; FileManager uses this name, and only when it is first created.
     */
    public static String defaultLogName = logFileName;
    private final String tag = "errorLogUtil";
    Context context;
    private FileManager fileManager = null;
    private FilesManager filesManager = null;
    /**
     * Each entry is written as key followed by value into every record; values are cast to String,
     * so any other value type throws ClassCastException out of the dump methods.
     */
    private HashMap extraInfo;
    /**
     * Sent as form fields with every upload.
     */
    private HashMap formParams;
    private String sendUrl;
    private String appKey;

    /**
     * No file or directory is touched here; both managers are created on demand.
     */
    public ErrorLogUtil(Context ctx, HashMap extra, HashMap params, String appKey)
    {
        sendUrl = UrlConfig.ERROR_LOG_URL;
        context = ctx;
        extraInfo = extra;
        formParams = params;
        this.appKey = appKey;
    }

    /**
     * Creates the FileManager once; afterwards the same instance, and so the same file, is reused
     * even if defaultLogName changes.
     */
    private void ensureFileManager() {

        if (fileManager == null) {
            fileManager = new FileManager(logDir, defaultLogName);
        }
    }

    /**
     * Must run before sendFiles, which otherwise fails inside its try and returns false. The
     * directory listing is taken only on the first call, so files added later are not seen by this
     * instance.
     */
    public void initFilesManager() {

        if (filesManager == null) {
            filesManager = new FilesManager(logDir);
        }
    }

    /**
     * Returns false for null input without creating the log file; otherwise appends one
     * timestamped record and reports whether the write succeeded.
     */
    public boolean dumpLine(String line) {

        if (line != null) {
            this.ensureFileManager();
            if (!fileManager.dumpSingleLine(line)) {
                Logger.d(tag, "dumpLog, dumpSingleLine failed!");
                return false;
            }
        } else {
            Logger.d(tag, "dumpLog, ex is null!");
            return false;
        }

        return true;
    }

    /**
     * dir_path must end with a separator because the file path is dir_path + log_name; for example
     * "/a/" and "ErrorLog" check /a/ErrorLog, while "/a" would check /aErrorLog.
     */
    public boolean isLogFileExist(String dir_path, String log_name) {

        File d;
        File f;

        d = new File(dir_path);
        if (!d.exists()) {
            Logger.d(tag, "ifLogFileExist, dir not exist.");
            return false;
        }

        f = new File(dir_path + log_name);
        if (!f.exists()) {
            Logger.d(tag, "ifLogFileExist, file not exist.");
            return false;
        }

        Logger.d(tag, "ifLogFileExist, file exist.");
        return true;
    }

    /**
     * Turns the throwable into text and stores it as one record; a null argument returns false
     * without touching the file.
     */
    public boolean dumpException(Throwable ex) {

        if (ex != null) {
            this.ensureFileManager();
            StringBuffer buff = new StringBuffer();
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            // Each cause in the chain is printed after the top-level trace, from the nearest cause
            // to the deepest.
            Throwable cause = ex.getCause();
            while (cause != null) {
                cause.printStackTrace(printWriter);
                cause = cause.getCause();
            }
            printWriter.close();
            String record = writer.toString();
            buff.append(record);
            // The multi-line trace ends up on a single line because dumpSingleLine replaces every
            // newline.
            if (!fileManager.dumpSingleLine(buff.toString())) {
                Logger.d(tag, "dumpLog, dumpSingleLine failed!");
                return false;
            }
        } else {
            Logger.d(tag, "dumpLog, ex is null!");
            return false;
        }

        return true;
    }

    /**
     * Does nothing until initFilesManager has run.
     */
    public void updateFilesInfo() {

        if (filesManager != null) {
            filesManager.updateFilesInfo();
        }
    }

    /**
     * On the first call, or whenever the stored value is "0", saves the current time and returns
     * 0; otherwise returns now minus the stored time, e.g. stored 1000 and now 1090 gives 90. The
     * stored time is not refreshed in that branch, and a non-numeric stored value makes parseLong
     * throw.
     */
    public int getSecondsSinceLastSend() {

        int secondsSinceLastSend = 0;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String prevSendTimeSecondsStr = sp.getString(ErrorLogUtil.sendTimeKey, "0");
        if ("0".equals(prevSendTimeSecondsStr)) {
            long current = System.currentTimeMillis() / 1000;
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(ErrorLogUtil.sendTimeKey, Long.toString(current));
            editor.commit();
        } else {
            long prevSendTimeSeconds = Long.parseLong(prevSendTimeSecondsStr);
            long currentSeconds = System.currentTimeMillis() / 1000;
            secondsSinceLastSend = (int) (currentSeconds - prevSendTimeSeconds);
        }

        return secondsSinceLastSend;
    }

    public boolean sendFiles() {

        boolean status = false;

        try {
            // Clears slots whose entries are no longer existing regular files, so the counting
            // below sees only sendable files.
            updateFilesInfo();
            HttpSender sender = new HttpSender(appKey);
            // Counts non-null slots first so the FormFile array is sized with no gaps.
            int files_num = 0;
            for (int i = 0; i < filesManager.getFiles().length; i++) {
                if (filesManager.getFiles()[i] != null) {
                    files_num++;
                }
            }
            Logger.d(tag, "sendFiles, files num are : " + files_num);

            FormFile[] formFiles = new FormFile[files_num];
            // files_i walks the output array and file_num the listing; for a listing [a, null, b],
            // slot 0 takes a, then file_num moves to 1, finds null and advances to 2, so slot 1
            // takes b.
            for (int files_i = 0, file_num = 0; files_i < formFiles.length; files_i++, file_num++) {
                long dateTaken = System.currentTimeMillis();
                Logger.d(tag, "sendFiles, dateTaken is : " + dateTaken);

                // skip the slots cleared by updateFilesInfo
                while (filesManager.getFiles()[file_num] == null) {
                    file_num++;
                }
                Logger.d(tag, "sendFiles, file_num is : " + file_num);
                // fileNames was filled from the same listing and is never cleared, so index
                // file_num still names the same file; the send name is name + millis + output
                // index, which keeps names within one call distinct.
                formFiles[files_i] = new FormFile(filesManager.getFileNames()[file_num] + dateTaken + files_i, filesManager.getFiles()[file_num], null,
                        null);

            }

            // Without a network the upload is skipped and the result is false.
            if (NetworkUtil.isNetworkAvailable(context)) {
                status = sender.post(context, sendUrl, formParams, formFiles);
            } else {
                status = false;
            }

        } catch (Exception e) {
            // Any failure, including a missing FilesManager or a null listing, is reported as
            // false rather than thrown.
            e.printStackTrace();
            status = false;
        }

        if (status) {
            Logger.d(tag, "sendFiles success.");
        } else {
            Logger.d(tag, "sendFiles failed.");
        }

        return status;
    }

    /**
     * Uploads the single log file, creating it with a header first if no FileManager exists yet;
     * the send name is the file name followed by the current time in milliseconds.
     */
    public boolean sendFile() {

        boolean status = false;
        this.ensureFileManager();
        try {
            long dateTaken = System.currentTimeMillis();
            HttpSender sender = new HttpSender(appKey);
            FormFile formfile = new FormFile(fileManager.getFileName() + dateTaken, fileManager.getFile(), null, null);

            if (NetworkUtil.isNetworkAvailable(context)) {
                status = sender.post(context, sendUrl, formParams, formfile);
            } else {
                status = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            status = false;
        }

        if (status) {
            Logger.d(tag, "sendFile success.");
        } else {
            Logger.d(tag, "sendFile failed.");
        }

        return status;
    }

    /**
     * Requires the FileManager to exist through an earlier dump or sendFile; otherwise this throws
     * NullPointerException, which is not caught here.
     */
    public void printFileInfo() {

        Logger.d(tag, "readFile, head is : " + fileManager.readHeader());
        Logger.d(tag, "readFile, errorlog is : " + fileManager.readErrorLog());
    }

    /**
     * Returns false when no FileManager was ever created, even if a log file exists on disk.
     */
    public boolean deleteLogFile() {

        boolean ret = false;
        if (fileManager != null) {
            ret = fileManager.deleteFile();
        } else {
            Logger.d(tag, "deleteFile, mFileManager == null, failed.");
        }
        return ret;
    }

    /**
     * True only when every entry in the listing was an existing regular file; entries cleared by
     * updateFilesInfo count as failures.
     */
    public boolean deleteLogFiles() {

        boolean ret = false;
        if (filesManager != null) {
            ret = filesManager.deleteFiles();
        } else {
            Logger.d(tag, "deleteFile, mFileManager == null, failed.");
        }
        return ret;
    }

    /**
     * Owns the single log file. Records are lines of KEYvalue fields, each ended by separator; the
     * first line is a header written only when the file is newly created, and every later write
     * appends.
     */
    private class FileManager {

        public static final String FILE_CREATE_TIME_KEY = "FILE_CREATE_TIME";
        public static final String FILE_CREATE_SECONDS_KEY = "FILE_CREATE_SECONDS";
        public static final String LOG_CREATE_TIME_KEY = "LOG_CREATE_TIME";
        public static final String LOG_CREATE_SECONDS_KEY = "LOG_CREATE_SECONDS";
        private final String separator = "*^*";
        private final String newlineReplacement = "@_@";
        private final String logTag = "FileManager";
        private File file;

        /**
         * An existing file is kept as is, header included; only a new file gets a header. If
         * creation throws, no header is written and later writes return false because the file
         * does not exist.
         */
        public FileManager(String errorLogDir, String errorLogName) {

            File dir = null;

            Logger.d(logTag, "FileManager, enter FileManager.");
            Logger.d(logTag, "FileManager, path is : " + errorLogDir);
            Logger.d(logTag, "FileManager, name is : " + errorLogName);
            if (errorLogDir != null) {
                dir = new File(errorLogDir);
            }
            if ((dir != null) && (!dir.exists()))
                dir.mkdirs();

            file = new File(errorLogDir + errorLogName);
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    Logger.d(logTag, "FileManager, createNewFile success.");
                    writeHeader();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }

        /**
         * Opens the file without append, so it overwrites everything; the constructor calls it
         * only right after creating the file.
         */
        private void writeHeader() {

            if (file == null || !file.isFile() || !file.exists()) {
                Logger.d(logTag, "createHeader, mFile is null or can't write!");
                return;
            }
            StringBuilder data = new StringBuilder();
            long currentTimeMillis = System.currentTimeMillis();
            Date date = new Date(currentTimeMillis);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String timeText = dateFormat.format(date);
            if (timeText != null) {
                data.append(FILE_CREATE_TIME_KEY);
                data.append(timeText);
                data.append(separator);
            }
            // Despite the key name, this value is milliseconds, not seconds.
            String timeSeconds = Long.toString(currentTimeMillis);
            if (timeSeconds != null) {
                data.append(FILE_CREATE_SECONDS_KEY);
                data.append(timeSeconds);
                data.append(separator);
            }

            // The header is one line, e.g. FILE_CREATE_TIME<yyyy-MM-dd
            // HH:mm:ss>*^*FILE_CREATE_SECONDS<millis>*^*.
            data.append("\n");
            try (OutputStreamWriter outStream = new OutputStreamWriter(new FileOutputStream(file), "UTF-8")) {
                outStream.write(data.toString());
                outStream.close();
                Logger.d(logTag, "createHeader success.");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public File getFile() {

            return file;
        }

        /**
         * Appends one record line: LOG_CREATE_TIME<formatted>*^*LOG_CREATE_SECONDS<millis>*^*,
         * then key+value*^* for each extra entry, then message*^*. Returns false if message is
         * null, the file is missing, or the write fails.
         */
        public boolean dumpSingleLine(String message) {

            boolean ret = false;

            if (null == message || file == null || !file.isFile() || !file.exists()) {
                Logger.d(logTag, "dumpSingleLine, mFile is null or can't write!");
                return ret;
            }
            StringBuilder data = new StringBuilder();
            long currentTimeMillis = System.currentTimeMillis();
            Date date = new Date(currentTimeMillis);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            String timeText = dateFormat.format(date);
            if (timeText != null) {
                data.append(LOG_CREATE_TIME_KEY);
                data.append(timeText);
                data.append(separator);
            }
            String timeSeconds = Long.toString(currentTimeMillis);
            if (timeSeconds != null) {
                data.append(LOG_CREATE_SECONDS_KEY);
                data.append(timeSeconds);
                data.append(separator);
            }

            // HashMap iteration order is unspecified, so the order of extra fields can differ
            // between records.
            if (extraInfo != null) {
                Iterator it = extraInfo.keySet().iterator();
                while (it.hasNext()) {
                    Object key = it.next();
                    data.append(key);
                    data.append((String) extraInfo.get(key));
                    data.append(separator);
                }
            }
            // keep each record on a single line
            message = message.replace("\n", newlineReplacement);
            // Only "\n" is replaced; a "\r\n" pair keeps its "\r", so "a\r\nb" is stored as
            // "a\r@_@b".
            data.append(message);
            data.append(separator);
            data.append("\n");
            // Append mode keeps the header and earlier records.
            try (OutputStreamWriter outStream = new OutputStreamWriter(new FileOutputStream(file, true), "UTF-8")) {
                outStream.write(data.toString());
                outStream.close();
                Logger.d(logTag, "dumpSingleLine success.");
                ret = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        public String getFileName() {

            return file != null ? file.getName() : null;
        }

        /**
         * Returns the first line, which is the header when this class created the file; null if
         * the file is missing, empty or unreadable.
         */
        public String readHeader() {

            if (file == null || !file.isFile() || !file.exists()) {
                System.out.println("readHeader, mFile can't read.");
                return null;
            }
            String msg = null;
            try {
                InputStreamReader iStream = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try (BufferedReader reader = new BufferedReader(iStream)) {
                    msg = reader.readLine();
                    reader.close();
                    iStream.close();
                    Logger.d(logTag, "readHeader success.");
                } catch (IOException e) {
                    e.printStackTrace();
                    msg = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return msg;
        }

        /**
         * Reads the whole file to return its last line, or null for an empty file.
         */
        public String readLastLine() {

            if (file == null || !file.isFile() || !file.exists()) {
                System.out.println("readHeader, mFile can't read.");
                return null;
            }

            String msg = null;
            try {
                InputStreamReader iStream = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try (BufferedReader reader = new BufferedReader(iStream)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        msg = line;
                    }
                    reader.close();
                    iStream.close();
                    Logger.d(logTag, "readLastLine success.");
                } catch (IOException e) {
                    e.printStackTrace();
                    msg = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return msg;
        }

        /**
         * Joins every line not containing FILE_CREATE_TIME with nothing between them, so the
         * header is dropped, and so is any record whose text contains that key.
         */
        public String readErrorLog() {

            if (file == null || !file.isFile() || !file.exists()) {
                System.out.println("readHeader, mFile can't read.");
                return null;
            }

            StringBuilder str = new StringBuilder();
            try {
                InputStreamReader iStream = new InputStreamReader(new FileInputStream(file), "UTF-8");
                try (BufferedReader reader = new BufferedReader(iStream)) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        if (!line.contains(FILE_CREATE_TIME_KEY)) {
                            str.append(line);
                        }
                    }
                    reader.close();
                    iStream.close();
                    Logger.d(logTag, "readErrorLog success.");
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            return str.toString();
        }

        /**
         * Returns true once delete has been called on an existing file; delete's own result is not
         * checked.
         */
        public boolean deleteFile() {

            boolean ret = false;
            if (file == null || !file.isFile() || !file.exists()) {
                Logger.d(logTag, "deleteFile, failed!");
            } else {
                file.delete();
                ret = true;
                Logger.d(logTag, "deleteFile, success.");
            }
            return ret;
        }

    }

    /**
     * Holds a one-time listing of the log directory, taken in the constructor; files and fileNames
     * share indexes.
     */
    private class FilesManager {

        private File[] files;
        private String[] fileNames;

        public FilesManager(String errorLogDir) {

            File dir = null;

            Logger.d(tag, "FilesManager, enter FileManager.");
            Logger.d(tag, "FileManager, path is : " + errorLogDir);
            if (errorLogDir != null) {
                dir = new File(errorLogDir);
            }
            // If the directory is absent, both arrays stay null and the getters return null.
            if ((dir != null) && dir.exists()) {
                files = dir.listFiles();

                // Subdirectories are listed too; updateFilesInfo later clears them as non-files.
                fileNames = new String[files.length];
                for (int i = 0; i < fileNames.length; i++) {
                    fileNames[i] = files[i].getName();
                }
            } else {
                Logger.d(tag, "FilesManager, dir not exits.");
            }

        }

        public boolean deleteFiles() {

            boolean ret = false;

            if (files != null) {
                boolean flag = true;
                for (int i = 0; i < files.length; i++) {
                    if (files[i] == null || !files[i].isFile() || !files[i].exists()) {
                        flag = false;
                        continue;
                    } else {
                        Logger.d(tag, "deleteFiles, file name : " + files[i].getName());
                        files[i].delete();
                    }
                }
                if (flag) {
                    ret = true;
                    Logger.d(tag, "deleteFiles, success.");
                } else {
                    Logger.d(tag, "deleteFiles, failed, not all delete.");
                }
            } else {
                Logger.d(tag, "deleteFiles, mFiles == null.");
            }

            return ret;
        }

        /**
         * Clears slots that are no longer existing regular files but leaves fileNames untouched,
         * so indexes stay aligned for sendFiles.
         */
        public void updateFilesInfo() {

            if (files == null)
                return;

            for (int i = 0; i < files.length; i++) {
                if (files[i] == null) {
                    Logger.d(tag, "updateFilesInfo, file: " + i + " null.");
                    continue;
                } else if (!files[i].isFile()) {
                    Logger.d(tag, "updateFilesInfo, file: " + i + " not file.");
                    files[i] = null;
                } else if (!files[i].exists()) {
                    Logger.d(tag, "updateFilesInfo, file: " + i + " not exits.");
                    files[i] = null;
                } else
                    continue;
            }
        }

        public File[] getFiles() {

            return files;
        }

        public String[] getFileNames() {

            return fileNames;
        }

    }


}
