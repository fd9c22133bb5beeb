// Stand-in for the app's server (api.example), used for running and testing here.
// Reservations, parking amounts, card tokens and payments. Status ids: 1 confirmed, 8 pending entry,
// 2 parked, 3 paid, 9 pending exit, then 5 closed, or 4 (unpaid debt) while the wallet is negative
// after paying on credit; 6 cancelled. At manned parkings the attendant grants an entry or exit
// request after store.gateDelayMillis. A payment not followed by the exit within 30 minutes expires:
// the reservation is parked again and owes what the time since has added.
package stubserver;

import com.google.gson.*;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

import stubserver.ApiServer.Ko;
import stubserver.Store.*;

/**
 * Moves each reservation through its statuses on the caller's requests and on the clock. own() and
 * live() call refresh first, so a pending request, an expired payment or a repaid debt moves on
 * only when it is next read. Routes accept a reservation only if it belongs to the authenticated
 * caller and is in one of the allowed statuses. Amounts are parkingAmount plus requested services,
 * less what was already paid (value) and the promotion credit. A parked reservation's payment and
 * makeOverdraft both end in settle, which records the fee paid and the payment time. Card tokens
 * are kept in store.tokens by card number and reused when the same number is tokenised again.
 */
class Reservations {
    static final String CONFIRMED = "1", PARKED = "2", PAID = "3", DEBT = "4", CLOSED = "5", CANCELLED = "6",
            PENDING_ENTRY = "8", PENDING_EXIT = "9";
    static final List<String> LIVE = Arrays.asList(CONFIRMED, PARKED, PAID, DEBT, PENDING_ENTRY, PENDING_EXIT);
    static final String[] NAMES = {"", "confirmed", "parked", "paid", "unpaid debt", "closed", "cancelled", "", "pending entry", "pending exit"};
    static final long EXIT_WINDOW = 30 * 60 * 1000L;

    private final ApiServer api;
    private final Store st;

    Reservations(ApiServer api) {
        this.api = api;
        this.st = api.store;
    }

    void routes() {
        String r = "/api/reservations/";
        api.on(r + "reserve.json", this::reserve);
        api.on(r + "modifystrict.json", this::modifyStrict);
        api.on(r + "modify.json", this::modify);
        api.on(r + "cancel.json", p -> move(p, CANCELLED, CONFIRMED, PENDING_ENTRY));
        api.on(r + "reopen.json", p -> move(p, PARKED, PAID));
        api.on(r + "enter.json", this::enter);
        api.on(r + "exited.json", p -> close(own(p, "id", PAID), System.currentTimeMillis()));
        api.on(r + "directentry.json", this::directEntry);
        api.on(r + "requestentry.json", this::requestEntry);
        api.on(r + "requestexit.json", this::requestExit);
        api.on(r + "cancelrequestenter.json", this::cancelRequestEnter);
        api.on(r + "cancelrequestexit.json", p -> move(p, PAID, PENDING_EXIT));
        api.on(r + "archivedreservation.json", this::archive);
        api.on(r + "view.json", p -> json(own(api.auth(p), p.get("id"))));
        api.on(r + "addservice.json", p -> service(p, true));
        api.on(r + "deleteservice.json", p -> service(p, false));
        api.on(r + "createreservationoffline.json", this::createOffline);
        api.on(r + "closereservationoffline.json", this::closeOffline);
        api.on(r + "paybypromotion.json", this::payByPromotion);
        api.on(r + "makeoverdraft.json", this::makeOverdraft);
        api.on("/do_pay_request_token.php", this::requestToken);
        api.on("/do_pay_token_new.php", this::pay);
    }

    static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** Parses "yyyy-M-d H:m" and longer forms such as "yyyy-MM-dd HH:mm:ss". */
    static long parse(String text) {
        SimpleDateFormat f = new SimpleDateFormat(text.split(":").length > 2 ? "yyyy-M-d H:m:s" : "yyyy-M-d H:m");
        f.setLenient(false);
        try {
            return f.parse(text.trim()).getTime();
        } catch (ParseException e) {
            throw new Ko("bad date " + text);
        }
    }

    // ---- lookup and state ----

    /** Moves r on by the clock: the attendant answers requests, an unused payment expires. */
    private void refresh(Reservation r) {
        long now = System.currentTimeMillis();
        boolean answered = now - r.requestedAt >= st.gateDelayMillis;
        if (r.status_id.equals(PENDING_ENTRY) && answered) {
            r.status_id = PARKED;
            r.enter_time = format(now);
        } else if (r.status_id.equals(PENDING_EXIT) && answered) {
            close(r, now);
        } else if (r.status_id.equals(PAID) && !r.offline && now - parse(r.payment_time) > EXIT_WINDOW) {
            r.status_id = PARKED;
        } else if (r.status_id.equals(DEBT) && user(r).extra_wallet >= 0) {
            r.status_id = CLOSED;
        }
    }

    List<Reservation> live(User u) {
        List<Reservation> out = new ArrayList<>();
        for (Reservation r : st.reservations) {
            if (!r.user_id.equals(u.id)) continue;
            refresh(r);
            if (LIVE.contains(r.status_id)) out.add(r);
        }
        return out;
    }

    private Reservation own(User u, String id) {
        Reservation r = st.reservation(String.valueOf(id));
        if (r == null || !r.user_id.equals(u.id)) throw new Ko("reservation " + id + " not found");
        refresh(r);
        return r;
    }

    /** The caller's reservation p[key], which must be in one of statuses. */
    private Reservation own(Map<String, String> p, String key, String... statuses) {
        Reservation r = own(api.auth(p), ApiServer.need(p, key));
        if (!Arrays.asList(statuses).contains(r.status_id))
            throw new Ko("reservation " + r.id + " is " + NAMES[Integer.parseInt(r.status_id)]);
        return r;
    }

    private User user(Reservation r) {
        for (User u : st.users) if (u.id.equals(r.user_id)) return u;
        throw new Ko("no user for reservation " + r.id);
    }

    private Reservation create(Map<String, String> p, String status) {
        User u = api.auth(p);
        if (u.extra_wallet < 0) throw new Ko("there is an unpaid debt");
        if (!live(u).isEmpty()) throw new Ko("a reservation is already in progress");
        if (ApiServer.ownedBy(st.cards, u).isEmpty()) throw new Ko("add a payment card first");
        Reservation r = new Reservation();
        for (Car c : ApiServer.ownedBy(st.cars, u)) if (r.car_id == null || c.favorite) r.car_id = c.id;
        if (p.containsKey("car_id")) r.car_id = ApiServer.own(st.cars, u, p, "car_id").id;
        r.parking_id = api.parking(p).getAsJsonObject("Parking").get("id").getAsString();
        r.id = st.newId();
        r.user_id = u.id;
        r.status_id = status;
        r.timestamp = ApiServer.now();
        r.requestedAt = System.currentTimeMillis();
        st.reservations.add(r);
        return r;
    }

    /** The exit at time t: closed, or unpaid debt while a credit payment is not yet paid back. */
    private JsonObject close(Reservation r, long t) {
        r.exit_time = format(t);
        r.status_id = r.overdraft && user(r).extra_wallet < 0 ? DEBT : CLOSED;
        return ApiServer.ok();
    }

    /** The parking's offer of service sid, or null. */
    private JsonObject offered(Reservation r, String sid) {
        for (JsonElement s : st.parking(r.parking_id).getAsJsonArray("Service"))
            if (s.getAsJsonObject().get("service_type_id").getAsString().equals(sid)) return s.getAsJsonObject();
        return null;
    }

    /** The reservation as the app reads it (ReservationDatamodel). */
    JsonObject json(Reservation r) {
        JsonObject o = api.gson.toJsonTree(r).getAsJsonObject(), flat = o.deepCopy(), status = new JsonObject();
        flat.addProperty("parking_time", r.exit_time != null ? r.exit_time : r.payment_time);
        o.add("Reservation", flat);
        o.add("Parking", api.parkingJson(st.parking(r.parking_id), user(r)));
        Car car = Store.find(st.cars, String.valueOf(r.car_id));
        if (car != null) o.add("Car", api.carJson(car));
        Card card = Store.find(st.cards, String.valueOf(r.card_id));
        if (card != null) o.add("Card", api.gson.toJsonTree(card));
        JsonArray requested = new JsonArray();
        for (String sid : r.services) {
            JsonObject q = offered(r, sid).deepCopy();
            q.addProperty("id", sid);
            q.addProperty("parking_id", r.parking_id);
            requested.add(q);
        }
        o.add("Requested", requested);
        status.addProperty("id", r.status_id);
        status.addProperty("name", NAMES[Integer.parseInt(r.status_id)]);
        o.add("Status", status);
        return ApiServer.withOk(o);
    }

    // ---- reservation lifecycle ----

    private static long future(String time) {
        long t = parse(time);
        if (t < System.currentTimeMillis() - 60000) throw new Ko("reservation time is in the past");
        return t;
    }

    private Object reserve(Map<String, String> p) {
        long time = p.containsKey("reservation_time") ? future(p.get("reservation_time")) : System.currentTimeMillis();
        Reservation r = create(p, CONFIRMED);
        r.reservation_time = format(time);
        return json(r);
    }

    private Object modifyStrict(Map<String, String> p) {
        Reservation r = own(p, "id", CONFIRMED);
        int done = Integer.parseInt(r.modifications);
        if (done >= 3) throw new Ko("no modifications left");
        r.car_id = ApiServer.own(st.cars, user(r), p, "car_id").id;
        if (p.containsKey("reservation_time")) r.reservation_time = format(future(p.get("reservation_time")));
        r.modifications = String.valueOf(done + 1);
        return json(r);
    }

    private Object modify(Map<String, String> p) {
        Reservation r = own(api.auth(p), ApiServer.need(p, "id"));
        payWith(r, p);
        return json(r);
    }

    /** Sets the card and billing profile, when given, that r is paid with. */
    private void payWith(Reservation r, Map<String, String> p) {
        if (p.containsKey("card_id")) r.card_id = ApiServer.own(st.cards, user(r), p, "card_id").id;
        if (p.containsKey("billing_id")) r.billing_id = ApiServer.own(st.billings, user(r), p, "billing_id").id;
    }

    private Object move(Map<String, String> p, String to, String... from) {
        own(p, "id", from).status_id = to;
        return ApiServer.ok();
    }

    private Object enter(Map<String, String> p) {
        Reservation r = own(p, "id", CONFIRMED);
        r.status_id = PARKED;
        r.enter_time = ApiServer.now();
        return ApiServer.ok();
    }

    private Object directEntry(Map<String, String> p) {
        Reservation r = create(p, PARKED);
        r.direct_entry = true;
        r.enter_time = ApiServer.now();
        return ApiServer.ok();
    }

    /** Asks the attendant to open the entry: for reservation p.id, or a new one when p.id is "0". */
    private Object requestEntry(Map<String, String> p) {
        Reservation r;
        if (p.getOrDefault("id", "0").matches("0?")) {
            r = create(p, PENDING_ENTRY);
            r.direct_entry = true;
        } else {
            r = own(p, "id", CONFIRMED);
            r.status_id = PENDING_ENTRY;
            r.requestedAt = System.currentTimeMillis();
        }
        return json(r);
    }

    private Object requestExit(Map<String, String> p) {
        Reservation r = own(p, "id", PAID);
        r.status_id = PENDING_EXIT;
        r.requestedAt = System.currentTimeMillis();
        return json(r);
    }

    private Object cancelRequestEnter(Map<String, String> p) {
        Reservation r = own(p, "id", PENDING_ENTRY);
        r.status_id = r.reservation_time != null ? CONFIRMED : CANCELLED;
        return ApiServer.ok();
    }

    private Object archive(Map<String, String> p) {
        JsonArray list = new JsonArray();
        try {
            User u = api.user(p, false);
            for (Reservation r : st.reservations) if (r.user_id.equals(u.id) && r.exit_time != null) list.add(json(r));
        } catch (Ko k) {
            JsonObject o = ApiServer.ko(k.getMessage(), null);
            o.add("Reservations", list); // the app reads the list even on a refusal
            return o;
        }
        return api.ok("Reservations", list);
    }

    private Object service(Map<String, String> p, boolean add) {
        Reservation r = own(p, "reservation_id", CONFIRMED, PENDING_ENTRY, PARKED);
        String sid = ApiServer.need(p, "service_id");
        if (r.value > 0) throw new Ko("the reservation is already paid");
        if (offered(r, sid) == null) throw new Ko("service " + sid + " not offered here");
        if (add && !r.services.contains(sid)) r.services.add(sid);
        if (!add && !r.services.remove(sid)) throw new Ko("service " + sid + " not requested");
        return ApiServer.ok();
    }

    private Object createOffline(Map<String, String> p) {
        long enter = parse(ApiServer.need(p, "enter_time"));
        Reservation r = create(p, PARKED);
        r.direct_entry = r.offline = true;
        r.enter_time = format(enter);
        return api.ok("reservation_id", r.id);
    }

    private Object closeOffline(Map<String, String> p) {
        Reservation r = own(p, "reservation_id", PAID, DEBT, CLOSED);
        long exit = parse(ApiServer.need(p, "exit_time"));
        if (r.status_id.equals(PAID)) close(r, exit);
        return api.ok("reservation_id", r.id);
    }

    // ---- amounts: the arithmetic of ReservationDatamodel.getParkingAmountGained, which the app shows ----

    /** Fee from enter_time to now: price type N is N started hours, 25 a day, 26 a week. */
    float parkingAmount(Reservation r, long now) {
        Map<Integer, Float> price = new HashMap<>();
        for (JsonElement e : st.parking(r.parking_id).getAsJsonArray("Price"))
            price.put(e.getAsJsonObject().get("price_type_id").getAsInt(), e.getAsJsonObject().get("value").getAsFloat());
        if (price.isEmpty()) return 0;
        long ms = r.enter_time == null ? 0 : now - parse(r.enter_time);
        long second = (ms / 1000) % 60, minute = (ms / 60000) % 60, hour = (ms / 3600000) % 24;
        int day = (int) ms / (24 * 60 * 60 * 1000); // cast before dividing, as the app does
        float w = 0, d = 0, h = 0;
        if (day > 0 && day < 7) d = (int) price.getOrDefault(25, 0f).floatValue() * day;
        else if (day >= 7) {
            w = price.getOrDefault(26, 0f) * (day / 7);
            d = price.getOrDefault(25, 0f) * (day % 7);
        }
        if (hour > 0 && hour < 24) h = price.getOrDefault((int) hour + (minute > 0 || second > 0 ? 1 : 0), 0f);
        float total = w + d + h;
        return total == 0 ? price.getOrDefault(1, 0f) : total;
    }

    private float servicesAmount(Reservation r) {
        float sum = 0;
        for (String sid : r.services) sum += offered(r, sid).get("value").getAsFloat();
        return sum;
    }

    /** The app's total: services count only while nothing has been paid. */
    float total(Reservation r, long now) {
        return parkingAmount(r, now) + (r.value == 0 ? servicesAmount(r) : 0);
    }

    static float cents(float amount) {
        return Math.max(0, Math.round(amount * 100) / 100f);
    }

    /** Still to pay now, less the promotion credit held for it. */
    private float due(Reservation r, long now) {
        return cents(total(r, now) - r.value - r.credit);
    }

    /** Marks r paid. value holds the parking fee paid, which the app compares with the fee accrued since. */
    private JsonObject settle(Reservation r, long now) {
        r.value = Math.max(r.value, parkingAmount(r, now));
        r.credit = 0;
        r.status_id = PAID;
        r.payment_time = format(now);
        return api.ok("new_wallet_value", user(r).extra_wallet);
    }

    // ---- payments ----

    /** Moves promotion credit from the wallet onto the reservation; new_amount is what is left to pay. */
    private Object payByPromotion(Map<String, String> p) {
        Reservation r = own(p, "reservation_id", PARKED);
        User u = user(r);
        float amount = Float.parseFloat(ApiServer.need(p, "amount"));
        float take = Math.min(Math.max(u.extra_wallet, 0), Math.max(amount - r.credit, 0));
        u.extra_wallet -= take;
        r.credit += take;
        JsonObject o = r.credit > 0 ? ApiServer.ok() : ApiServer.ko("no promotion credit", null);
        o.addProperty("new_amount", cents(amount - r.credit)); // read by the app whatever the code
        o.addProperty("new_wallet_value", u.extra_wallet);
        return o;
    }

    /** Pays a parked reservation through the gateway, or the debt when the reservation is status 4. */
    private Object pay(Map<String, String> p) {
        Reservation r = own(p, "reservation_id", PARKED, DEBT);
        User u = user(r);
        payWith(r, p);
        Card card = ApiServer.own(st.cards, u, p, "card_id");
        if (!card.gestToken.equals(p.get("token"))) throw new Ko("token does not belong to the card");
        long now = System.currentTimeMillis();
        boolean debt = r.status_id.equals(DEBT);
        float charge = debt ? cents(-u.extra_wallet) : due(r, now);
        if (charge > 0 && !api.gateway.charge(card.gestToken, p.get("cvv"), charge, "reservation " + r.id))
            throw new Ko("payment declined", "1");
        if (charge > 0) {
            Payment pay = new Payment();
            pay.id = st.newId();
            pay.user_id = u.id;
            pay.shop = st.parking(r.parking_id).getAsJsonObject("Parking").get("name").getAsString();
            pay.value = charge;
            pay.created = format(now);
            st.payments.add(pay);
        }
        if (!debt) return settle(r, now);
        u.extra_wallet = 0;
        refresh(r);
        return api.ok("new_wallet_value", 0);
    }

    /** Pays on credit: the reservation counts as paid and the amount goes into the wallet as a debt. */
    private Object makeOverdraft(Map<String, String> p) {
        Reservation r = own(p, "reservation_id", PARKED);
        long now = System.currentTimeMillis();
        payWith(r, p);
        user(r).extra_wallet -= due(r, now);
        r.overdraft = true;
        return settle(r, now);
    }

    /** Card tokenising: checks number (Luhn), expiry and CVV and issues a token; charges nothing. */
    private Object requestToken(Map<String, String> p) {
        String number = String.valueOf(p.get("cardNumber")).replace(" ", ""), cvv = String.valueOf(p.get("cvv"));
        String month = String.valueOf(p.get("expiryMonth")), year = String.valueOf(p.get("expiryYear"));
        String error = cardError(p, number, month, year, cvv);
        JsonObject g = new JsonObject(), inner = new JsonObject(), outer = new JsonObject();
        g.addProperty("TransactionType", "REQUESTTOKEN");
        g.addProperty("TransactionResult", error == null ? "OK" : "KO");
        g.addProperty("TransactionErrorCode", error == null ? "0" : "1");
        g.addProperty("TransactionErrorDescription", error == null ? "Transaction correctly processed" : error);
        g.addProperty("AuthorizationErrorCode", "");
        g.addProperty("Token", error == null ? st.tokens.computeIfAbsent(number, Reservations::newToken) : "");
        g.addProperty("TokenExpiryMonth", error == null ? month : "");
        g.addProperty("TokenExpiryYear", error == null ? year : "");
        inner.add("GestPayS2S", g);
        outer.add("CallRequestTokenS2SResult", inner);
        return outer;
    }

    private String cardError(Map<String, String> p, String number, String month, String year, String cvv) {
        try {
            api.user(p, true);
        } catch (Ko k) {
            return k.getMessage();
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        if (!number.matches("\\d{12,19}") || sum % 10 != 0) return "invalid card number";
        if (!month.matches("0[1-9]|1[0-2]") || !year.matches("\\d\\d")) return "invalid expiry date";
        if (!cvv.matches("\\d{3,4}")) return "invalid CVV";
        Calendar now = Calendar.getInstance();
        if (Integer.parseInt(year) * 12 + Integer.parseInt(month) < now.get(Calendar.YEAR) % 100 * 12 + now.get(Calendar.MONTH) + 1)
            return "card expired";
        return null;
    }

    /** Like the gateway's tokens: the first two digits, random letters, the last four digits. */
    private static String newToken(String number) {
        StringBuilder t = new StringBuilder(number.substring(0, 2));
        for (int i = 0; i < 10; i++) t.append((char) ('A' + ApiServer.RANDOM.nextInt(26)));
        return t.append(number.substring(number.length() - 4)).toString();
    }

    Object sendInvoice(Map<String, String> p) {
        Reservation r = own(api.auth(p), ApiServer.need(p, "reservation_id"));
        if (r.payment_time == null) throw new Ko("reservation " + r.id + " is not paid");
        Billing b = Store.find(st.billings, String.valueOf(r.billing_id));
        api.mail(user(r).email, "Invoice for reservation " + r.id,
                "Parking: " + st.parking(r.parking_id).getAsJsonObject("Parking").get("name").getAsString()
                        + "\nEntered: " + r.enter_time + "\nPaid: " + r.payment_time + "\nExited: " + r.exit_time
                        + String.format(Locale.ROOT, "\nParking fee: %.2f EUR\nServices: %.2f EUR", r.value, servicesAmount(r))
                        + "\nCard: " + p.get("token")
                        + (b == null ? "" : "\nBilled to: " + b.name + ", " + b.address));
        return ApiServer.ok();
    }
}
