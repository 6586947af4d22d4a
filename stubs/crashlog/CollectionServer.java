// Working replacement for the crash-log collection server that UrlConfig.ERROR_LOG_URL names, which
// can't be had here. JDK only. It takes HttpSender.post's multipart uploads on 127.0.0.1, checks
// their signature with the app key and keeps the files of each signed upload in a folder.
// Start: java crashlog.CollectionServer <port> <appKey> <folder>
package crashlog;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CollectionServer implements HttpHandler {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)");
    private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"");
    private final String appKey;
    private final File folder;

    public CollectionServer(String appKey, File folder) {
        this.appKey = appKey;
        this.folder = folder;
    }

    public static HttpServer start(int port, String appKey, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new CollectionServer(appKey, folder));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], new File(args[2]));
        System.out.println("collecting crash logs at http://127.0.0.1:" + server.getAddress().getPort()
                + "/ into " + args[2]);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = exchange.getRequestBody().readAllBytes();
        String answer = receive(contentType == null ? "" : contentType, body);
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer.equals("succ") ? 200 : 403, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Checks the sign field against MD5(fields but sign, sorted by name, as k=v joined by &amp;,
     * then the app key and the files' total byte count); where it matches, saves the files.
     */
    private String receive(String contentType, byte[] body) throws IOException {
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
            System.out.println("refused: not multipart/form-data");
            return "fail: not multipart/form-data";
        }
        Map<String, String> fields = new TreeMap<String, String>();
        Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        // ISO-8859-1 maps each byte to one char, so the parts can be cut as text and turned back.
        String text = "\r\n" + new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "\r\n--" + boundary.group(1);
        int at = text.indexOf(delimiter);
        while (at >= 0 && !text.startsWith("--", at + delimiter.length())) {
            int start = at + delimiter.length() + 2;
            int next = text.indexOf(delimiter, start);
            if (next < 0) {
                break;
            }
            int split = text.indexOf("\r\n\r\n", start);
            String headers = text.substring(start, split);
            byte[] content = text.substring(split + 4, next).getBytes(StandardCharsets.ISO_8859_1);
            Matcher name = NAME.matcher(headers);
            if (name.find()) {
                if (FILENAME.matcher(headers).find()) {
                    files.put(name.group(1), content);
                } else {
                    fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
        String sign = fields.remove("sign");
        long size = 0;
        for (byte[] content : files.values()) {
            size += content.length;
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            signed.append(signed.length() == 0 ? "" : "&").append(field.getKey()).append('=')
                    .append(field.getValue());
        }
        boolean valid = md5(signed + appKey + size).equals(sign);
        System.out.println("upload: " + signed + " files=" + files.keySet() + " bytes=" + size
                + (valid ? " sign ok" : " sign refused"));
        if (!valid) {
            return "fail: bad sign";
        }
        folder.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(folder, new File(file.getKey()).getName()).toPath(), file.getValue());
        }
        return "succ";
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
