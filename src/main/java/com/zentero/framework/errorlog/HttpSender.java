/*
 * Posts files and request parameters to a URL and signs the request with an MD5 digest. post adds
 * a millisecond timestamp to the parameters, totals the byte size of all form files, signs the
 * parameters with the secret plus that total, attaches the files and sends everything through
 * HttpClient. A response counts as success when its body contains "succ". isNetworkAvailable is a
 * separate check that post does not call.
 */
package com.zentero.framework.errorlog;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.zentero.framework.Logger;
import com.zentero.framework.MD5;
import com.zentero.framework.http.HttpClient;
import com.zentero.framework.http.RequestParams;
import com.zentero.framework.http.ResponseProcessor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HttpSender {

    private static final String TAG = "HttpSend";
    /**
     * Joined with the total content size to form the signature suffix; it is not put into the
     * request itself.
     */
    private String secret;

    public HttpSender(String secret) {
        this.secret = secret;
    }

    /**
     * 签名算法
     */
    private String sign(HashMap map, String suffix) {
        List mapList = new ArrayList(map.entrySet());
        Collections.sort(mapList, new Comparator() {
            public int compare(Object first, Object second) {
                Map.Entry firstEntry = (Map.Entry) first;
                Map.Entry secondEntry = (Map.Entry) second;
                return ((String) firstEntry.getKey()).compareTo(
                        (String) secondEntry.getKey());
            }
        });

        StringBuilder builder = new StringBuilder();
        Iterator iterator = mapList.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            builder.append((String) entry.getKey()).append('=')
                    .append((String) entry.getValue()).append('&');
        }
        // Only the separator after the last pair is dropped; an empty map leaves just the suffix
        // to hash.
        if (builder.toString().endsWith("&")) {
            builder.deleteCharAt(builder.length() - 1);
        }
        builder.append(suffix);
        String md5Sign = MD5.getMD5(builder.toString());
        Logger.log(TAG, "MD5Sign=" + md5Sign);
        return md5Sign;
    }

    /**
     * 网络是否可用
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfos = cm.getAllNetworkInfo();
        if (networkInfos != null) {
            for (int i = 0; i < networkInfos.length; i++) {
                if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 发送文件请求
     *
     * @param context
     *            上下文
     * @param urlStr
     *            请求接口url
     * @param reqParams
     *            post的实体字段
     * @param formfiles
     *            可发送多个文件
     * @return success
     */
    public boolean post(Context context, String urlStr, HashMap reqParams,
            FormFile... formfiles) throws IOException {
        Log.d(TAG, "enter post.");
        int contentSize = 0;
        long now = System.currentTimeMillis();
        // Added before signing, so the timestamp is covered by the signature.
        reqParams.put("ts", now + "");

        HttpClient httpClient = new HttpClient(context);
        RequestParams paramsEntity = new RequestParams(reqParams);
        if (formfiles != null) {
            // For a form file with an open stream the size is its file's length; otherwise it is
            // the length of its byte array. A 1000-byte file plus a 24-byte array gives 1024, so
            // the signature suffix becomes the secret followed by 1024.
            for (FormFile formFile : formfiles) {
                if (formFile.getStream() != null) {
                    Logger.d(TAG, "post, getInStream != null.");
                    contentSize += formFile.getFile().length();
                    // The file itself is sent below, so the stream opened for it is not read.
                    formFile.getStream().close();
                } else {
                    Logger.d(TAG, "post, getInStream == null.");
                    byte[] data = formFile.getData();
                    // With neither a stream nor data the form file cannot be sized, so the whole
                    // post fails.
                    if (data == null) {
                        throw new IOException("form file changed while read: " + formFile.getSendName());
                    }
                    contentSize += data.length;
                }
            }
        }

        if (reqParams != null) {
            // The signature covers reqParams, which does not hold the sign entry, since sign is
            // put only into paramsEntity.
            String md5Sign = sign(reqParams, secret + contentSize);
            paramsEntity.put("sign", md5Sign);
        }

        if (formfiles != null) {
            for (FormFile formFile : formfiles) {
                // A form file that has a File is sent from disk, otherwise from its byte array.
                if (formFile.getFile() != null) {
                    paramsEntity.putFile(formFile.getSendName(), formFile.getFile());
                } else {
                    paramsEntity.putFile(formFile.getSendName(), formFile.getData());
                }
            }
        }

        ResponseProcessor respProcessor = new ResponseProcessor();
        HttpClient.HttpResult httpResult = (HttpClient.HttpResult) httpClient.sendPost(urlStr,
                paramsEntity, respProcessor);

        String receiveResult = (String) httpResult.getResult();
        Log.d(TAG, "resp is : " + receiveResult);
        // A null or empty body is a failure; otherwise any body containing succ anywhere counts as
        // success.
        if (TextUtils.isEmpty(receiveResult)) {
            return false;
        } else {
            return receiveResult.contains("succ");
        }
    }
}
