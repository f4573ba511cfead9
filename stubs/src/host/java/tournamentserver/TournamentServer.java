// Stand-in for the game's tournament server (the address TOURNAMENT_SERVER_URL names): an HTTP
// server on 127.0.0.1 that keeps everything in memory and serves what Tournament, ImageDownloader,
// UserImageDownloader and ManyLeaderboardAdapter call, as they read it. A tournament lasts
// -Dtournament.hours (default 168); then the next starts and the ended one, with its final
// places, becomes the previous. It also serves the Play Games player's picture
// (/media/player.png), a plain placeholder it draws.
package tournamentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TournamentServer {
    static final long LENGTH_MILLIS = Long.getLong("tournament.hours", 168) * 3600_000L;
    static final int PAGE = 20;
    static final int DEFAULT_SCORE = 1000;

    private static HttpServer server;
    private static int currentId;
    private static long endsAt;
    private static final Map<String, JSONObject> gamers = new LinkedHashMap<>();
    private static final TreeMap<Integer, JSONArray> finished = new TreeMap<>();
    private static final Set<String> rewarded = new HashSet<>();
    private static final Map<String, byte[]> pictures = new HashMap<>();

    /** A test's own call: starts an empty server on 127.0.0.1:port (0: any free port); answers the port. */
    public static synchronized int start(int port) throws IOException {
        stop();
        gamers.clear();
        finished.clear();
        rewarded.clear();
        pictures.clear();
        currentId = 1;
        endsAt = System.currentTimeMillis() + LENGTH_MILLIS;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TournamentServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    /** A test's own call: stops serving. */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    /** A test's own call: ends the current tournament now; the next one starts. */
    public static synchronized void endTournament() throws JSONException {
        finish(System.currentTimeMillis());
    }

    private static void finish(long nextStart) throws JSONException {
        finished.put(currentId, ranked());
        gamers.clear();
        currentId++;
        endsAt = nextStart + LENGTH_MILLIS;
    }

    // The current tournament's cards by score, each with its place.
    private static JSONArray ranked() throws JSONException {
        List<JSONObject> cards = new ArrayList<>(gamers.values());
        cards.sort((a, b) -> b.optInt("score") - a.optInt("score"));
        JSONArray answer = new JSONArray();
        for (JSONObject card : cards) answer.put(new JSONObject(card.toString()).put("place", answer.length() + 1));
        return answer;
    }

    private static JSONArray slice(JSONArray cards, int from) throws JSONException {
        JSONArray answer = new JSONArray();
        for (int i = Math.max(0, from); i < Math.min(cards.length(), from + PAGE); i++) answer.put(cards.get(i));
        return answer;
    }

    private static int indexOf(JSONArray cards, String uuid) throws JSONException {
        for (int i = 0; i < cards.length(); i++) if (cards.getJSONObject(i).getString("uuid").equals(uuid)) return i;
        return -1;
    }

    private static JSONArray tournament(int id) throws JSONException {
        return id == currentId ? ranked() : finished.get(id);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            while (System.currentTimeMillis() >= endsAt) finish(endsAt);
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            Matcher m;
            if (path.equals("/media/player.png")) {
                send(exchange, 200, placeholder());
            } else if ((m = match("/media/tournaments/([^/]+)\\.png", path)) != null) {
                send(exchange, pictures.containsKey(m.group(1)) ? 200 : 404, pictures.get(m.group(1)));
            } else if ((m = match("/tournaments/gamer/picture/([^/]+)/", path)) != null
                    || (m = match("/leaders/image/set/leaderboard=\\d+/user=([^/]+)/", path)) != null) {
                byte[] image = imagePart(exchange, body);
                if (image != null) pictures.put(m.group(1), image);
                send(exchange, image != null ? 201 : 400, null);
            } else if ((m = match("/tournaments/current/item/([^/]+)/", path)) != null) {
                JSONArray cards = ranked();
                int i = indexOf(cards, m.group(1));
                send(exchange, i < 0 ? 404 : 200, i < 0 ? null : cards.get(i));
            } else if (path.equals("/tournaments/current/get/")) {
                String query = exchange.getRequestURI().getQuery();
                int page = query == null ? 1 : Integer.parseInt(query.replaceAll("\\D", ""));
                send(exchange, 200, slice(ranked(), (Math.max(page, 1) - 1) * PAGE));
            } else if ((m = match("/tournaments/current/get/near/([^/]+)/", path)) != null) {
                JSONArray cards = ranked();
                int i = indexOf(cards, m.group(1));
                send(exchange, i < 0 ? 404 : 200, i < 0 ? null : slice(cards, i - PAGE / 2));
            } else if ((m = match("/tournaments/current/get/(before|after)/(-?\\d+)/", path)) != null) {
                JSONArray cards = tournament(Integer.parseInt(m.group(2)) + (m.group(1).equals("after") ? 1 : -1));
                send(exchange, cards == null ? 404 : 200, cards);
            } else if (path.equals("/tournaments/previous/get/")) {
                send(exchange, finished.isEmpty() ? 204 : 200, finished.isEmpty() ? null : finished.lastEntry().getValue());
            } else if ((m = match("/tournaments/previous/(\\d+)/", path)) != null) {
                JSONArray cards = finished.get(Integer.parseInt(m.group(1)));
                send(exchange, cards == null ? 204 : 200, cards);
            } else if (path.equals("/tournaments/gamer/update/")) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject card = gamers.get(in.getString("uuid"));
                if (card == null) {
                    card = new JSONObject().put("uuid", in.getString("uuid")).put("score", DEFAULT_SCORE)
                            .put("win", 0).put("loss", 0).put("tournament_id", currentId);
                    gamers.put(in.getString("uuid"), card);
                }
                card.put("name", in.getString("name")).put("image", in.optString("image", ""));
                send(exchange, 200, card);
            } else if (path.equals("/tournaments/score/set/")) {
                JSONObject in = new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject card = gamers.get(in.getString("uuid"));
                if (card == null || in.getInt("tournament_id") != currentId) {
                    send(exchange, 400, null);
                    return;
                }
                card.put("score", in.getInt("score")).put("win", card.getInt("win") + in.getInt("win"))
                        .put("loss", card.getInt("loss") + in.getInt("loss"));
                send(exchange, 200, card);
            } else if (path.equals("/tournaments/gamer/reward/")) {
                String uuid = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("uuid");
                Map.Entry<Integer, JSONArray> last = finished.lastEntry();
                int place = last != null && rewarded.add(last.getKey() + "/" + uuid) ? indexOf(last.getValue(), uuid) + 1 : 0;
                send(exchange, 200, new JSONObject().put("reward", place).put("tournament_id", last == null ? 0 : last.getKey())
                        .put("end_in", (endsAt - System.currentTimeMillis()) / 1000));
            } else {
                send(exchange, 404, null);
            }
        } catch (JSONException | RuntimeException e) {
            send(exchange, 400, null);
        }
    }

    private static Matcher match(String pattern, String path) {
        Matcher m = Pattern.compile(pattern).matcher(path);
        return m.matches() ? m : null;
    }

    // The bytes of the multipart part named "image", or null.
    private static byte[] imagePart(HttpExchange exchange, byte[] body) {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int part = text.indexOf("name=\"image\"");
        if (!type.contains("boundary=") || part < 0) return null;
        String boundary = "\r\n--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0];
        int start = text.indexOf("\r\n\r\n", part) + 4;
        int end = text.indexOf(boundary, start);
        return start < 4 || end < 0 ? null : Arrays.copyOfRange(body, start, end);
    }

    private static byte[] placeholder() throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) image.setRGB(x, y, 0x3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, Object answer) throws IOException {
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer
                : answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "image/png" : "application/json");
        exchange.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
