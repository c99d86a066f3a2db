// Stand-in for the game's score server (the /backend/*.asp pages of www.puffergames.example), which can't be
// had here. Run: java stubs/ScoreServer.java <port>. It listens on this machine only; MicroEmulator's JVM
// reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. Scores are kept in memory, per game
// and series, until it stops.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ScoreServer {

    record Score(String name, int score) {
    }

    private static final Map<String, List<Score>> SCORES = new HashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ScoreServer::handle);
        server.start();
        System.out.println("score server on 127.0.0.1:" + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String board = query.get("game") + "/" + query.get("series");
        try {
            synchronized (SCORES) {
                if (path.equals("/backend/scoresubmission.asp") && query.get("name") != null) {
                    int score = Integer.parseInt(query.get("score"));
                    SCORES.computeIfAbsent(board, key -> new ArrayList<>()).add(new Score(query.get("name"), score));
                    reply(exchange, 200, "OK");
                } else if (path.equals("/backend/globalhighscore.asp")) {
                    reply(exchange, 200, SCORES.getOrDefault(board, List.of()).stream()
                            .sorted(Comparator.comparingInt(Score::score).reversed())
                            .limit(Integer.parseInt(query.getOrDefault("top", "10")))
                            .map(score -> score.name() + "~~" + score.score())
                            .collect(Collectors.joining("~~")));
                } else {
                    reply(exchange, 404, "Not Found");
                }
            }
        } catch (NumberFormatException e) {
            reply(exchange, 400, "Bad Request");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                values.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
