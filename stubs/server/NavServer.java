// Stand-in for the app's server, which can't be had here: a small working replacement that keeps
// its data in memory, seeded from places.txt beside it. Run: java stubs/server/NavServer.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class NavServer {
    static final int ID_HOME = 1, ID_WORK = 2;

    static class Place {
        int id, type;
        String name, address, icon;
        double lat, lon;
        List<String> keywords = new ArrayList<>();
        boolean isPublic;
    }

    static class User {
        final Map<Integer, Place> favorites = new LinkedHashMap<>();
        final List<int[]> log = new ArrayList<>(); // {id, weekday (Sunday 0), hour}

        User() {
            for (String[] f : own) {
                Place p = place(f);
                favorites.put(p.id, p);
            }
        }
    }

    static final Path DIR = Paths.get(System.getProperty("navserver.dir", "stubs/server"));
    static final Map<Integer, Place> places = new LinkedHashMap<>();
    static final Map<String, User> users = new HashMap<>();
    static final List<String[]> own = new ArrayList<>(); // rows of type 2: each user's own, as Home and Work
    static int nextId = ID_WORK + 1;

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("places.txt"), StandardCharsets.UTF_8)) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 8)
                continue;
            Place p = place(f);
            if (p.type == 2) {
                own.add(f);
            } else {
                p.isPublic = true;
                places.put(p.id, p);
            }
            nextId = Math.max(nextId, p.id + 1);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8087;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", NavServer::handle);
        server.start();
        System.out.println("NavServer listening on port " + port);
    }

    static Place place(String[] f) {
        Place p = place(Integer.parseInt(f[0]), f[2], f[3], f[4], f[5], f[6], f[7]);
        p.type = Integer.parseInt(f[1]);
        return p;
    }

    static Place place(int id, String name, String address, String lat, String lon, String icon, String keywords) {
        Place p = new Place();
        p.id = id;
        p.name = name;
        p.address = address == null ? "" : address;
        p.lat = Double.parseDouble(lat);
        p.lon = Double.parseDouble(lon);
        p.icon = icon == null || icon.isEmpty() ? "star" : icon;
        for (String k : (keywords == null ? "" : keywords).split(";"))
            if (!k.isEmpty())
                p.keywords.add(k);
        return p;
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String kv : query.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0)
                    q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
        User user = users.computeIfAbsent(q.getOrDefault("uid", "unknown"), k -> new User());
        migrate(user, ID_HOME, "Home", q.get("waze_home_lat"), q.get("waze_home_lon"));
        migrate(user, ID_WORK, "Work", q.get("waze_work_lat"), q.get("waze_work_lon"));
        try {
            if (path.startsWith("/icons/")) {
                Path icon = DIR.resolve("icons").resolve(Paths.get(path.substring(7)).getFileName());
                if (Files.isRegularFile(icon))
                    reply(ex, 200, Files.readAllBytes(icon));
                else
                    reply(ex, 404, new byte[0]);
            } else if (path.equals("/search")) {
                reply(ex, search(user, q));
            } else if (path.equals("/favorites")) {
                reply(ex, xml(new ArrayList<>(user.favorites.values()), src(q), ""));
            } else if (path.equals("/details")) {
                reply(ex, details(user, q));
            } else if (path.equals("/navigated")) {
                reply(ex, navigated(user, q));
            } else if (path.equals("/command")) {
                command(user, q);
                reply(ex, "OK");
            } else {
                reply(ex, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(ex, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void migrate(User user, int id, String name, String lat, String lon) {
        if (lat != null && lon != null && !user.favorites.containsKey(id))
            user.favorites.put(id, place(id, name, "", lat, lon, "star", name.toLowerCase()));
    }

    static double[] src(Map<String, String> q) {
        return new double[] { Double.parseDouble(q.getOrDefault("srclat", "0")),
                Double.parseDouble(q.getOrDefault("srclon", "0")) };
    }

    static List<Place> pool(User user) {
        List<Place> all = new ArrayList<>(user.favorites.values());
        all.addAll(places.values());
        return all;
    }

    static String search(User user, Map<String, String> q) {
        double[] from = src(q);
        String key = q.getOrDefault("key", "").toLowerCase(Locale.ROOT);
        List<String> shown = Arrays.asList(q.getOrDefault("idlist", "").split(","));
        List<Place> found = new ArrayList<>();
        for (Place p : pool(user))
            if (key.isEmpty() || matches(p, key))
                found.add(p);
        Comparator<Place> order = Comparator.comparingDouble(p -> distance(from[0], from[1], p));
        if (!key.isEmpty())
            order = Comparator.<Place>comparingInt(p -> shown.contains(String.valueOf(p.id)) ? 0 : 1).thenComparing(order);
        found.sort(order);

        Map<Integer, Integer> total = new HashMap<>();
        TreeMap<Integer, Map<Integer, Integer>> byHour = new TreeMap<>();
        for (int[] nav : user.log) {
            total.merge(nav[0], 1, Integer::sum);
            byHour.computeIfAbsent(nav[1] * 24 + nav[2], k -> new HashMap<>()).merge(nav[0], 1, Integer::sum);
        }
        StringBuilder zones = new StringBuilder(zone(0, 0, 0, total));
        for (Map.Entry<Integer, Map<Integer, Integer>> e : byHour.entrySet())
            zones.append(zone(e.getKey() / 24, e.getKey() % 24, e.getKey() % 24 + 1, e.getValue()));
        return xml(found, from, zones.toString());
    }

    static boolean matches(Place p, String key) {
        if (p.name.toLowerCase(Locale.ROOT).contains(key) || p.address.toLowerCase(Locale.ROOT).contains(key))
            return true;
        for (String k : p.keywords)
            if (k.toLowerCase(Locale.ROOT).contains(key))
                return true;
        return false;
    }

    /** A zone whose ids are the most navigated first. */
    static String zone(int day, int from, int to, Map<Integer, Integer> counts) {
        List<Integer> ids = new ArrayList<>(counts.keySet());
        ids.sort((a, b) -> counts.get(b) - counts.get(a));
        StringBuilder sb = new StringBuilder();
        for (Integer id : ids)
            sb.append(sb.length() > 0 ? " " : "").append(id);
        return "<timezone day=\"" + day + "\" from=\"" + from + ":00\" to=\"" + to + ":00\">" + sb + "</timezone>";
    }

    static String details(User user, Map<String, String> q) {
        double[] dest = { Double.parseDouble(q.getOrDefault("destlat", "0")),
                Double.parseDouble(q.getOrDefault("destlon", "0")) };
        String self = q.getOrDefault("loc_id", "");
        List<Place> near = new ArrayList<>();
        for (Place p : pool(user))
            if (!String.valueOf(p.id).equals(self))
                near.add(p);
        near.sort(Comparator.comparingDouble(p -> distance(dest[0], dest[1], p)));
        return xml(near.subList(0, Math.min(10, near.size())), dest, "");
    }

    static String navigated(User user, Map<String, String> q) {
        int locId = Integer.parseInt(q.getOrDefault("loc_id", "0"));
        int result = locId;
        if (flag(q, "do_update")) {
            // One counter numbers favourites and public places, so loc_id is found wherever it is.
            Map<Integer, Place> owner = user.favorites.containsKey(locId) ? user.favorites : places;
            Place old = owner.get(locId);
            if (old == null)
                return "-3";
            Place p = fromParams(locId, q);
            p.type = old.type;
            p.isPublic = old.isPublic;
            owner.put(locId, p);
        }
        if (flag(q, "do_addpoi")) {
            Place p = fromParams(nextId++, q);
            p.isPublic = true;
            places.put(p.id, p);
            result = p.id;
        }
        if (flag(q, "do_copyfav")) {
            Place p = fromParams(nextId++, q);
            p.isPublic = places.containsKey(locId);
            user.favorites.put(p.id, p);
            result = p.id;
        }
        if (flag(q, "do_addfav")) {
            Place p = fromParams(nextId++, q);
            user.favorites.put(p.id, p);
            result = p.id;
        }
        if (flag(q, "do_nav") && !flag(q, "do_priv") && result != 0) {
            LocalDateTime ts = LocalDateTime.parse(q.get("ts"), DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            user.log.add(new int[] { result, ts.getDayOfWeek().getValue() % 7, ts.getHour() });
        }
        return String.valueOf(result);
    }

    static Place fromParams(int id, Map<String, String> q) {
        return place(id, q.getOrDefault("text1", ""), q.get("text2"), q.get("destlat"), q.get("destlon"),
                q.get("icon"), q.get("keywords"));
    }

    static boolean flag(Map<String, String> q, String name) {
        return "1".equals(q.get(name));
    }

    static void command(User user, Map<String, String> q) {
        String cmd = q.getOrDefault("cmd", "");
        String param = q.getOrDefault("param1", "");
        if (cmd.equals("rm_favorite")) {
            user.favorites.remove(Integer.parseInt(param));
        } else if (cmd.equals("rm_history")) {
            int id = Integer.parseInt(param);
            user.log.removeIf(nav -> nav[0] == id);
        } else if (cmd.equals("reorder_favorites")) {
            Map<Integer, Place> reordered = new LinkedHashMap<>();
            for (String id : param.split(","))
                if (!id.isEmpty() && user.favorites.containsKey(Integer.parseInt(id)))
                    reordered.put(Integer.parseInt(id), user.favorites.get(Integer.parseInt(id)));
            for (Place p : user.favorites.values())
                reordered.putIfAbsent(p.id, p);
            user.favorites.clear();
            user.favorites.putAll(reordered);
        }
    }

    /** Great-circle distance in km. */
    static double distance(double lat, double lon, Place p) {
        double dLat = Math.toRadians(p.lat - lat), dLon = Math.toRadians(p.lon - lon);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(p.lat)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static String xml(List<Place> list, double[] from, String zones) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><destinations><items>");
        for (Place p : list) {
            sb.append("<item id=\"").append(p.id).append("\" type=\"").append(p.type)
                    .append("\" subtype=\"0\" public=\"").append(p.isPublic ? 1 : 0).append("\">")
                    .append("<text id=\"1\">").append(esc(p.name)).append("</text>")
                    .append("<text id=\"2\">").append(esc(p.address)).append("</text>")
                    .append("<text id=\"3\">").append(String.format(Locale.US, "%.1f km", distance(from[0], from[1], p)))
                    .append("</text><icon>").append(esc(p.icon)).append("</icon>")
                    .append("<latitude>").append(p.lat).append("</latitude>")
                    .append("<longitude>").append(p.lon).append("</longitude>");
            for (String k : p.keywords)
                sb.append("<search>").append(esc(k)).append("</search>");
            sb.append("</item>");
        }
        return sb.append("</items><timezones>").append(zones).append("</timezones></destinations>").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static void reply(HttpExchange ex, String body) throws IOException {
        reply(ex, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
