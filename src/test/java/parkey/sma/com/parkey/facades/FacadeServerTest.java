/*
 * Drives ParkeyFacade against the ApiServer that Backend.server() returns. Each test makes facade
 * calls and blocks on their callbacks through Answer.await, which waits with Backend.waitFor. The
 * registration tests read the activation code from the server's last mail to the address, then
 * activate the account and log in. The reservation tests log a new driver in first, then edit
 * records in server.store directly, shifting entry times or values so that the server's pricing
 * and refusal rules apply. Two tests make no server call: one feeds parsed UserDatamodel JSON to
 * refreshUserData, and one parses a raw body through a GsonRequest subclass.
 */
package parkey.sma.com.parkey.facades;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.datamodel.ParkingsDatamodel;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.errors.FacadeError;
import parkey.sma.com.parkey.facades.requests.GsonRequest;
import stubserver.ApiServer;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The facade against the server stand-in: an account's way to its first login, and the server
 * rules that reserving, paying and exiting rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FacadeServerTest {

    /** Captures one facade answer, whichever overload the facade calls. */
    static class Answer<T> extends ResponseCallback<T> {
        /**
         * Polled by await and false until the facade calls back, so the other three fields mean
         * nothing until it turns true.
         */
        boolean done;
        boolean success;
        T object;
        FacadeError error;

        /**
         * Records all three arguments as given; on a failed login success is false and ex carries
         * the error, as the wrong-password step checks.
         */
        @Override
        public void requestCallback(boolean success, T responseObject, FacadeError ex) {
            this.done = true;
            this.success = success;
            this.object = responseObject;
            this.error = ex;
        }

        /**
         * Returns this so a test can read a field in the same expression, as in
         * registered.await().object.
         */
        Answer<T> await() throws Exception {
            Backend.waitFor(() -> done);
            return this;
        }
    }

    private ApiServer server;
    private ParkeyFacade facade;

    @Before
    public void setUp() throws Exception {
        // Each test gets the server handle and the facade instance; the facade keeps login state
        // between calls, which isAuthenticated later reads.
        server = Backend.server();
        facade = ParkeyFacade.getInstance();
    }

    @Test
    public void registeredAndActivatedUserLogsIn() throws Exception {
        HashMap<String, String> registration = new HashMap<>();
        registration.put("email", "anna.bianchi@example.it");
        registration.put("password", "segreta1");
        registration.put("name", "Anna");
        registration.put("surname", "Bianchi");
        Answer<UserDatamodel> registered = new Answer<>();
        facade.registerCallback(registration, registered);
        // A just-registered account comes back inactive; only activation makes getActive true,
        // which the login at the end checks.
        assertFalse(registered.await().object.getUser().getActive());

        // Takes the digits after "code is" from the latest mail the server sent to this address;
        // group(1) holds only the numeric code.
        Matcher code = Pattern.compile("code is (\\d+)").matcher(server.lastMailTo("anna.bianchi@example.it"));
        assertTrue(code.find());
        Answer<ResponseDatamodel> activated = new Answer<>();
        facade.activateRegistrationWithCode(code.group(1), activated);
        assertTrue(activated.await().success);

        // The wrong password goes first: it must fail with a non-null error and still allow the
        // correct login that follows.
        Answer<UserDatamodel> wrong = new Answer<>();
        facade.login("anna.bianchi@example.it", "sbagliata", wrong);
        assertFalse(wrong.await().success);
        assertNotNull(wrong.error);

        Answer<UserDatamodel> login = new Answer<>();
        facade.login("anna.bianchi@example.it", "segreta1", login);
        assertTrue(login.await().success);
        assertTrue(login.object.getUser().getActive());
        assertTrue(facade.isAuthenticated());
    }

    @Test
    public void failedLoginReachesCallbacksOfEitherForm() throws Exception {
        // heard[0] marks that the callback ran and heard[1] keeps its success flag; an array is
        // used because the anonymous class can only capture effectively final locals.
        final boolean[] heard = new boolean[2];
        // Only the two-argument requestCallback is overridden, so the test passes only if the
        // facade's failure path also reaches that overload.
        facade.login("demo@example.com", "sbagliata", new ResponseCallback<UserDatamodel>() {
            @Override
            public void requestCallback(boolean success, UserDatamodel responseObject) {
                heard[0] = true;
                heard[1] = success;
            }
        });
        Backend.waitFor(() -> heard[0]);
        assertFalse(heard[1]);
    }

    @Test
    public void wrongActivationCodeIsRefused() throws Exception {
        HashMap<String, String> registration = new HashMap<>();
        registration.put("email", "luca.verdi@example.it");
        registration.put("password", "segreta1");
        facade.registerCallback(registration, new Answer<UserDatamodel>());
        // Registration is not awaited; waiting for the mail instead makes sure the account exists
        // before the wrong code is sent.
        Backend.waitFor(() -> server.lastMailTo("luca.verdi@example.it") != null);

        Answer<ResponseDatamodel> activated = new Answer<>();
        facade.activateRegistrationWithCode("99999", activated);
        assertFalse(activated.await().success);
        // A refusal still delivers a parsed body: success is false and responseCode is "ko".
        assertEquals("ko", activated.object.getResponseCode());
    }

    @Test
    public void activateUserActivatesTheAccount() throws Exception {
        HashMap<String, String> registration = new HashMap<>();
        registration.put("email", "giulia.neri@example.it");
        registration.put("password", "segreta1");
        Answer<UserDatamodel> registered = new Answer<>();
        facade.registerCallback(registration, registered);
        registered.await();
        Matcher code = Pattern.compile("code is (\\d+)").matcher(server.lastMailTo("giulia.neri@example.it"));
        assertTrue(code.find());

        Answer<ResponseDatamodel> activated = new Answer<>();
        // Uses activateUser rather than activateRegistrationWithCode with the same mailed code;
        // the result is checked by "ok" and by the active flag that the next login returns.
        facade.activateUser(code.group(1), activated);
        assertEquals("ok", activated.await().object.getResponseCode());
        Answer<UserDatamodel> login = new Answer<>();
        facade.login("giulia.neri@example.it", "segreta1", login);
        assertTrue(login.await().object.getUser().getActive());
    }

    @Test
    public void userWithoutANameLogsIn() throws Exception {
        // newDriver hands back the server's own record, so nulling name and surname changes what
        // login returns; login must still succeed without them.
        Store.User driver = Backend.newDriver();
        driver.name = null;
        driver.surname = null;
        Answer<UserDatamodel> login = new Answer<>();
        facade.login(driver.username, Backend.PASSWORD, login);
        assertTrue(login.await().success);
        assertTrue(facade.isAuthenticated());
    }

    @Test
    public void passwordWithSymbolsReachesTheQueryCalls() throws Exception {
        Store.User driver = Backend.newDriver();
        // Set on the server record before login, so the login and the later query calls must carry
        // these symbols through intact.
        driver.password = "Rosa&Blu+2024%";
        facade.login(driver.username, driver.password, new Answer<UserDatamodel>());
        // Only the authenticated state matters here, so the Answer is discarded.
        Backend.waitFor(() -> facade.isAuthenticated());

        Answer<ParkingsDatamodel> parkings = new Answer<>();
        facade.parkingsGet(parkings);
        assertEquals("ok", parkings.await().object.getResponseCode());

        Answer<ReservationDatamodel> details = new Answer<>();
        facade.reservationGetDetails(reservedInTenMinutes(driver).getId(), details);
        assertEquals("ok", details.await().object.getResponseCode());
    }

    @Test
    public void onlyLiveReservationsStopANewOne() {
        // Reservations with status ids 5 and 6 leave canDoReservation true, and replacing one with
        // status 1 makes it false; this is local state only.
        facade.refreshUserData(new Gson().fromJson("{\"Reservation\":[{\"id\":\"1\",\"status_id\":\"5\"},{\"id\":\"2\",\"status_id\":\"6\"}]}", UserDatamodel.class));
        assertTrue(facade.canDoReservation());
        facade.refreshUserData(new Gson().fromJson("{\"Reservation\":[{\"id\":\"1\",\"status_id\":\"5\"},{\"id\":\"3\",\"status_id\":\"1\"}]}", UserDatamodel.class));
        assertFalse(facade.canDoReservation());
    }

    /** Reads an answer as Volley hands it over. */
    static class Parsed extends GsonRequest<ResponseDatamodel> {
        /**
         * This request is never queued; only its parsing is used, so the URL and the two null
         * arguments have no effect.
         */
        Parsed() {
            super(Request.Method.GET, "http://api.example/", ResponseDatamodel.class, null, null);
        }

        ResponseDatamodel read(String contentType, byte[] body) {
            // Wraps the body in a NetworkResponse with a single Content-Type header and returns
            // the result field of the parsed Response.
            return parseNetworkResponse(new NetworkResponse(body, Collections.singletonMap("Content-Type", contentType))).result;
        }
    }

    @Test
    public void answerWithoutCharsetIsReadAsUtf8() {
        // The body is UTF-8 but the header names no charset; the accented letter survives only if
        // the parser decodes as UTF-8 instead of Volley's ISO-8859-1 default.
        byte[] body = "{\"responseCode\":\"ko\",\"responseMessage\":\"Già registrato\"}".getBytes(StandardCharsets.UTF_8);
        assertEquals("Già registrato", new Parsed().read("application/json", body).getResponseMessage());
    }

    @Test
    public void parkingIsPaidByPromotionThenOnCreditAndExitLeavesTheDebt() throws Exception {
        Store.User driver = Backend.newDriver();
        facade.login(driver.username, Backend.PASSWORD, new Answer<UserDatamodel>());
        Backend.waitFor(() -> facade.isAuthenticated());

        ReservationDatamodel reserved = reservedInTenMinutes(driver);
        String id = reserved.getId();
        // A freshly confirmed reservation carries status "1".
        assertEquals("1", reserved.getStatusId());
        Answer<ResponseDatamodel> entered = new Answer<>();
        facade.reservationEnter(id, entered);
        assertTrue(entered.await().success);

        // parked 2 h 30 min at 3 euro an hour: 9 euro; a 5 euro promotion leaves 4
        for (Store.Reservation r : server.store.reservations) {
            if (r.id.equals(id)) {
                // 150 * 60000 ms is 150 minutes, so enter_time is moved 2 h 30 min back, in the
                // server's date format.
                r.enter_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 150 * 60000));
            }
        }
        Answer<ResponseDatamodel> promotion = new Answer<>();
        facade.addPromotionCode(driver.id, "WELCOME5", promotion);
        assertTrue(promotion.await().success);
        Answer<ResponseDatamodel> byPromotion = new Answer<>();
        // Pays the 9 euro with the promotion; new_amount is what is still owed.
        facade.payPromotionCode(Integer.valueOf(id), 9, byPromotion);
        assertEquals(4f, byPromotion.await().object.getNew_amount(), 0.001);

        // the card payment is refused: the gateway stand-in answers unpaid
        Answer<ResponseDatamodel> paid = new Answer<>();
        // A card payment for the remaining 4; the expected "ko" leaves the amount unpaid for
        // payDebit.
        facade.payWithGestToken("41QWERTYUIO" + driver.id, "123", Integer.valueOf(id), 4, null, driver.id, paid);
        assertEquals("ko", paid.await().object.getResponseCode());

        Answer<ResponseDatamodel> onCredit = new Answer<>();
        // payDebit books the 4 as debt, which shows on the server record as an extra_wallet of -4.
        facade.payDebit(Integer.valueOf(id), 4, driver.id, onCredit);
        assertTrue(onCredit.await().success);
        assertEquals(-4f, driver.extra_wallet, 0.001);

        Answer<ResponseDatamodel> exited = new Answer<>();
        facade.reservationExit(id, exited);
        assertTrue(exited.await().success);
        // the login that follows lists it as an unpaid debt: status 4 with the wallet negative
        Backend.waitFor(() -> "4".equals(facade.getUserData().getReservation().get(0).getStatusId()));
        assertEquals(-4f, facade.getUserData().getUser().getExtra_wallet(), 0.001);
    }

    @Test
    public void serviceRefusedOnAPaidReservationIsReportedOnce() throws Exception {
        Store.User driver = Backend.newDriver();
        facade.login(driver.username, Backend.PASSWORD, new Answer<UserDatamodel>());
        Backend.waitFor(() -> facade.isAuthenticated());
        String id = reservedInTenMinutes(driver).getId();
        for (Store.Reservation r : server.store.reservations) {
            if (r.id.equals(id)) {
                // Giving the server record a value of 9 makes the reservation count as paid, so
                // the service rule refuses an addition.
                r.value = 9;
            }
        }
        Answer<ResponseDatamodel> added = new Answer<>();
        facade.reservationServiceAdd(id, "1", added);
        assertFalse(added.await().success);
        assertEquals("ko", added.object.getResponseCode());
    }

    /** The driver's reservation at parking 1 in ten minutes, as the server confirmed it. */
    private ReservationDatamodel reservedInTenMinutes(Store.User driver) throws Exception {
        Answer<ReservationDatamodel> reserved = new Answer<>();
        // 600000 ms is ten minutes ahead; the pattern has no zero padding, so nine past eight is
        // written 8:9.
        facade.reservationConfirm("1", driver.id, new SimpleDateFormat("yyyy-M-d H:m").format(new Date(System.currentTimeMillis() + 600000)), reserved);
        return reserved.await().object;
    }
}
