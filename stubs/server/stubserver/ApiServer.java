// Stand-in for the app's server (api.example), used for running and testing here.
// It listens on 127.0.0.1; the app reaches it through the JVM settings http.proxyHost=127.0.0.1 and
// http.proxyPort=<port>, so requests arrive in absolute form and are routed by path, ignoring case.
// This file: HTTP, accounts, cars, cards, billings, promotions, parkings. Reservations: the rest.
package stubserver;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

import stubserver.Store.*;

/**
 * Answers the app's form-encoded requests with JSON built from the in-memory Store. exchange
 * merges query and body parameters into one map, with body values winning on a shared name because
 * they are parsed second. It then looks up a Route by the lower-cased path and runs it while
 * holding the server's lock, so no two routes from this class or Reservations run at once. A
 * route's result is serialised by Gson. A thrown Ko becomes a "ko" answer with HTTP 200, an
 * unregistered path a "ko" answer with 404, and any other RuntimeException a "server error"
 * answer. Reservations registers its routes through on() and reuses the JSON and ownership helpers
 * here.
 */
public class ApiServer {
    /** A refusal, answered as {responseCode "ko", responseMessage, responseErrorCode}. */
    static class Ko extends RuntimeException {
        final String code;

        Ko(String message, String... code) {
            super(message);
            this.code = code.length > 0 ? code[0] : null;
        }
    }

    interface Route {
        Object run(Map<String, String> p);
    }

    static final SecureRandom RANDOM = new SecureRandom();

    /** The server's state, open to tests (e.g. store.version.minimum = "1.1"). */
    public final Store store;
    /** The card billing service: declines every charge unless a test puts its own here. */
    public PaymentGateway gateway = PaymentGateway.DECLINE_ALL;

    final Gson gson = new Gson();
    final Reservations res;
    private final HttpServer http;
    private final Path mailFile = Paths.get(System.getProperty("stubserver.mail", "target/stub-mail.txt"));
    private final Map<String, List<String>> mails = new HashMap<>();
    private final Map<String, Route> routes = new HashMap<>();

    /** Starts a server on port (0: any free one) with the state from seed.json. */
    public static ApiServer start(int port) throws IOException {
        ApiServer server = new ApiServer(port, Paths.get(System.getProperty("stubserver.seed", "stubs/server/seed.json")));
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Stand-in for api.example listening on 127.0.0.1:" + server.port());
        System.out.println("Point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.port());
        System.out.println("Mail is printed here and appended to " + server.mailFile.toAbsolutePath());
    }

    ApiServer(int port, Path seed) throws IOException {
        store = Store.load(seed);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::exchange);
        res = new Reservations(this);
        on("/api/users/loginmobile.json", p -> loginAnswer(user(p, false)));
        on("/api/users/register.json", this::register);
        on("/api/users/activateuser.json", this::activate);
        on("/api/users/forgetpassword.json", this::forgetPassword);
        on("/api/users/resetpassword.json", this::resetPassword);
        on("/api/users/changepassword.json", this::changePassword);
        on("/api/users/edit.json", this::editProfile);
        on("/api/users/profilecompleted.json", this::profileCompleted);
        on("/api/users/delete.json", this::deleteUser);
        on("/users/androidappversioncheck.json", this::versionCheck);
        on("/api/users/checkblacklistandroid.json", p -> ok("blacklisted", store.blacklisted));
        on("/users/changeapns.json", p -> ok());
        on("/api/users/addpromotion.json", this::addPromotion);
        on("/api/users/sendinvoicefromapp.json", res::sendInvoice);
        on("/api/parkings/all.json", this::allParkings);
        on("/api/parkings/getparking.json", this::nearParkings);
        on("/api/parkings/setrating.json", this::setRating);
        on("/api/parkingsusers/add.json", p -> favorite(p, true));
        on("/api/parkingsusers/deletewithparkingid.json", p -> favorite(p, false));
        on("/api/cartypes/getall.json", p -> ok("CarTypes", store.carTypes));
        for (String kind : new String[]{"cars", "cards", "billings"}) {
            on("/api/" + kind + "/add.json", p -> save(kind, p, false));
            on("/api/" + kind + "/edit.json", p -> save(kind, p, true));
            on("/api/" + kind + "/delete.json", p -> delete(kind, p));
        }
        res.routes();
    }

    void on(String path, Route route) {
        routes.put(path, route);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The text (subject, blank line, body) of the last mail sent to address, or null. */
    public synchronized String lastMailTo(String address) {
        List<String> list = mails.get(address.toLowerCase(Locale.ROOT));
        return list == null ? null : list.get(list.size() - 1);
    }

    synchronized void mail(String to, String subject, String body) {
        String text = subject + "\n\n" + body;
        mails.computeIfAbsent(to.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(text);
        System.out.println("MAIL to " + to + ": " + subject + " | " + body.replace("\n", " | "));
        try {
            if (mailFile.getParent() != null) Files.createDirectories(mailFile.getParent());
            Files.write(mailFile, ("MAIL to " + to + ": " + text + "\n\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            System.out.println("could not write " + mailFile + ": " + e);
        }
    }

    // ---- HTTP ----

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
        Map<String, String> p = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(chunk)) > 0; ) body.write(chunk, 0, n);
        parseForm(new String(body.toByteArray(), StandardCharsets.UTF_8), p);
        Route route = routes.get(path);
        Object answer;
        synchronized (this) {
            try {
                answer = route == null ? ko("unknown path " + path, null) : route.run(p);
            } catch (Ko k) {
                answer = ko(k.getMessage(), k.code);
            } catch (RuntimeException e) {
                e.printStackTrace();
                answer = ko("server error: " + e, null);
            }
        }
        byte[] out = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(route == null ? 404 : 200, out.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(out);
        }
    }

    private static void parseForm(String s, Map<String, String> into) throws UnsupportedEncodingException {
        for (String pair : s == null ? new String[0] : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) into.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
        }
    }

    // ---- helpers shared with Reservations ----

    static JsonObject ok() {
        return withOk(new JsonObject());
    }

    JsonObject ok(String key, Object value) {
        JsonObject o = ok();
        o.add(key, gson.toJsonTree(value));
        return o;
    }

    static JsonObject withOk(JsonElement o) {
        o.getAsJsonObject().addProperty("responseCode", "ok");
        return o.getAsJsonObject();
    }

    static JsonObject ko(String message, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("responseCode", "ko");
        o.addProperty("responseMessage", message);
        if (code != null) o.addProperty("responseErrorCode", code);
        return o;
    }

    static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.trim().isEmpty()) throw new Ko(key + " is missing");
        return v.trim();
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The user of the credentials username, password (and user_id when sent); refuses others. */
    User user(Map<String, String> p, boolean mustBeActive) {
        for (User u : store.users)
            if (u.username.equalsIgnoreCase(String.valueOf(p.get("username"))) && u.password.equals(p.get("password"))
                    && (!p.containsKey("user_id") || u.id.equals(p.get("user_id")))) {
                if (mustBeActive && !u.active) throw new Ko("account not activated");
                return u;
            }
        throw new Ko("wrong credentials");
    }

    User auth(Map<String, String> p) {
        return user(p, true);
    }

    /** u's own record whose id is p[key]. */
    static <T extends Owned> T own(List<T> list, User u, Map<String, String> p, String key) {
        T t = Store.find(list, need(p, key));
        if (t == null || !t.user_id.equals(u.id)) throw new Ko(key + " " + p.get(key) + " not found");
        return t;
    }

    static <T extends Owned> List<T> ownedBy(List<T> list, User u) {
        List<T> out = new ArrayList<>();
        for (T t : list) if (t.user_id.equals(u.id)) out.add(t);
        return out;
    }

    JsonObject carJson(Car car) {
        JsonObject o = gson.toJsonTree(car).getAsJsonObject();
        for (JsonObject t : store.carTypes) if (t.get("id").getAsString().equals(car.car_type_id)) o.add("CarType", t);
        return o;
    }

    /** A parking as the app reads it, with u's favourite flag and the average rating. */
    JsonObject parkingJson(JsonObject parking, User u) {
        JsonObject o = parking.deepCopy(), inner = o.getAsJsonObject("Parking");
        String id = inner.get("id").getAsString();
        inner.addProperty("favorite", u != null && u.favorites.contains(id));
        Map<String, Integer> stars = store.ratings.get(id);
        if (stars != null)
            inner.addProperty("rating", Math.round((float) stars.values().stream().mapToInt(i -> i).sum() / stars.size()));
        return o;
    }

    JsonObject parking(Map<String, String> p) {
        JsonObject parking = store.parking(need(p, "parking_id"));
        if (parking == null || !parking.getAsJsonObject("Parking").get("active").getAsBoolean())
            throw new Ko("parking " + p.get("parking_id") + " not found");
        return parking;
    }

    // ---- accounts ----

    JsonObject loginAnswer(User u) {
        JsonObject o = ok("User", u), user = o.getAsJsonObject("User");
        user.remove("password");
        user.remove("favorites");
        JsonArray favorites = new JsonArray(), cars = new JsonArray(), reservations = new JsonArray();
        for (String id : u.favorites) if (store.parking(id) != null) favorites.add(parkingJson(store.parking(id), u));
        for (Car c : ownedBy(store.cars, u)) cars.add(carJson(c));
        for (Store.Reservation r : res.live(u)) reservations.add(res.json(r));
        List<Payment> payments = new ArrayList<>();
        for (Payment pay : store.payments) if (pay.user_id.equals(u.id)) payments.add(pay);
        o.add("Favorite", favorites);
        o.add("Card", gson.toJsonTree(ownedBy(store.cards, u)));
        o.add("Car", cars);
        o.add("Payment", gson.toJsonTree(payments));
        o.add("Reservation", reservations);
        o.add("Billing", gson.toJsonTree(ownedBy(store.billings, u)));
        return o;
    }

    /** Four digits, the length the app's reset screen asks for. */
    private static String code() {
        return String.format("%04d", RANDOM.nextInt(10000));
    }

    private Object register(Map<String, String> p) {
        String email = need(p, "email");
        for (User u : store.users) if (u.username.equalsIgnoreCase(email)) throw new Ko("email already registered");
        User u = new User();
        u.id = store.newId();
        u.username = u.email = email;
        u.password = need(p, "password");
        u.name = p.get("name");
        u.surname = p.get("surname");
        u.phone_number = p.getOrDefault("phone_number", p.get("phone"));
        u.newsletter = "1".equals(p.get("newsletter"));
        u.activationCode = code();
        store.users.add(u);
        mail(email, "Activate your account", "Your activation code is " + u.activationCode);
        return loginAnswer(u);
    }

    private Object activate(Map<String, String> p) {
        User u = user(p, false);
        if (u.active) throw new Ko("account already active");
        if (!need(p, "registration_code").equals(u.activationCode)) throw new Ko("wrong activation code");
        u.active = true;
        u.activationCode = null;
        return ok();
    }

    private User byName(Map<String, String> p) {
        for (User u : store.users) if (u.username.equalsIgnoreCase(need(p, "username"))) return u;
        throw new Ko("unknown user " + p.get("username"));
    }

    private Object forgetPassword(Map<String, String> p) {
        User u = byName(p);
        u.resetCode = code();
        mail(u.email, "Reset your password", "Your password reset code is " + u.resetCode);
        return ok();
    }

    private Object resetPassword(Map<String, String> p) {
        User u = byName(p);
        if (u.resetCode == null || !u.resetCode.equals(need(p, "reset_password_code"))) throw new Ko("wrong reset code");
        u.password = need(p, "password");
        u.resetCode = null;
        return ok();
    }

    private Object changePassword(Map<String, String> p) {
        auth(p).password = need(p, "new_password");
        return ok();
    }

    private Object editProfile(Map<String, String> p) {
        User u = auth(p);
        u.name = need(p, "name");
        u.surname = need(p, "surname");
        u.phone_number = p.getOrDefault("phone_number", u.phone_number);
        u.newsletter = "1".equals(p.getOrDefault("newsletter", u.newsletter ? "1" : "0"));
        return ok();
    }

    private Object profileCompleted(Map<String, String> p) {
        User u = auth(p);
        if (!u.id.equals(need(p, "id"))) throw new Ko("id does not match the user");
        u.profile_completed = true;
        return ok();
    }

    /** A forced upgrade below the minimum version, a recommended one below the latest. */
    private Object versionCheck(Map<String, String> p) {
        JsonObject o = ok();
        o.addProperty("forceUpgrade", older(p.get("appVersion"), store.version.minimum) ? 1 : 0);
        o.addProperty("recommendUpgrade", older(p.get("appVersion"), store.version.latest) ? 1 : 0);
        return o;
    }

    /** Whether dotted version a comes before b, part by part as numbers (1.9 before 1.10). */
    static boolean older(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int u = i < x.length ? Integer.parseInt(x[i]) : 0, v = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (u != v) return u < v;
        }
        return false;
    }

    private Object deleteUser(Map<String, String> p) {
        User u = auth(p);
        if (!res.live(u).isEmpty() || u.extra_wallet < 0) throw new Ko("a reservation is in progress or a debt unpaid");
        store.users.remove(u);
        for (String kind : new String[]{"cars", "cards", "billings"}) store.list(kind).removeAll(ownedBy(store.list(kind), u));
        return ok();
    }

    /** Refusals as the app reads them: 11 unknown code, 12 expired, 13 already used, 14 not for this account. */
    private Object addPromotion(Map<String, String> p) {
        User u = auth(p);
        Promotion promo = null;
        for (Promotion x : store.promotions) if (x.code.equalsIgnoreCase(need(p, "code"))) promo = x;
        if (promo == null) throw new Ko("unknown promotion code", "11");
        if (promo.expires.compareTo(now().substring(0, 10)) < 0) throw new Ko("promotion code expired", "12");
        if (u.promotionsUsed.contains(promo.code)) throw new Ko("promotion code already used", "13");
        if (promo.user_id != null && !promo.user_id.equals(u.id)) throw new Ko("promotion code not valid for this account", "14");
        u.promotionsUsed.add(promo.code);
        u.extra_wallet += promo.value;
        return ok("new_wallet_value", u.extra_wallet);
    }

    // ---- parkings ----

    private Object allParkings(Map<String, String> p) {
        JsonArray list = new JsonArray();
        try {
            User u = user(p, false);
            for (JsonObject parking : store.parkings) list.add(parkingJson(parking, u));
        } catch (Ko k) {
            JsonObject o = ko(k.getMessage(), null);
            o.add("Parkings", list); // the app reads the list even on a refusal
            return o;
        }
        return ok("Parkings", list);
    }

    /** Parkings within 50 km of lat/long, nearest first, with distance in meters as the app shows it. */
    private Object nearParkings(Map<String, String> p) {
        double lat = Double.parseDouble(need(p, "lat")), lon = Double.parseDouble(need(p, "long"));
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject parking : store.parkings) {
            JsonObject o = parkingJson(parking, null), inner = o.getAsJsonObject("Parking");
            double km = 111.2 * Math.hypot(inner.get("latitude").getAsDouble() - lat,
                    (inner.get("longitude").getAsDouble() - lon) * Math.cos(Math.toRadians(lat)));
            inner.addProperty("distance", String.format(Locale.ROOT, "%.0f", km * 1000));
            if (km <= 50) near.add(o);
        }
        near.sort(Comparator.comparingDouble(o -> o.getAsJsonObject("Parking").get("distance").getAsDouble()));
        return ok("Parkings", near);
    }

    private Object setRating(Map<String, String> p) {
        User u = auth(p);
        int stars = Integer.parseInt(need(p, "rating"));
        if (stars < 1 || stars > 5) throw new Ko("rating must be 1 to 5");
        String id = parking(p).getAsJsonObject("Parking").get("id").getAsString();
        store.ratings.computeIfAbsent(id, k -> new HashMap<>()).put(u.id, stars);
        return ok();
    }

    private Object favorite(Map<String, String> p, boolean add) {
        User u = auth(p);
        String id = parking(p).getAsJsonObject("Parking").get("id").getAsString();
        if (add && !u.favorites.contains(id)) u.favorites.add(id);
        if (!add && !u.favorites.remove(id)) throw new Ko("parking " + id + " is not a favourite");
        return ok();
    }

    // ---- cars, cards, billings ----

    private Object save(String kind, Map<String, String> p, boolean edit) {
        User u = auth(p);
        List<Owned> list = store.list(kind);
        Owned t;
        if (edit) t = own(list, u, p, "id");
        else {
            if (kind.equals("cars")) need(p, "number");
            if (kind.equals("cards")) {
                String token = need(p, "gestToken");
                for (Card c : store.cards) if (token.equals(c.gestToken)) throw new Ko("this card is already in system");
                if (!store.tokens.containsValue(token)) throw new Ko("unknown card token");
            }
            t = kind.equals("cars") ? new Car() : kind.equals("cards") ? new Card() : new Billing();
            t.id = store.newId();
            t.user_id = u.id;
            list.add(t);
        }
        try {
            for (Field f : t.getClass().getFields())
                if (f.getType() == String.class && !f.getName().matches("id|user_id") && p.containsKey(f.getName()))
                    f.set(t, p.get(f.getName()));
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (p.containsKey("favorite")) t.favorite = p.get("favorite").matches("1|true");
        return favorites(list, u, t);
    }

    private Object delete(String kind, Map<String, String> p) {
        User u = auth(p);
        List<Owned> list = store.list(kind);
        list.remove(own(list, u, p, "id"));
        return favorites(list, u, null);
    }

    /** Keeps exactly one favourite among u's records, t when it was just made favourite. */
    private static Object favorites(List<Owned> list, User u, Owned t) {
        List<Owned> mine = ownedBy(list, u);
        for (Owned x : mine) if (t != null && t.favorite && x != t) x.favorite = false;
        if (!mine.isEmpty() && mine.stream().noneMatch(x -> x.favorite)) mine.get(0).favorite = true;
        return ok();
    }
}
