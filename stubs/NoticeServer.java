/*
 * Stand-in for the notice server (notice.example), which can't be had here: a small replacement
 * that answers /notice/vcheck.php from the notices it is given when it starts.
 *
 *   java stubs/NoticeServer.java PORT [IDX=VERSION,LINK ...]
 *
 * idx=IDX&c=v answers the notice version of IDX, and c=l its banner link; an unknown idx gets an
 * empty answer, which the app reads as no notice. stubs/hosts maps notice.example to this machine
 * (-Djdk.net.hosts.file=stubs/hosts); the app's URL implies port 80.
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class NoticeServer {

    public static void main(String[] args) throws Exception {
        Map<String, String[]> notices = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            notices.put(pair[0], pair[1].split(",", 2));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/notice/vcheck.php", exchange -> {
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            for (String part : raw == null ? new String[0] : raw.split("&")) {
                String[] kv = part.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String[] notice = notices.get(query.get("idx"));
            String answer = "";
            if (notice != null && "v".equals(query.get("c"))) answer = notice[0];
            if (notice != null && "l".equals(query.get("c"))) answer = notice[1];
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("NoticeServer on port " + args[0] + " with " + notices.keySet());
    }
}
