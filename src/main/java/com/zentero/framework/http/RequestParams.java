/*
 * Collects text fields and files in insertion order and renders them when the request is sent.
 * getEntity gives the POST body and getQueryString gives the GET query, both built from the same
 * fields. Files affect only the POST body; a GET leaves them out.
 */
package com.zentero.framework.http;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields and files of one request: a form or multipart body for a POST, the query for a GET.
 */
public class RequestParams {

    /**
     * LinkedHashMap keeps insertion order, so fields appear in the body and the query in the order
     * they were put; putting a name twice keeps its first position with the last value.
     */
    private final Map<String, String> fields = new LinkedHashMap<String, String>();
    /**
     * Each value is a File or a byte[], the two kinds getEntity handles.
     */
    private final Map<String, Object> files = new LinkedHashMap<String, Object>();

    public RequestParams() {
    }

    /**
     * Keys and values go through String.valueOf, so a null value is sent as the text null.
     */
    public RequestParams(Map<?, ?> fields) {
        for (Map.Entry<?, ?> field : fields.entrySet()) {
            put(String.valueOf(field.getKey()), String.valueOf(field.getValue()));
        }
    }

    public RequestParams put(String name, String value) {
        fields.put(name, value);
        return this;
    }

    public RequestParams putFile(String name, File file) {
        files.put(name, file);
        return this;
    }

    /**
     * An in-memory file, sent with its name as the file name.
     */
    public RequestParams putFile(String name, byte[] data) {
        files.put(name, data);
        return this;
    }

    /**
     * Multipart/form-data when a file is held, each file under its name with its own file name;
     * else a URL-encoded form.
     */
    HttpEntity getEntity() {
        if (files.isEmpty()) {
            // UTF-8 form encoding; name=a b and k=é give name=a+b&k=%C3%A9.
            return new UrlEncodedFormEntity(pairs(), StandardCharsets.UTF_8);
        }
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Text parts carry UTF-8 explicitly, so non-ASCII values are not sent in the library's
        // default text charset.
        ContentType text = ContentType.create("text/plain", StandardCharsets.UTF_8);
        for (Map.Entry<String, String> field : fields.entrySet()) {
            builder.addTextBody(field.getKey(), field.getValue(), text);
        }
        for (Map.Entry<String, Object> file : files.entrySet()) {
            if (file.getValue() instanceof File) {
                builder.addBinaryBody(file.getKey(), (File) file.getValue(), ContentType.DEFAULT_BINARY,
                        ((File) file.getValue()).getName());
            } else {
                // A byte array has no file name of its own, so the part name is used as the file
                // name.
                builder.addBinaryBody(file.getKey(), (byte[]) file.getValue(), ContentType.DEFAULT_BINARY,
                        file.getKey());
            }
        }
        return builder.build();
    }

    String getQueryString() {
        return URLEncodedUtils.format(pairs(), StandardCharsets.UTF_8);
    }

    private List<NameValuePair> pairs() {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            pairs.add(new BasicNameValuePair(field.getKey(), field.getValue()));
        }
        return pairs;
    }
}
