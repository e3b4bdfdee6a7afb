/*
 * handle routes each request by its path. Files under /files/ come from the seed folder with any
 * ".." removed, get.php and set.php answer JSON, and every other path gets 404. Any exception
 * becomes error 5, still with HTTP status 200. Query and form parameters merge into one map, and a
 * repeated key keeps its values joined by commas; GetTargetsEval splits project[] on those commas.
 * get and set are synchronized, so the session map, the received lists and the file counter change
 * one request at a time. SaveVisit raises the user's counters in the loaded seed, so later logons
 * return the new values. Page counts round up: seven cities in pages of three give three pages,
 * and page 3 holds only the seventh.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the company server (it cannot be had): a small HTTP server on the loopback that
 * answers the get.php functions of the app's synchronisation from the seed data folder it ships
 * (seed.json and files/), filtered by user, project and page, and stores what set.php receives
 * in its data folder (received/), where it can be read back.
 *
 * Logon checks the user's MD5 password hash, answers error 3 to a wrong one and hands out a
 * session id; every other call needs that session, except a log or an error report that carries
 * a known login. Errors come as {"error":{"code":..,"text":..}}.
 *
 * Start: java stubserver.StubServer [port [dataDir]] (port 0 picks a free one).
 */
public class StubServer {

    private static final int CITIES_PAGE = 3;
    private static final int LOCALIZATIONS_PAGE = 2;
    private static final int ANSWERS_PAGE = 2;

    private final JsonObject seed;
    private final File seedDir;
    private final File dataDir;
    private final HttpServer http;
    private final Map<String, Integer> sessions = new HashMap<>();
    private final Map<String, List<Map<String, String>>> received = new LinkedHashMap<>();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private int receivedCount;

    public StubServer(File seedDir, File dataDir, int port) throws IOException {
        this.seedDir = seedDir;
        this.dataDir = dataDir;
        this.seed = JsonParser.parseString(new String(Files.readAllBytes(new File(seedDir, "seed.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : "target/stub-server-data");
        StubServer server = new StubServer(defaultSeedDir(), data, port).start();
        System.out.println("Serwer zastępczy: " + server.url());
    }

    public static File defaultSeedDir() {
        return new File(System.getProperty("stub.seed.dir", "stubs/server/seed"));
    }

    public StubServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /**
     * The parameters of every set.php call of this function received so far.
     */
    public synchronized List<Map<String, String>> received(String function) {
        List<Map<String, String>> list = received.get(function);
        return list != null ? new ArrayList<>(list) : new ArrayList<Map<String, String>>();
    }

    //------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        byte[] answer;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/files/")) {
                File f = new File(new File(seedDir, "files"), path.substring("/files/".length()).replace("..", ""));
                if (!f.isFile()) {
                    send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                    return;
                }
                send(ex, 200, Files.readAllBytes(f.toPath()), "application/octet-stream");
                return;
            }
            if (path.endsWith("/api/get.php")) {
                answer = get(params, "http://" + ex.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
            } else if (path.endsWith("/api/set.php")) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = ex.getRequestBody();
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) > 0)
                    body.write(buf, 0, len);
                params.putAll(parse(body.toString("UTF-8")));
                answer = set(params).getBytes(StandardCharsets.UTF_8);
            } else {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
                return;
            }
        } catch (Exception e) {
            answer = error(5, "Błąd serwera: " + e).getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, answer, type);
    }

    private static void send(HttpExchange ex, int code, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static Map<String, String> parse(String query) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty())
            return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            map.merge(key, value, (a, b) -> a + "," + b);
        }
        return map;
    }

    private String error(int code, String text) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("text", text);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return gson.toJson(o);
    }

    //------------------------------------------------------------------ get.php

    private synchronized String get(Map<String, String> p, String base) throws Exception {
        String f = p.getOrDefault("f", "");
        if (f.equals("LoginUser"))
            return login(p);
        Integer userId = sessions.get(p.get("session_id"));
        if (userId == null)
            return error(1, "Brak sesji - zaloguj się ponownie");
        JsonObject user = user(userId);
        JsonObject project = p.containsKey("project") ? project(Integer.parseInt(p.get("project"))) : null;
        if (p.containsKey("project") && (project == null || !assigned(project, userId)))
            return error(2, "Brak projektu");
        int page = Integer.parseInt(p.getOrDefault("page", "1"));

        switch (f) {
            case "GetFields":
                return gson.toJson(seed.get("fields"));
            case "GetCitiesPages":
                return pages("cities_pages", seed.getAsJsonArray("cities"), CITIES_PAGE);
            case "GetCities":
                return gson.toJson(page(seed.getAsJsonArray("cities"), page, CITIES_PAGE));
            case "GetProvinces":
                return gson.toJson(seed.get("provinces"));
            case "GetSubprovinces":
                return gson.toJson(seed.get("subprovinces"));
            case "GetUnits":
                return gson.toJson(seed.get("units"));
            case "GetLocalizationCategories":
                return gson.toJson(seed.get("localization_categories"));
            case "GetClients2": {
                JsonArray clients = new JsonArray();
                for (JsonElement c : seed.getAsJsonArray("clients")) {
                    for (JsonObject pr : projectsOf(userId)) {
                        if (pr.get("id_client").getAsInt() == c.getAsJsonObject().get("id").getAsInt()) {
                            clients.add(c);
                            break;
                        }
                    }
                }
                return gson.toJson(clients);
            }
            case "GetProjectIds": {
                JsonArray projects = new JsonArray();
                for (JsonObject pr : projectsOf(userId)) {
                    JsonObject o = new JsonObject();
                    for (String key : new String[]{"id", "name", "id_client", "fields"})
                        o.add(key, pr.get(key));
                    projects.add(o);
                }
                return gson.toJson(projects);
            }
            case "GetProjectOptions":
                return gson.toJson(project.get("options"));
            case "GetGratis":
                return list(project, "gratis");
            case "GetPOS":
                return list(project, "pos");
            case "GetProducts": {
                JsonArray products = new JsonArray();
                for (JsonElement e : array(project, "products")) {
                    JsonObject pr = e.getAsJsonObject().deepCopy();
                    if (pr.has("img"))
                        pr.addProperty("img", base + "/files/" + pr.get("img").getAsString());
                    products.add(pr);
                }
                return gson.toJson(products);
            }
            case "GetQuestions":
                return list(project, "questions");
            case "GetDistributors":
                return list(project, "distributors");
            case "GetRabats":
                return list(project, "rabats");
            case "GetNetworks":
                return list(project, "networks");
            case "GetNetworkRules":
                return list(project, "network_rules");
            case "GetLocalizationsPages":
                return pages("localization_pages", array(project, "localizations"), LOCALIZATIONS_PAGE);
            case "GetLocalizations":
                return gson.toJson(page(array(project, "localizations"), page, LOCALIZATIONS_PAGE));
            case "GetQuestionAnswersPages":
                return pages("answers_pages", array(project, "answers"), ANSWERS_PAGE);
            case "GetQuestionAnswers":
                return gson.toJson(page(array(project, "answers"), page, ANSWERS_PAGE));
            case "GetStore":
                return gson.toJson(project.has("store") ? project.get("store") : new JsonObject());
            case "GetTodayReports": {
                JsonArray reports = new JsonArray();
                for (JsonObject r : ofUser(seed.getAsJsonArray("today_reports"), userId)) {
                    JsonObject o = r.deepCopy();
                    o.addProperty("date", today());
                    reports.add(o);
                }
                return gson.toJson(reports);
            }
            case "GetHistory": {
                int loc = Integer.parseInt(p.get("localization"));
                for (JsonElement e : seed.getAsJsonArray("history")) {
                    JsonObject h = e.getAsJsonObject();
                    if (h.get("project_id").getAsInt() == project.get("id").getAsInt() && h.get("localization_id").getAsInt() == loc)
                        return gson.toJson(h);
                }
                return "{\"orders\":[],\"documents\":[]}";
            }
            case "GetWeekSchedule":
                return gson.toJson(ofUser(seed.getAsJsonArray("week_schedule"), userId));
            case "GetTargetsEval": {
                JsonArray targets = new JsonArray();
                List<String> asked = java.util.Arrays.asList(p.getOrDefault("project[]", "").split(","));
                for (JsonObject t : ofUser(seed.getAsJsonArray("targets"), userId)) {
                    if (asked.contains(t.get("id_project").getAsString()))
                        targets.add(t);
                }
                JsonObject pack = new JsonObject();
                pack.add("targets", targets);
                pack.add("message", seed.get("targets_message"));
                return gson.toJson(pack);
            }
            case "GetPromo":
                return array(project, "promos").size() > 0 ? list(project, "promos") : error(2, "Brak promocji");
            case "GetMessages":
                return gson.toJson(ofUser(seed.getAsJsonArray("messages"), userId));
            case "GetRepoFiles":
                return list(project, "files");
            case "GetReportsToFix":
                return gson.toJson(reportsToFix(userId));
            case "GetProjectReportAnswers":
                return gson.toJson(ofUser(seed.getAsJsonArray("report_answers"), userId));
            default:
                return error(4, "Nieznana funkcja " + f);
        }
    }

    private String login(Map<String, String> p) throws Exception {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!u.get("login").getAsString().equals(p.get("user")))
                continue;
            if (!u.get("password_md5").getAsString().equalsIgnoreCase(p.getOrDefault("pass", "")))
                break;
            JsonObject answer = u.deepCopy();
            answer.remove("login");
            answer.remove("password_md5");
            answer.remove("projects");
            String session = UUID.randomUUID().toString();
            sessions.put(session, u.get("id").getAsInt());
            answer.addProperty("session_id", session);
            answer.addProperty("timestamp", System.currentTimeMillis() / 1000);
            answer.addProperty("url", "");
            answer.addProperty("logo_url", "/files/logo.png");
            return gson.toJson(answer);
        }
        JsonObject answer = new JsonObject();
        answer.add("error", JsonParser.parseString(error(3, "Nieprawidłowy login lub hasło")).getAsJsonObject().get("error"));
        return gson.toJson(answer);
    }

    /**
     * Reports sent back to the user, each with a copy of its project's questionnaire, products,
     * gratis and POS under the report's id.
     */
    private JsonArray reportsToFix(int userId) {
        JsonArray reports = new JsonArray();
        for (JsonObject r : ofUser(seed.getAsJsonArray("reports_to_fix"), userId)) {
            JsonObject o = r.deepCopy();
            o.addProperty("date", today());
            JsonObject project = project(o.get("id_project").getAsInt());
            JsonArray questions = new JsonArray();
            for (JsonElement q : array(project, "questions")) {
                if (q.getAsJsonObject().get("question_for").getAsInt() == 4)
                    questions.add(q);
            }
            o.add("questions", questions);
            o.add("products", array(project, "products"));
            o.add("gratis", array(project, "gratis"));
            o.add("pos", array(project, "pos"));
            reports.add(o);
        }
        return reports;
    }

    //------------------------------------------------------------------ set.php

    private synchronized String set(Map<String, String> p) throws Exception {
        String f = p.getOrDefault("f", "");
        Integer userId = sessions.get(p.get("session_id"));
        String login = carriedLogin(f, p);
        if (login != null && !login.isEmpty()) {
            userId = null;
            for (JsonElement e : seed.getAsJsonArray("users")) {
                if (e.getAsJsonObject().get("login").getAsString().equals(login))
                    userId = e.getAsJsonObject().get("id").getAsInt();
            }
            if (userId == null)
                return error(3, "Nieznany użytkownik " + login);
        } else if (userId == null)
            return error(1, "Brak sesji - zaloguj się ponownie");
        else if (p.containsKey("user_id") && Integer.parseInt(p.get("user_id")) != userId)
            return error(2, "Niezgodny użytkownik");
        if (!f.matches("SaveVisit|SavePhoto|SaveKilometers|SaveLog|SaveError"))
            return error(4, "Nieznana funkcja " + f);
        if (f.equals("SaveVisit"))
            countDocuments(user(userId), JsonParser.parseString(p.get("data")).getAsJsonObject());

        received.computeIfAbsent(f, k -> new ArrayList<>()).add(p);
        File dir = new File(dataDir, "received");
        dir.mkdirs();
        Files.write(new File(dir, String.format("%04d-%s.json", ++receivedCount, f)).toPath(),
                gson.toJson(p).getBytes(StandardCharsets.UTF_8));
        return "{\"result\":\"ok\"}";
    }

    /**
     * The login that a log (login parameter) or an error report (its data) carries, so that
     * they are taken without a session; null for other calls.
     */
    private static String carriedLogin(String f, Map<String, String> p) {
        if (f.equals("SaveLog"))
            return p.get("login");
        if (!f.equals("SaveError"))
            return null;
        JsonElement login = JsonParser.parseString(p.getOrDefault("data", "{}")).getAsJsonObject().get("login");
        return login != null ? login.getAsString() : null;
    }

    /**
     * The user's document counters follow the numbers of the documents sent.
     */
    private void countDocuments(JsonObject user, JsonObject visit) {
        String[] counters = {"no_invoice", "no_bill", "no_wz"};
        if (!visit.has("documents") || !visit.get("documents").isJsonArray())
            return;
        for (JsonElement e : visit.getAsJsonArray("documents")) {
            JsonObject d = e.getAsJsonObject();
            int type = d.get("type").getAsInt();
            if (type >= 0 && type < counters.length)
                user.addProperty(counters[type], Math.max(user.get(counters[type]).getAsInt(), d.get("number").getAsInt()));
        }
    }

    //------------------------------------------------------------------ seed

    private JsonObject user(int id) {
        for (JsonElement e : seed.getAsJsonArray("users")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        }
        return null;
    }

    private JsonObject project(int id) {
        for (JsonElement e : seed.getAsJsonArray("projects")) {
            if (e.getAsJsonObject().get("id").getAsInt() == id)
                return e.getAsJsonObject();
        }
        return null;
    }

    private boolean assigned(JsonObject project, int userId) {
        for (JsonElement id : user(userId).getAsJsonArray("projects")) {
            if (id.getAsInt() == project.get("id").getAsInt())
                return true;
        }
        return false;
    }

    private List<JsonObject> projectsOf(int userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement id : user(userId).getAsJsonArray("projects"))
            list.add(project(id.getAsInt()));
        return list;
    }

    private static List<JsonObject> ofUser(JsonArray array, int userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : array) {
            JsonObject o = e.getAsJsonObject();
            if (o.get("user").getAsInt() == userId)
                list.add(o);
        }
        return list;
    }

    private static JsonArray array(JsonObject project, String key) {
        return project.has(key) ? project.getAsJsonArray(key) : new JsonArray();
    }

    private String list(JsonObject project, String key) {
        return gson.toJson(array(project, key));
    }

    private String pages(String key, JsonArray all, int size) {
        JsonObject o = new JsonObject();
        o.addProperty(key, (all.size() + size - 1) / size);
        return gson.toJson(o);
    }

    private static JsonArray page(JsonArray all, int page, int size) {
        JsonArray part = new JsonArray();
        for (int i = (page - 1) * size; i >= 0 && i < all.size() && i < page * size; i++)
            part.add(all.get(i));
        return part;
    }

    private static long today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
}
