/*
 * Stand-in for the shop's version server, which can't be had here; for tries and tests only.
 * Run: java stubs/server/VersionServer.java PORT DIR
 *   GET /zhongbanginterface/versions.php?f_apkname=NAME answers from DIR/NAME.properties (keys f_versionname,
 *   f_versioncode, f_remark, and f_file, the package file in DIR) in the JSON that the app reads, or
 *   {"ResultCode":1} when there is no such file; GET /files/NAME serves that package file; anything else is 404.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

public class VersionServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("version server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 (port 0: a free one) and returns it running. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, dir);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File dir) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/zhongbanginterface/versions.php")) {
            String name = parameter(exchange.getRequestURI().getQuery(), "f_apkname");
            Properties info = name == null ? null : load(dir, name);
            String json = "{\"ResultCode\":1}";
            if (info != null) {
                json = "{\"ResultCode\":0,\"f_versionname\":" + quote(info.getProperty("f_versionname"))
                        + ",\"f_versioncode\":" + quote(info.getProperty("f_versioncode"))
                        + ",\"f_remark\":" + quote(info.getProperty("f_remark"))
                        + ",\"f_downdress\":" + quote("http://" + exchange.getRequestHeaders().getFirst("Host")
                                + "/files/" + name) + "}";
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (path.startsWith("/files/")) {
            Properties info = load(dir, path.substring("/files/".length()));
            File file = info == null ? null : new File(dir, info.getProperty("f_file", ""));
            if (file != null && file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(exchange, Files.readAllBytes(file.toPath()));
                return;
            }
        }
        exchange.sendResponseHeaders(404, -1);
    }

    private static String parameter(String query, String key) {
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith(key + "=")) {
                    return pair.substring(key.length() + 1);
                }
            }
        }
        return null;
    }

    private static Properties load(File dir, String name) throws IOException {
        File file = new File(dir, name + ".properties");
        if (!file.isFile()) {
            return null;
        }
        Properties info = new Properties();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            info.load(reader);
        }
        return info;
    }

    private static String quote(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder("\"");
        for (char ch : value.toCharArray()) {
            if (ch == '"' || ch == '\\') {
                out.append('\\').append(ch);
            } else if (ch < 0x20) {
                out.append(String.format("\\u%04x", (int) ch));
            } else {
                out.append(ch);
            }
        }
        return out.append('"').toString();
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
