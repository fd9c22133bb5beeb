// Stand-in for the app's server (api.example), used for running and testing here.
// The server's state: plain records whose public field names are the JSON names the app reads,
// loaded from seed.json at start. Fields marked transient are the server's own and never sent.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class Store {
    /** A record owned by a user; at most one of a user's cars, cards or billings is the favourite. */
    public static class Owned {
        public String id, user_id;
        public Boolean favorite = false;
    }

    public static class User {
        public String id, name, surname, username, password, email, phone_number;
        public float extra_wallet;
        public boolean active, newsletter, profile_completed;
        public List<String> favorites = new ArrayList<>();
        transient String activationCode, resetCode;
        transient List<String> promotionsUsed = new ArrayList<>();
    }

    public static class Car extends Owned {
        public String car_type_id, number, model, manufacturer, expiry_stamp, expiry_review, expiry_insurance;
        public Boolean active = true;
    }

    public static class Card extends Owned {
        public String gestToken, owner_email, owner_name, card_type_id, expiration_month, expiration_year, cvv;
    }

    public static class Billing extends Owned {
        public String address, name, vat_code, fiscal_code;
    }

    public static class Payment {
        public String id, shop, user_id, created;
        public float value;
    }

    /** A promotion code worth value euro until expires (yyyy-MM-dd); with user_id, for that user only. */
    public static class Promotion {
        public String code, expires, user_id;
        public float value;
    }

    /** The oldest app version still served, and the newest one in the store. */
    public static class Version {
        public String minimum, latest;
    }

    public static class Reservation {
        public String id, user_id, car_id, card_id, billing_id, parking_id, status_id;
        public String enter_time, exit_time, payment_time, reservation_time, timestamp, modifications = "0";
        public float value;
        public boolean direct_entry;
        transient float credit;            // promotion credit taken from the wallet, not yet spent
        transient boolean overdraft, offline;
        transient long requestedAt;        // when an entry or exit was asked of the attendant
        transient List<String> services = new ArrayList<>();
    }

    public List<User> users = new ArrayList<>();
    public List<Car> cars = new ArrayList<>();
    public List<Card> cards = new ArrayList<>();
    public List<Billing> billings = new ArrayList<>();
    public List<Payment> payments = new ArrayList<>();
    public List<Reservation> reservations = new ArrayList<>();
    public List<Promotion> promotions = new ArrayList<>();
    public List<JsonObject> parkings = new ArrayList<>();
    public List<JsonObject> carTypes = new ArrayList<>();
    public boolean blacklisted;
    public Version version = new Version();
    /** How long the attendant of a parking takes to answer an entry or exit request. */
    public long gateDelayMillis = 5000;
    transient Map<String, String> tokens = new HashMap<>();                 // card number -> token
    transient Map<String, Map<String, Integer>> ratings = new HashMap<>();  // parking -> user -> stars
    transient int lastId = 100;

    static Store load(Path seed) throws IOException {
        try (Reader in = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(in, Store.class);
        }
    }

    String newId() {
        return String.valueOf(++lastId);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    List<Owned> list(String kind) {
        return (List) (kind.equals("cars") ? cars : kind.equals("cards") ? cards : billings);
    }

    static <T extends Owned> T find(List<T> list, String id) {
        for (T t : list) if (t.id.equals(id)) return t;
        return null;
    }

    Reservation reservation(String id) {
        for (Reservation r : reservations) if (r.id.equals(id)) return r;
        return null;
    }

    JsonObject parking(String id) {
        for (JsonObject p : parkings) if (p.getAsJsonObject("Parking").get("id").getAsString().equals(id)) return p;
        return null;
    }
}
