// Stand-in for the game's server (not rebuilt): answers JsBridge's paths on 127.0.0.1 and serves files for downloads.
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer
{
    // settings: the version game/config offers, forced (1) or not, the code of each answer and the folder served under files/
    public static int version = 1;
    public static int force = 0;
    public static int answerCode = 1;
    public static File files = new File(".");

    public static final List<String> requests = new CopyOnWriteArrayList<>();

    // port 0: any free one; returns the base url
    public static String start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        server.createContext("/", exchange ->
        {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath().substring(1);
            String request = path + "?" + uri.getQuery();
            requests.add(request);
            System.out.println("server: " + request);
            byte[] body = path.startsWith("files/") ? Files.readAllBytes(new File(files, path.substring(6)).toPath())
                    : answer(path, parse(uri.getQuery()), base).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return base;
    }

    // answerCode with data: made for config and userinfo, else the query itself
    private static String answer(String path, Map<String, String> data, String base)
    {
        String code = data.getOrDefault("code", "");
        String openid = data.getOrDefault("openid", "");
        if (path.equals("game/config"))
        {
            data = Map.of("version", "" + version, "is_force_update", "" + force, "apk_url", base + "files/game.apk",
                    "version_note", "version " + version, "watch", "1");
        }
        else if (path.equals("game/userinfo"))
        {
            if (code.isEmpty() && openid.isEmpty())
            {
                return "{\"code\":40029}";
            }
            openid = openid.isEmpty() ? "o_" + code : openid;
            data = Map.of("openid", openid, "photo", base + "files/" + openid + ".png", "nickname", "player_" + openid);
        }
        StringJoiner json = new StringJoiner(",", "{\"code\":" + answerCode + ",\"data\":{", "}}");
        data.forEach((k, v) -> json.add(quote(k) + ":" + quote(v)));
        return json.toString();
    }

    private static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parse(String query)
    {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : query.split("&"))
        {
            String[] kv = pair.split("=", 2);
            q.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        return q;
    }
}
