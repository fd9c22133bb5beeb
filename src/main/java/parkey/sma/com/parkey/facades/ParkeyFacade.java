/*
 * Acts as the process-wide application object that keeps the signed-in user's credentials and last
 * downloaded profile, and sends every call to the parking API through one Volley request queue.
 * onCreate loads username, password and user id from shared preferences and publishes the instance
 * for getInstance. Request methods then add those credentials, usually through userHashmap, to
 * each call. login stores the returned profile in userData, and many write calls run loginNotify
 * again once the server answers "ok", so the reservation queries, which only scan userData for
 * status ids, see the new server state. Results reach callers later through ResponseCallback from
 * the Volley listeners; the request methods themselves return nothing.
 */
package parkey.sma.com.parkey.facades;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import parkey.sma.com.parkey.database.datamodels.ReservationOfflineResponseDataModel;
import parkey.sma.com.parkey.database.datasource.UserOfflineDataSource;
import parkey.sma.com.parkey.datamodel.Billing;
import parkey.sma.com.parkey.datamodel.BlacklistResponseDatamodel;
import parkey.sma.com.parkey.datamodel.Car;
import parkey.sma.com.parkey.datamodel.CarTypesDatamodel;
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.ParkingsDatamodel;
import parkey.sma.com.parkey.datamodel.ParkingsUser;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.datamodel.ReservationsDatamodel;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.User;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.datamodel.VersionDatamodel;
import parkey.sma.com.parkey.datamodel.gestpay.TokenRequestS2SResult;
import parkey.sma.com.parkey.enums.FacadeErrors;
import parkey.sma.com.parkey.enums.RestAction;
import parkey.sma.com.parkey.errors.FacadeError;
import parkey.sma.com.parkey.facades.requests.GsonRequest;
import parkey.sma.com.parkey.helper.Foreground;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;

/**
 * As an Application subclass, the platform creates one instance per process and runs onCreate
 * before any activity starts, which is what lets getInstance hand out a ready object to the rest
 * of the app.
 */
public class ParkeyFacade extends Application {
	private static final String TAG = ParkeyFacade.class.getSimpleName();

	private static final boolean DEBUG_POST_RESPONSES = true;
	private static final boolean DEBUG_POST_REQUESTS = true;

	/**
	 * Endpoints of the parking API. The POST calls below send the credentials as form fields built
	 * by userHashmap, while several GET calls format their own query strings on the same host.
	 */
	static final String LOGIN_URL = "http://api.example/Api/users/loginMobile.json";
	static final String EDIT_PROFILE_URL = "http://api.example/Api/users/edit.json";
	static final String REGISTER_URL = "http://api.example/Api/users/Register.json";
	static final String PARKING_GET_URL = "http://api.example/Api/Parkings/all.json";
	static final String PARKING_SEARCH_URL = "http://api.example/Api/Parkings/getParking.json";
	static final String PARKING_SET_RATING = "http://api.example/Api/Parkings/setRating.json";
	static final String PAY_PROMOTION_CODE_URL = "http://api.example/Api/reservations/payByPromotion.json";
	static final String PARKING_FAVORITE_ADD_URL = "http://api.example/Api/ParkingsUsers/add.json";
	static final String PARKING_FAVORITE_DELETE_URL = "http://api.example/Api/ParkingsUsers/deleteWithParkingId.json";
	static final String OFFLINE_RESERVATION_ENTER_URL = "http://api.example/Api/reservations/createReservationOffline.json";
	static final String OFFLINE_RESERVATION_CLOSE_URL = "http://api.example/Api/reservations/closeReservationOffline.json";
    static final String SEND_INVOICE_URL = "http://api.example/Api/users/sendInvoiceFromApp.json";
    static final String ADD_PROMOTION_CODE_URL = "http://api.example/Api/users/addPromotion.json";
    static final String RESERVATION_ADD_SERVICE_URL = "http://api.example/Api/Reservations/addService.json";
    static final String RESERVATION_REMOVE_SERVICE_URL = "http://api.example/Api/Reservations/deleteService.json";
    static final String RESERVATION_ARCHIVE_URL = "http://api.example/Api/Reservations/archivedReservation.json";
    static final String CANCEL_REQUEST_ENTRY_URL = "http://api.example/Api/Reservations/cancelRequestEnter.json";
	static final String CANCEL_REQUEST_EXIT_URL = "http://api.example/Api/Reservations/cancelRequestExit.json";
	static final String CAR_ADD_URL = "http://api.example/Api/cars/add.json";
	static final String CAR_EDIT_URL = "http://api.example/Api/cars/edit.json";
	static final String CAR_DELETE_URL = "http://api.example/Api/cars/delete.json";
	static final String CARD_ADD_URL = "http://api.example/Api/cards/add.json";
	static final String CARD_EDIT_URL = "http://api.example/Api/cards/edit.json";
	static final String CARD_DELETE_URL = "http://api.example/Api/cards/delete.json";
	static final String BILLING_ADD_URL = "http://api.example/Api/billings/add.json";
	static final String BILLING_EDIT_URL = "http://api.example/Api/billings/edit.json";
	static final String BILLING_DELETE_URL = "http://api.example/Api/billings/delete.json";
	static final String ACTIVATE_REGISTER_URL = "http://api.example/Api/Users/activateUser.json";
	static final String TOKEN_REQUEST = "http://api.example/do_pay_request_token.php";
	static final String PAY_GEST_URL = "http://api.example/do_pay_token_new.php";
	static final String PAR_DEBIT_URL = "http://api.example/Api/reservations/makeOverdraft.json";
	static final String RESERVATION_CANCEL = "http://api.example/Api/Reservations/cancel.json";
	static final String REQUEST_ENTRY_URL = "http://api.example/Api/Reservations/requestEntry.json";
	static final String REQUEST_EXIT_URL = "http://api.example/Api/reservations/requestExit.json";
	static final String DIRECT_ENTRY_URL = "http://api.example/Api/Reservations/directEntry.json";
	static final String CAR_TYPES_URL = "http://api.example/Api/CarTypes/getAll.json";
	static final String CARD_TYPES_URL = "http://api.example/Api/CardTypes/getAll.json";
	static final String PROFILE_COMPLETE_URL = "http://api.example/Api/users/profileCompleted.json";
	static final String FORGOT_PASSWORD_URL = "http://api.example/Api/users/forgetPassword.json";
	static final String RESET_PASSWORD_URL = "http://api.example/Api/users/resetPassword.json";
	static final String CHANGE_PASSWORD_URL = "http://api.example/Api/users/changePassword.json";
	static final String CHECK_VERSION_URL = "http://api.example/users/androidAppVersionCheck.json";
	static final String CHECK_BLACKLIST_URL = "http://api.example/Api/users/checkBlacklistAndroid.json";
	/**
	 * Ends with "address=" so getGeoCode can append the URL-encoded query right after it, followed
	 * by its remaining fixed parameters.
	 */
	static final String GOOGLE_GEOCODE = "http://maps.google.com/maps/api/geocode/json?address=";
    static final String RESERVATION_CONFIRM_URL = "http://api.example/Api/Reservations/reserve.json";
	static final String RESERVATION_ENTER_URL = "http://api.example/Api/Reservations/enter.json";
	static final String RESERVATION_EXIT_URL = "http://api.example/Api/Reservations/exited.json";
	static final String RESERVATION_DETAILS = "http://api.example/Api/Reservations/view.json";
	static final String DELETE_PROFILE_URL = "http://api.example/Api/users/delete.json";
    static final String APNS_CHANGE_URL = "http://api.example/users/changeApns.json";
	static final String RESERVATION_MODIFY_URL = "http://api.example/Api/Reservations/modify.json";
	static final String RESERVATION_MODIFY_STRICT_URL = "http://api.example/Api/Reservations/modifyStrict.json";
	static final String RESERVATION_REOPEN = "http://api.example/Api/Reservations/reopen.json";

	/**
	 * Tag given to a request when addToRequestQueue receives an empty tag or no tag at all, as in
	 * apnsChange, so cancelPendingRequests with this value cancels those requests together.
	 */
	static final String TAG_VOLLEY = "VOLLEY";

	/**
	 * Assigned as the last step of onCreate; until then getInstance returns null.
	 */
	private static ParkeyFacade INSTANCE;
    /**
     * Intent action broadcast on the application context after a successful login, but only when
     * loginNotify was called with shouldNotify true.
     */
    public static final String FACADE_DID_LOGIN_ACTION = "FACADE_DID_LOGIN_ACTION";
    /**
     * Name of the cached parkings file that logout deletes.
     */
    private static final String PARKINGS_FILE = "parkings.json";

	/**
	 * Created lazily by getRequestQueue on first use and then kept for the life of the process.
	 */
	private RequestQueue mRequestQueue;
	/**
	 * Credentials used by every authenticated request. onCreate loads them with "" as the default,
	 * logout and deleteUser set them to null, and the validity checks treat null and empty alike.
	 */
	protected String mUserName = null;
	protected String mPassword = null;
	protected String mUserId = null;

	/**
	 * Reset to null by onCreate and by clear.
	 */
	public ParkingsUser mParkingDataModel;
	/**
	 * Last profile received from login or registration. Every reservation query reads its
	 * reservation list, so the answers are only as fresh as the latest login response; it is null
	 * at startup and after logout or deleteUser.
	 */
	public UserDatamodel userData = null;
	/**
	 * Cache of the last parking list. parkingsGet returns it without a network call whenever it is
	 * non-null, and among the shown methods only clear resets it.
	 */
	public ParkingsDatamodel parkings;
	Gson mGson;

	/**
	 * Application context saved in onCreate; getRequestQueue refuses to build the queue while it
	 * is null.
	 */
	private Context context;

	/**
	 * Holds the result of the latest hasReservation call. Each query below rewrites its own flag
	 * on every call, so these fields are just the last answer given, not state that other methods
	 * keep up to date.
	 */
	private boolean hasActiveReservation;

    private boolean canDoReservation = true;
	private boolean isParked = false;
	private boolean isPayed = false;

    private boolean isPendingEntry = false;
    private boolean isPendingExit = false;
    /**
     * Id of the reservation matched by the most recent hasPendingEntry or hasPendingExit call; it
     * keeps its previous value when neither finds a match.
     */
    private String pendingRequestReservationId;

    public String parkingSearchText = null;

	/**
	 * Runs once per process before any activity; getInstance, the request queue and the credential
	 * checks all depend on the fields set here, so nothing else in this class works before it
	 * completes.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

        Foreground.init(this);

		Fabric.with(this, new Crashlytics());
		context = getApplicationContext();
		// With "" as the default, a fresh install yields empty strings rather than null, and
		// canAuthenticate and checkRequestUser both reject those.
		mUserName = SharedPreferencsHelpers.getStringFromPrefs(getContext(), "_USERNAME_", "");
		mPassword = SharedPreferencsHelpers.getStringFromPrefs(getContext(), "_PASSWORD_", "");
		mUserId = SharedPreferencsHelpers.getStringFromPrefs(getContext(), "_USER_ID_", "");

		// No profile is restored from the saved "_PROFILEDATA_" JSON here, so isAuthenticated
		// stays false after a restart until login runs again.
		userData = null;
		mParkingDataModel = null;
		mGson = new Gson();

        // Assigned only after the other fields, so getInstance returns null to anything running
        // earlier in startup.
        INSTANCE = this;
	}

	/**
	 * Drops only the cached parking data; credentials and userData stay, so the next parkingsGet
	 * goes back to the server.
	 */
	public void clear() {
		mParkingDataModel = null;
		parkings = null;
	}

	/**
	 * Returns the object saved by onCreate; the method is synchronized but only reads the field.
	 */
	public static synchronized ParkeyFacade getInstance() {
		return INSTANCE;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Purely local check of the stored strings with no network call; username and password must
	 * both be non-null and non-empty, while the user id is not looked at.
	 */
	public boolean canAuthenticate() {
		return ((mUserName != null) && (mUserName.length() != 0) &&
			(mPassword != null) && (mPassword.length() != 0));
	}

	/**
	 * Also needs a profile in memory, so after a restart with saved credentials this stays false
	 * until a login response arrives, even though canAuthenticate is already true.
	 */
	public boolean isAuthenticated() {
		return (canAuthenticate() && (userData != null));
	}

	/**
	 * Shows an error dialog whose neutral button opens the system Settings screen; activity must
	 * be an Activity context, because the dialog needs a window and the button starts an activity
	 * from it.
	 */
	public void showErrorAlert(final Context activity, boolean isCancelable, String title, String msg){
        // Built up front so the anonymous listener below can capture it; it is started only when
        // the neutral button is tapped.
        Intent intent= new Intent(Settings.ACTION_SETTINGS);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(isCancelable);
        builder.setTitle(title);
        builder.setMessage(msg);
        // Button labels are literal strings rather than resources, so they do not follow the
        // device language.
        builder.setPositiveButton("Chiudi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton("Impostazioni", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                activity.startActivity(intent);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

	}

	/**
	 * Only replaces the in-memory profile; unlike login it writes nothing to shared preferences.
	 */
	public void refreshUserData(UserDatamodel userDataRefreshed) {
		userData = userDataRefreshed;
	}

	/**
	 * Returns the first reservation whose direct-entry flag is set, or null with an error log when
	 * there is none or no profile is loaded; status ids play no part here.
	 */
	public ReservationDatamodel getReservationDirectEntry() {
		if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
			return null;
		}

		for (ReservationDatamodel r : userData.getReservation()) {
			if (r.getDirectEntry()) {
				return r;
			}
		}

		Log.e(TAG, "not found reservation direct entry");
		return null;
	}

	/**
	 * Answers true when there is no profile or no reservation, and false when any reservation
	 * carries status "1", "2" or "3", the ids tested by hasReservation, hasParked and hasPayed.
	 * For statuses ["4", "2"] the "2" makes it false; for ["4", "6"] it stays true.
	 */
	public boolean canDoReservation() {
		canDoReservation = true;

        if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
            return true;
        }
		//lets hope there is only one reservation
            for (ReservationDatamodel reservation : userData.getReservation()) {
                // The loop does not break, but since a match only ever sets the flag to false,
                // visiting the remaining reservations cannot change the answer back.
                if ((reservation.getStatusId().equalsIgnoreCase("1"))
                        || (reservation.getStatusId().equalsIgnoreCase("2"))
                        || (reservation.getStatusId().equalsIgnoreCase("3"))) {
                    canDoReservation = false;
                }
            }

        return canDoReservation;
	}

	/**
	 * True when any reservation has status "1"; getActiveReservation returns the first such
	 * reservation.
	 */
	public boolean hasReservation() {
		hasActiveReservation = false;

        if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
            hasActiveReservation = false;
            return hasActiveReservation;
        }
            for (ReservationDatamodel reservation : userData.getReservation()) {
                if (reservation.getStatusId().equalsIgnoreCase("1")) {
                    hasActiveReservation = true;
                }
            }

        return hasActiveReservation;
	}

	/**
	 * True when any reservation has status "2"; getParkedReservation returns the matching
	 * reservation.
	 */
	public boolean hasParked() {
		isParked = false;
        if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
            isParked = false;
            return isParked;
        }
            for (ReservationDatamodel reservation : userData.getReservation()) {
                if (reservation.getStatusId().equalsIgnoreCase("2")) {
                    isParked = true;
                }
            }

        return isParked;
	}

	/**
	 * True when any reservation has status "3"; getPayedReservation returns the matching
	 * reservation.
	 */
	public boolean hasPayed() {
		isPayed = false;
		if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
			return isPayed;
		}
		for (ReservationDatamodel reservation : userData.getReservation()) {
			if (reservation.getStatusId().equalsIgnoreCase("3")) {
				isPayed = true;
			}
		}

		return isPayed;
	}

    /**
     * True when any reservation has status "8", and as a side effect stores that reservation's id
     * for getPendingRequestId.
     */
    public boolean hasPendingEntry() {
        isPendingEntry = false;
        if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
            return isPendingEntry;
        }
        for (ReservationDatamodel reservation : userData.getReservation()) {
            if (reservation.getStatusId().equalsIgnoreCase("8")) {
                isPendingEntry = true;
                // With several matches the loop keeps going, so the id of the last matching
                // reservation in list order is the one kept.
                pendingRequestReservationId = reservation.getId();
            }
        }

        return isPendingEntry;
    }

    /**
     * Same check as hasPendingEntry but for status "9"; both write the same id field, so whichever
     * of the two ran last decides what getPendingRequestId returns.
     */
    public boolean hasPendingExit() {
        isPendingExit = false;
        if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
            return isPendingExit;
        }
        for (ReservationDatamodel reservation : userData.getReservation()) {
            if (reservation.getStatusId().equalsIgnoreCase("9")) {
                isPendingExit = true;
                pendingRequestReservationId = reservation.getId();
            }
        }

        return isPendingExit;
    }

    /**
     * Returns the id recorded by hasPendingEntry or hasPendingExit; call one of them first and use
     * the id only when it returned true.
     */
    public String getPendingRequestId() {
        return pendingRequestReservationId;
    }

    /**
     * Returns the last reservation with status "2", because the loop overwrites r on every match
     * instead of returning the first. For a list [A:"2", B:"5", C:"2"] the result is C; null when
     * nothing matches or no profile is loaded.
     */
    public ReservationDatamodel getParkedReservation() {
        ReservationDatamodel r = null;
        if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
            return r;
        }
        for (ReservationDatamodel reservation : userData.getReservation()) {
            if (reservation.getStatusId().equalsIgnoreCase("2")) {
                r = reservation;
            }
        }

        return r;
    }

    /**
     * Same scan as getParkedReservation for status "3": the last match in list order, or null.
     */
    public ReservationDatamodel getPayedReservation() {
        ReservationDatamodel r = null;
        if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
            return r;
        }
        for (ReservationDatamodel reservation : userData.getReservation()) {
            if (reservation.getStatusId().equalsIgnoreCase("3")) {
                r = reservation;
            }
        }

        return r;
    }

	/**
	 * Same scan for status "9": the last match in list order, or null.
	 */
	public ReservationDatamodel getPendingExitReservation() {
		ReservationDatamodel r = null;
		if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
			return r;
		}
		for (ReservationDatamodel reservation : userData.getReservation()) {
			if (reservation.getStatusId().equalsIgnoreCase("9")) {
				r = reservation;
			}
		}

		return r;
	}

	/**
	 * Unlike the parked and payed lookups this returns the first reservation with status "1", so
	 * with two matches it picks the earlier one in the list.
	 */
	public ReservationDatamodel getActiveReservation() {
		if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
			return null;
		}

		for (ReservationDatamodel r : userData.getReservation()) {
			if (r.getStatusId().equalsIgnoreCase("1")) {
				return r;
			}
		}

		return null;
	}

	/**
	 * Returns userData as is, null included; the null check does not change the result.
	 */
	public UserDatamodel getUserData() {
		if (userData == null) {
			return null;
		}
		return userData;
	}

	/**
	 * First reservation with status "8", the same status hasPendingEntry checks; null when none
	 * matches.
	 */
	public ReservationDatamodel getPendingReservation() {
		if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
			return null;
		}

		for (ReservationDatamodel r : userData.getReservation()) {
			if (r.getStatusId().equalsIgnoreCase("8")) {
				return r;
			}
		}

		return null;
	}

    /**
     * Picks the first reservation that is not a direct entry, is not in status "8", and whose own
     * isTimeForParking method returns true; null with an error log otherwise.
     */
    public ReservationDatamodel getScheduledReservation() {
        if ((userData == null) || (userData.getReservation() == null) || (userData.getReservation().size() == 0)) {
            return null;
        }

        for (ReservationDatamodel r : userData.getReservation()) {
            // Direct entries are left to getReservationDirectEntry, and status "8" reservations to
            // getPendingReservation.
            if (!r.getDirectEntry() && !r.getStatusId().equalsIgnoreCase("8")
                        && r.isTimeForParking()) {
                return r;
            }
        }
        Log.e(TAG, "not found scheduled reservation");
        return null;
    }

    /**
     * Wraps getScheduledReservation, so a false answer also leaves its error line in the log.
     */
    public boolean isReservationAvailable() {
        ReservationDatamodel r = getScheduledReservation();
        return (r != null);
    }

	/**
	 * Requires a profile with non-null name and surname, at least one card and one car, and an
	 * extra wallet balance that is not negative, so a balance of 0 still passes. login computes
	 * the offline "allowed" flag from the same rules but also rejects empty names.
	 */
	public boolean canMakeParking() {
        return (userData != null) && (userData.getUser().getName() != null) && (userData.getUser().getSurName() != null)
                && (userData.getCard() != null) && (userData.getCard().size() != 0)
                && (userData.getCar() != null) && (userData.getCar().size() != 0)
                && !(userData.getUser().getExtra_wallet() < 0);
	}

    /**
     * Matches by id with equals, so favourite and candidate ids must use the same string form; a
     * null parking, a missing profile or an empty favourite list gives false.
     */
    public boolean isFavorite(ParkingDatamodel parking) {
        if (parking == null) {
            return false;
        }
        if ((userData == null) || (userData.getFavorite() == null) || (userData.getFavorite().size() == 0)) {
            return false;
        }
        for (ParkingDatamodel p : userData.getFavorite()) {
            if (p.getId().equals(parking.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first car flagged as favourite, or null; it reads userData.getCar() directly, so
     * it needs a loaded profile with a car list.
     */
    public Car getFavoriteCar() {
		for (Car car : userData.getCar()) {
			if (car.getFavorite()) {
				return car;
			}
		}

		return null;
    }

	/**
	 * Builds the Volley queue on first use from the saved context. When the context is missing it
	 * throws, and every request method catches that and only logs it, so that call's callback is
	 * never invoked.
	 */
	public RequestQueue getRequestQueue() throws Exception {
		if (context == null) {
			throw new Exception("context not setted. remember to set context to ParkeyFacade prior to making API calls");
		}
		// Created once and reused, so all requests share the same queue and can be cancelled by
		// tag through cancelPendingRequests.
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(getContext());
		}
		return mRequestQueue;
	}

	/**
	 * The tag lets cancelPendingRequests drop a group of requests. Several methods share a tag,
	 * for instance "EnterReservationRequest" for offlineReservationEnter, reservationEnter and
	 * reservationReopen, so cancelling it cancels all three kinds at once.
	 */
	public <T> void addToRequestQueue(Request<T> req, String tag) throws Exception {
		// set the default tag if tag is empty
		req.setTag(TextUtils.isEmpty(tag) ? TAG_VOLLEY : tag);
		getRequestQueue().add(req);
	}

	/**
	 * Variant without a tag argument; the request always carries TAG_VOLLEY.
	 */
	public <T> void addToRequestQueue(Request<T> req) throws Exception {
		req.setTag(TAG_VOLLEY);
		getRequestQueue().add(req);
	}

	/**
	 * Does nothing while the queue has not been created, since no request can be pending then.
	 */
	public void cancelPendingRequests(Object tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	public ParkingDatamodel parkWithId(String parkId) {
		ParkingDatamodel p = null;

		if (parkings == null) {
			Log.e(TAG, "ILLEGAL STATE: parkings is null");
		}

		return p;
	}

	////////////////////
	// Login ///////////
	////////////////////
	public void login(final ResponseCallback<UserDatamodel> callback) {
		// Logs in again with the stored credentials and broadcasts on success; setParkingSetRating
		// and carTypes call it to reload the profile after their own request.
		login(mUserName, mPassword, callback);
	}

	/**
	 * Always asks for the login broadcast; loginNotify with false refreshes without it.
	 */
	public void login(String username, String password, final ResponseCallback<UserDatamodel> callback) {
		loginNotify(true, username, password, callback);
	}

	/**
	 * Same as login with the stored credentials, but the caller chooses whether success
	 * broadcasts; many write methods pass false to reload the profile quietly.
	 */
	public void loginNotify(final boolean shouldNotify, final ResponseCallback<UserDatamodel> callback) {
		loginNotify(shouldNotify, mUserName, mPassword, callback);
	}

	/**
	 * Central login path: posts the credentials, stores the returned profile, commits the
	 * credentials only when the server says "ok", mirrors the user into the offline database, then
	 * reports to the callback and optionally broadcasts.
	 */
	public void loginNotify(final boolean shouldNotify, final String username, final String password, final ResponseCallback<UserDatamodel> callback) {
		if ((username == null || username.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: username");
			if (callback != null) {
				// Argument problems are reported through the three-argument callback with a
				// GenericError before any request is built.
				callback.requestCallback(false, null, new FacadeError(FacadeErrors.GenericError, "ILLEGAL ARGUMENT: username"));
				return;
			}
		}

		if ((password == null || password.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: password");
			if (callback != null) {
				callback.requestCallback(false, null, new FacadeError(FacadeErrors.GenericError, "ILLEGAL ARGUMENT : password"));
				return;
			}
		}

		// The request is typed to UserDatamodel, and its form body comes from the getParams
		// override below, which Volley reads when it sends the request.
		GsonRequest<UserDatamodel> stringRequest = new GsonRequest<UserDatamodel>(Request.Method.POST,
				LOGIN_URL,
				UserDatamodel.class,
				new Response.Listener<UserDatamodel>() {
					@Override
					public void onResponse(UserDatamodel response) {
						Log.i(TAG, String.format("login Response: %s", response));
						// The profile is replaced before the response code is checked, so even a
						// refused login overwrites userData and the saved "_PROFILEDATA_" JSON,
						// while the stored credentials stay untouched.
						userData = response;
                        if (userData == null) {
                            if (callback != null) {
                                // A null body is reported as LoginPasswordFailedError, the same
                                // error a refused password produces.
                                callback.requestCallback(false, null, new FacadeError(FacadeErrors.LoginPasswordFailedError, "Login failed "));
                            }
                        } else {
                            Gson gson = new Gson();
                            refreshUserData(response);
                            String responseString = gson.toJson(response, UserDatamodel.class);
                            SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_PROFILEDATA_", responseString);
                            // Success means the response code equals "ok" exactly, case included;
                            // several other handlers in this class compare ignoring case.
                            boolean success = (userData.getResponseCode().equals("ok"));
                            // the user input the wrong data
                            if (!success) {
                                if (callback != null) {
                                    callback.requestCallback(success, null, new FacadeError(FacadeErrors.LoginPasswordFailedError, "Login failed "));
                                }
                            } else {
                                // Credentials are committed only here, after an "ok", so a
                                // mistyped password never replaces the working one in memory or in
                                // preferences.
                                mUserName = username;
                                mPassword = password;
                                // An accepted profile must carry a user; its id becomes the
                                // "user_id" that userHashmap sends from now on.
                                mUserId = userData.getUser().getId();
                                SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_USERNAME_", username);
                                SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_PASSWORD_", password);
                                SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_USER_ID_", mUserId);

                                // getLongFromPrefs returns the 900000 ms default (15 × 60 × 1000,
                                // i.e. 15 minutes) when the key is missing, and the same value is
                                // then written so the key exists afterwards; a reminder set to any
                                // other value is left alone.
                                if (SharedPreferencsHelpers.getLongFromPrefs(getContext(), "_REMINDER_TIME_", (long)15*60*1000) == 15*60*1000) {
                                    // default reminder for parking
                                    SharedPreferencsHelpers.saveLongToPrefs(getContext(), "_REMINDER_TIME_", (long) 15*60*1000);
                                }

                                // The reservation list must be non-null here, since isEmpty is
                                // called on it directly; with no reservations the
                                // "_ONLINE_RESERVATION_" flag is stored as false.
                                if (userData.getReservation().isEmpty()){
                                    SharedPreferencsHelpers.saveBooleanToPrefs(getApplicationContext(), "_ONLINE_RESERVATION_", false);
                                } else {
                                    boolean status = true;
                                    for (ReservationDatamodel res : userData.getReservation()){
                                        if((res.getStatusId().equals("4")) || res.getStatusId().equals("1") || res.getStatusId().equals("6")){
                                            status = false;
                                        } else {
                                            status = true;
                                        }
                                    }
                                   SharedPreferencsHelpers.saveBooleanToPrefs(getApplicationContext(), "_ONLINE_RESERVATION_", status);
                                }

                                // Save user also to the offline db
                                UserOfflineDataSource userOfflineDataSource = new UserOfflineDataSource(context);

                                try {
                                    userOfflineDataSource.open();

                                    userOfflineDataSource.deleteAllUser();

                                    User offlineUser = new User();

                                    offlineUser.setId(mUserId);
                                    offlineUser.setUsername(mUserName);
                                    offlineUser.setPassword(mPassword);

                                    int allowed;
                                    // Same requirements as canMakeParking except that names must
                                    // also be non-empty; the result is stored as 1 or 0 next to
                                    // the offline user.
                                    if(userData.getCar() != null && !userData.getCar().isEmpty() && userData.getCard() != null && !userData.getCard().isEmpty() && !TextUtils.isEmpty(userData.getUser().getName()) && !TextUtils.isEmpty(userData.getUser().getSurName()) && !(userData.getUser().getExtra_wallet() < 0)){
                                        allowed = 1;
                                    } else {
                                        allowed = 0;
                                    }
                                    userOfflineDataSource.createUserOffline(offlineUser, allowed);

                                    userOfflineDataSource.close();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }

                                // Success uses the two-argument callback with the fresh profile,
                                // whereas the refusals above use the three-argument form carrying
                                // a FacadeError.
                                if (callback != null) {
                                    callback.requestCallback(success, userData);
                                }

                                // broadcast the successful login
                                if (shouldNotify) {
                                    context.sendBroadcast(new Intent(FACADE_DID_LOGIN_ACTION));
                                }
                            }
                        }
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Transport or parsing errors leave userData and credentials as they were
						// and report false with no FacadeError.
						Log.e(TAG, "login Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = new HashMap();
				params.put("username", username);
				params.put("password", password);
				// Only the key names are logged, never the values.
				Log.i(TAG, String.format("login request: %s", params.keySet()));

				return params;
			}
		};

		try {
			addToRequestQueue(stringRequest, "LoginRequest");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}


	/**
	 * Signs out locally without contacting the server. The return value is only the preferences
	 * result, so a failure to delete the parkings file or to clear the offline database does not
	 * show up in it.
	 */
	public boolean logout() {
		// 1. delete the set of parkings
		deleteModelFile(PARKINGS_FILE);

		// 2. set credentials and profile to null
		mUserName = null;
		mPassword = null;
		userData = null;
		mUserId = null;

		// Every offline user row is removed, matching the single-row table that login writes.
		UserOfflineDataSource userOfflineDataSource = new UserOfflineDataSource(context);
		try {
			userOfflineDataSource.open();
			userOfflineDataSource.deleteAllUser();
			userOfflineDataSource.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}

		// 3. remove from shared preferences
		return SharedPreferencsHelpers.removeFromPrefs(getContext(),
				new String[] {"_USERNAME_", "_PASSWORD_", "_USER_ID_", "_PROFILEDATA_", "_REG_ID_KEY_", "_APP_VERSION_"});
	}

    /////////////////////////
    //Profile complete //////
    /////////////////////////
    public void notifyProfileCompleted(final ResponseCallback<ResponseDatamodel> callback) {
        // Tells the server the profile is complete. The body is userHashmap plus "id", which
        // repeats the stored user id under a second key.
        Map<String, String> params = userHashmap();
		params.put("id", mUserId);

		Log.i(TAG, "profile completed, userID :" + params.keySet());

        GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
                PROFILE_COMPLETE_URL,
                ResponseDatamodel.class,
                params,
                false,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("notifyProfileCompleted Response: %s", response));

						// On "ok", case ignored, the profile is reloaded quietly; the callback
						// then gets the reload's success flag together with this endpoint's
						// response, so a failed reload reports false even though the server
						// accepted the call.
						if ((response != null) && (response.getResponseCode().equalsIgnoreCase("ok"))) {
							loginNotify(false, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
						else {
							if (callback != null) {
								// A null body also lands here and is passed on as null with false.
								callback.requestCallback(false, response);
							}
						}
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "notifyProfileCompleted", error);

                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                });

        try {
            // Shares the "favoriteParkingAdd" tag with favoriteParkingAdd, so cancelling that tag
            // cancels both kinds of request.
            addToRequestQueue(stringRequest, "favoriteParkingAdd");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

	////////////////////
	// Register ////////
	////////////////////
	public void registerCallback(final HashMap<String, String> registerData, final ResponseCallback<UserDatamodel> callback) {
		// Registers a new account by posting the caller's map unchanged. On an accepted response
		// the map's "email" and "password" entries become the stored credentials, so the map must
		// carry those keys.
		Log.i(TAG, String.format("registerCallback request: %s", registerData.keySet()));

		GsonRequest<UserDatamodel> request = new GsonRequest<UserDatamodel>(Request.Method.POST,
				REGISTER_URL,
				UserDatamodel.class,
				new Response.Listener<UserDatamodel>() {
					@Override
					public void onResponse(UserDatamodel response) {
						Log.d(TAG, String.format("registerCallback Response: %s", response));
						// No body means false with a null response.
						if (response == null) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
							return;
						}
						if ((response.getResponseCode() != null) && (!response.getResponseCode().equalsIgnoreCase("ok"))) {
							if (callback != null) {
								callback.requestCallback(true, null);
							}
						}
						else {
							// Unlike login, this path sets credentials, user id and saved profile
							// together, and also stores the user id under
							// "PREFS_REGISTER_ACTIVATION_NEEDED" until activation succeeds.
							userData = response;
							mUserName = registerData.get("email");
							mPassword = registerData.get("password");
							mUserId = userData.getUser().getId();
							Gson gson = new Gson();
							String responseString = gson.toJson(response, UserDatamodel.class);
							SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_USERNAME_", mUserName);
							SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_PASSWORD_", mPassword);
							SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_USER_ID_", mUserId);
							SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_PROFILEDATA_", responseString);
							SharedPreferencsHelpers.saveStringToPrefs(getContext(), "PREFS_REGISTER_ACTIVATION_NEEDED", mUserId);

							if (callback != null) {
								callback.requestCallback(true, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "registerCallback Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// Returns the caller's map itself, not a copy.
				return registerData;
			}
		};

		try {
			addToRequestQueue(request, "RegisterRequest");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	/**
	 * Confirms a new account with the code the user received, sending the stored credentials with
	 * it.
	 */
	public void activateRegistrationWithCode(String code, final ResponseCallback<ResponseDatamodel> callback) {
		if ((code == null) || (code.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: code");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = userHashmap();
		params.put("registration_code", code);

		Log.d(TAG, "activateRegistration params: " + params.keySet());
		GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
				ACTIVATE_REGISTER_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("activateRegistration Response: %s", response));
						// Only an exact "ok" removes the activation marker that registerCallback
						// wrote; any other code keeps it and reports false with the response.
						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							SharedPreferencsHelpers.removeFromPrefs(getContext(), new String[] {"PREFS_REGISTER_ACTIVATION_NEEDED"});
							if (callback != null) {
								callback.requestCallback(true, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "forgotPassword Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(request, "activateRegistration");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	/**
	 * Requests a password reset for an address. Only the username field is sent, since no login is
	 * needed, and the callback gets true for any parsed response, so the caller has to read its
	 * response code.
	 */
	public void forgotPasswordWithEmailCallback(String email, final ResponseCallback<ResponseDatamodel> callback) {
		if ((email == null) || (email.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: email");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("username", email);

		Log.d(TAG, "forgotPassword params: " + params);
		GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
				FORGOT_PASSWORD_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("forgotPassword Response: %s", response));

						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "forgotPassword Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}
		);

		try {
			addToRequestQueue(request, "forgotPassword");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	/**
	 * Completes a reset with the received code. Only the email is validated here; password and
	 * code go into the map as given, and any parsed response is reported as true.
	 */
	public void resetPasswordCallback(String password, String email, String code, final ResponseCallback<ResponseDatamodel> callback) {
		if ((email == null) || (email.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: email");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("username", email);
		params.put("password", password);
		params.put("reset_password_code", code);

		Log.d(TAG, "resetPassword params: " + params.keySet());
		GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
				RESET_PASSWORD_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("resetPassword Response: %s", response));

						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "forgotPassword Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}
		);

		try {
			addToRequestQueue(request, "resetPassword");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	////////////////////////////
	// Edit profile ////////////
	////////////////////////////
	public void changePassword(String newPassword, final ResponseCallback<ResponseDatamodel> callback) {
		// Changes the password of the signed-in user; the request carries the current credentials
		// plus "new_password".
		if ((newPassword == null) || (newPassword.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: newPassword");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = userHashmap();
		params.put("new_password", newPassword);

		Log.d(TAG, "changePassword params: " + params.keySet());
		GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
				CHANGE_PASSWORD_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("changePassword Response: %s", response));
						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							// The new password is stored in memory and preferences before the
							// reload, because loginNotify without credential arguments reads
							// mPassword; this way the reload authenticates with the password just
							// set.
							mPassword = newPassword;
							SharedPreferencsHelpers.saveStringToPrefs(getContext(), "_PASSWORD_", mPassword);
							loginNotify(false, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "changePassword Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(request, "changePassword");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	public void editProfileWithNameSurname(String name,
										   String surname,
										   String phone,
										   boolean newsletter,
										   final ResponseCallback<ResponseDatamodel> callback) {
		// Credentials are checked before the arguments, so a signed-out caller gets false even
		// with valid names.
		if (!checkRequestUser(callback)) {
			return;
		}

		if ((name == null) || (name.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: name");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if ((surname == null) || (surname.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: surname");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = userHashmap();
		params.put("name", name);
		params.put("surname", surname);
		// The phone number is not validated and may be null.
		params.put("phone_number", phone);
		// The boolean is sent as "1" or "0".
		if (newsletter) {
			params.put("newsletter", String.valueOf(1));
		}
		else {
			params.put("newsletter", String.valueOf(0));
		}

		Log.d(TAG, "editProfile params: " + params.keySet());
		GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
				EDIT_PROFILE_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("editProfile Response: %s", response));

						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							// After an accepted edit the profile is reloaded quietly so userData
							// shows the new name; the callback carries the reload's success flag
							// with the edit response.
							loginNotify(false, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "editProfile Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(request, "editProfile");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	/**
	 * Posts a registration code with the stored username and password to the same endpoint as
	 * activateRegistrationWithCode, but without a user id and without removing the activation
	 * marker; every parsed response is reported as true.
	 */
	public void activateUser(String registrationCode,
							 final ResponseCallback<ResponseDatamodel> callback) {
		if ((registrationCode == null) || (registrationCode.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: registrationCode");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = new HashMap<>();
		params.put("registration_code", registrationCode);
		params.put("username", mUserName);
		params.put("password", mPassword);

		GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
				ACTIVATE_REGISTER_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("activateUser Response: %s", response));
						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "activateUser Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(request, "activateUser");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	/**
	 * Deletes the account on the server. Only after an exact "ok" are the in-memory credentials
	 * and profile dropped and the saved keys removed, including the activation marker and
	 * "_INCOMPLETE_PROFILE_".
	 */
	public void deleteUser(final ResponseCallback<ResponseDatamodel> callback) {
		HashMap<String, String> params = new HashMap<>();
		params.put("user_id", mUserId);
		params.put("username", mUserName);
		params.put("password", mPassword);

		GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
				DELETE_PROFILE_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						// A refused deletion leaves the user signed in, with credentials and
						// profile unchanged.
						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
							return;
						}
						// force logout
						mUserName = null;
						mPassword = null;
						userData = null;
						mUserId = null;
						SharedPreferencsHelpers.removeFromPrefs(getContext(),
							new String[] {"_USERNAME_", "_PASSWORD_", "_USER_ID_", "_PROFILEDATA_", "_REG_ID_KEY_", "_APP_VERSION_", "PREFS_REGISTER_ACTIVATION_NEEDED", "_INCOMPLETE_PROFILE_"});

                        Log.d(TAG, String.format("deleteUser Response: %s", response));
                        if (callback != null) {
                            callback.requestCallback(true, response);
                        }
                    }
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "deleteUser Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(request, "deleteUser");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}


    /////////////////////////
    //Add Promotion Code ////
    /////////////////////////
    public void addPromotionCode(String userID, String code, final ResponseCallback<ResponseDatamodel> callback) {
        // Redeems a promotion code for the signed-in user; any parsed response is reported as
        // true.
        HashMap<String,String> params = new HashMap<>();

        params.put("user_id",userID);
        params.put("code", code);
        // putAll runs last, so the "user_id" from userHashmap, the stored id, replaces the userID
        // argument, and only the stored id reaches the server.
        params.putAll(userHashmap());

        GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
                ADD_PROMOTION_CODE_URL,
                ResponseDatamodel.class,
                params,
                false,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("add Promotion Code Response: %s", response));

                        if (callback != null) {
                                callback.requestCallback(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "add Promotion Code Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                }
        );

        try {
            addToRequestQueue(stringRequest, "add Promotion Code");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }

    }


    /////////////////////////
    //Pay Promotion Code ////
    /////////////////////////
    public void payPromotionCode(Integer reservationID, float amount, final ResponseCallback<ResponseDatamodel> callback) {
        // Applies promotion credit to a reservation. String.valueOf turns an amount of 12.5f into
        // "12.5" and 10f into "10.0", and a null reservationID into "null".
        HashMap<String,String> params = new HashMap<>();

        params.put("reservation_id",String.valueOf(reservationID));
        params.put("amount", String.valueOf(amount));
        params.putAll(userHashmap());

        GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
                PAY_PROMOTION_CODE_URL,
                ResponseDatamodel.class,
                params,
                false,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("add Promotion Code Response: %s", response));

                        // Any parsed response is reported as true; the response code is left for
                        // the caller to read.
                        if (callback != null) {
                            callback.requestCallback(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "add Promotion Code Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                }
        );

        try {
            // Uses the same "add Promotion Code" tag as addPromotionCode.
            addToRequestQueue(stringRequest, "add Promotion Code");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }

    }

    ///////////////////////
    //Debit ///////////////
    ///////////////////////
    public void payDebit(Integer reservationID, float amount, String card_id, final ResponseCallback<ResponseDatamodel> callback) {
        // Asks the server to charge an overdraft to a reservation with the given card; amounts and
        // ids are converted as in payPromotionCode, and the stored credentials are added last.
        HashMap<String,String> params = new HashMap<>();

        params.put("reservation_id",String.valueOf(reservationID));
        params.put("amount", String.valueOf(amount));
        params.put("card_id", card_id);
        params.putAll(userHashmap());


        GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
                PAR_DEBIT_URL,
                ResponseDatamodel.class,
                params,
                false,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("Debit Response: %s", response));

                        if (callback != null) {
                            callback.requestCallback(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Debit Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                }
        );

        try {
            addToRequestQueue(stringRequest, "debit Code");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }

    }

    ////////////////////////////////
    //Check  new version App
    ///////////////////////////////
    public void checkVersion(String appVersion, final ResponseCallback<VersionDatamodel> callback) {
        // Asks whether this app version is current with a GET whose query string carries the
        // version and the stored user id.
        if ((appVersion == null) || (appVersion.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
            if (callback != null) {
                callback.requestCallback(false, null);
                return;
            }
        }

		HashMap<String, String> params = new HashMap<>();
		params.put("appVersion", appVersion);
		params.put("user_id", mUserId);

		// String.format puts appVersion and mUserId into the query string as they are; a null user
		// id becomes the text "null".
		String url = String.format("http://api.example/users/androidAppVersionCheck.json?appVersion=%s&user_id=%s", appVersion, mUserId);
		Log.d("VERIONS)URL", url);
		GsonRequest<VersionDatamodel> stringRequest = new GsonRequest<VersionDatamodel>(Request.Method.GET,
				url,
				VersionDatamodel.class,
				new Response.Listener<VersionDatamodel>() {
					@Override
					public void onResponse(VersionDatamodel response) {
						Log.d(TAG, String.format("checkVersion Response: %s", response));

						// Any parsed body is reported as true; deciding whether to update is left
						// to the caller.
						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "checkVersion Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}
		);

		try {
			addToRequestQueue(stringRequest, "checkVersion");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	////////////////////////////////
	//Check if user is backlisted
	///////////////////////////////
	public void checkBlacklist(final ResponseCallback<BlacklistResponseDatamodel> callback) {
		// GET with no credentials or parameters; the parsed body goes to the callback as a
		// success.
		GsonRequest<BlacklistResponseDatamodel> stringRequest = new GsonRequest<BlacklistResponseDatamodel>(Request.Method.GET,
				CHECK_BLACKLIST_URL,
				BlacklistResponseDatamodel.class,
				new Response.Listener<BlacklistResponseDatamodel>() {
					@Override
					public void onResponse(BlacklistResponseDatamodel response) {
						Log.d(TAG, String.format("checkVersion Response: %s", response));

						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "checkBlacklist Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}
		);

		try {
			addToRequestQueue(stringRequest, "checkBlacklist");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

    ////////////////////////////////
    //Send Invoice   ///////////////
    ///////////////////////////////
    public void sendInvoice(String reservationId, String token, final ResponseCallback<ResponseDatamodel> callback) {
        // Asks the server to send the invoice of a reservation; the GET query carries the
        // credentials, the reservation id and the token.
        if ((reservationId == null) || (reservationId.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

		// Uri.encode escapes each value, so "a b&c" is sent as "a%20b%26c" and reserved characters
		// cannot break up the query string.
		String LOCAL_SEND_INVOICE_URL = String.format("http://api.example/Api/users/sendInvoiceFromApp.json?username=%s&password=%s&reservation_id=%s&token=%s", Uri.encode(mUserName), Uri.encode(mPassword), Uri.encode(reservationId), Uri.encode(token));
        // Logs the reservation id only, keeping credentials out of the log.
        Log.d("INVOICE_URL", "reservation_id=" + reservationId);

        GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.GET,
                LOCAL_SEND_INVOICE_URL,
				ResponseDatamodel.class,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("sendInvoice Response: %s", response));

                        if (callback != null) {
                            callback.requestCallback(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "sendInvoice Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                });

        try {
            addToRequestQueue(request, "sendInvoice");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    ////////////////////////
    // Parkings    /////////
    ///////////////////////
    public void parkingsWithLatitudeLongitude(double latitude, double longitude, final ResponseCallback<ParkingsDatamodel> callback) {
        // Searches parkings near a point. A latitude or longitude of exactly 0 is rejected and the
        // method returns without calling the callback at all.
        if (0 == latitude) {
            Log.i(TAG, "ILLEGAL ARGUMENT: latitude");

            return;
        }

        if (0 == longitude) {
            Log.i(TAG, "ILLEGAL ARGUMENT: longitude");

            return;
        }


            // String.valueOf gives the default decimal form of each double, so 45.07 becomes
            // "45.07".
            String url = String.format("http://api.example/Api/Parkings/getParking.json?lat=%s&long=%s", String.valueOf(latitude), String.valueOf(longitude));
            Log.i(TAG, "parkings search with url: " + url);

            GsonRequest<ParkingsDatamodel> request = new GsonRequest<ParkingsDatamodel>(
                    Request.Method.GET,
                    url,
                    ParkingsDatamodel.class,
                    new Response.Listener<ParkingsDatamodel>() {
                        @Override
                        public void onResponse(ParkingsDatamodel response) {
                            Log.d(TAG, String.format("parkingsWithLatitudeLongitude Response: %s", response));
                            // The search result replaces the parkings cache, so a later
                            // parkingsGet returns these search results instead of fetching the
                            // full list.
                            parkings = response;
                            if (callback != null) {
                                callback.requestCallback(true, response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG, "login Error", error);
                            if (callback != null) {
                                callback.requestCallback(false, null);
                            }
                        }
                    });

            try {
                addToRequestQueue(request, "parkingsWithLatitudeLongitude");
            } catch (Exception ex) {
                Log.e(TAG, "Exception", ex);
            }
    }

	/**
	 * Returns the full parking list, serving the in-memory cache whenever it is set.
	 */
	public void parkingsGet(final ResponseCallback<ParkingsDatamodel> callback) {
		if (parkings != null) {
			Log.w(TAG, "using parkings cache");

			if (callback != null) {
				callback.requestCallback(true, parkings);
			}

			return;
		}

		// Without stored credentials the call fails with a GenericError carrying an empty message.
		if (!canAuthenticate()) {
			if (callback != null) {
				callback.requestCallback(false, null, new FacadeError(FacadeErrors.GenericError, ""));
			}

			return;
		}

		Log.d(TAG, "Getting list of parkings.");
		// The credentials and user id are escaped with Uri.encode before going into the query
		// string.
		String LOCAL_PARKING_GET_URL = String.format("http://api.example/Api/Parkings/all.json?username=%s&password=%s&user_id=%s", Uri.encode(mUserName), Uri.encode(mPassword), Uri.encode(mUserId));
		GsonRequest<ParkingsDatamodel> gsonRequest = new GsonRequest<ParkingsDatamodel>(Request.Method.GET,
						LOCAL_PARKING_GET_URL,
						ParkingsDatamodel.class,
						new Response.Listener<ParkingsDatamodel>() {
							@Override
							public void onResponse(ParkingsDatamodel response) {
								Log.d(TAG, String.format("parkingsGet Response: %s", response));
								// Only a non-null list is cached, so a null body leaves the cache
								// empty and the next call asks the server again.
								if (response == null) {
									Log.d(TAG, "Error in parkingsGet");
									if (callback != null) {
										callback.requestCallback(false, null);
									}
								}
								else {
									parkings = response;
									if (callback != null) {
										callback.requestCallback(true, response);
									}
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e(TAG, "login Error", error);
								if (callback != null) {
									callback.requestCallback(false, null);
								}
							}
						});

		try {
			addToRequestQueue(gsonRequest, "parkingsGet");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	////////////////////////////
	// Favorites ///////////////
	////////////////////////////
	public void favoriteParkingAdd(final String parkingId, final ResponseCallback<ResponseDatamodel> callback) {
		// Adds a parking to the favourites; on "ok", case ignored, the profile is reloaded quietly
		// so isFavorite reflects the change.
		if ((parkingId == null) || (parkingId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: parkingId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		Map<String, String> params = userHashmap();
		params.put("parking_id", parkingId);
		Log.i(TAG, "favorite parking add with params: " + params.keySet());

		GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
				PARKING_FAVORITE_ADD_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("favoriteParkingAdd Response: %s", response));

						if ((response == null) || (!response.getResponseCode().equalsIgnoreCase("ok"))) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							loginNotify(false, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "favoriteParkingAdd Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "favoriteParkingAdd");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	public void favoriteParkingDelete(final String favoriteId, final ResponseCallback<ResponseDatamodel> callback) {
		// Removes a favourite; the argument is sent under "parking_id", so callers pass the
		// parking's id.
		if ((favoriteId == null) || (favoriteId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: favoriteId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
				PARKING_FAVORITE_DELETE_URL,
				ResponseDatamodel.class,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("favorite delete Response: %s", response));

						if ((response == null) || (!response.getResponseCode().equalsIgnoreCase("ok"))) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							loginNotify(false, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "login Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}
		) {
			@Override
			protected Map<String, String> getParams() {
				// Built when the request is sent, from the credential fields current at that
				// moment.
				Map<String, String> params = new HashMap();
				params.put("username", ParkeyFacade.this.mUserName);
				params.put("password", ParkeyFacade.this.mPassword);
				params.put("parking_id", favoriteId);
				params.put("user_id", ParkeyFacade.this.mUserId);

				return params;
			}
		};

		try {
			addToRequestQueue(stringRequest, "favoriteParkingDelete");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

    ////////////////////
    // direct entry ////
    ////////////////////
    public void directEntryCallback(String car_id,String parking_id, final ResponseCallback<ResponseDatamodel> callback) {
        // Starts a direct entry for a car in a parking, sending the ids with the stored
        // credentials.
        if ((car_id == null) || (car_id.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: car_id");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if ((parking_id == null) || (parking_id.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: parking_id");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        params.put("car_id", car_id);
        params.put("parking_id", parking_id);
        params.putAll(userHashmap());

        Log.d(TAG, "directEntry params: " + params.keySet());
        GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(
                Request.Method.POST,
                DIRECT_ENTRY_URL,
                ResponseDatamodel.class,
                params,
                false,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, "directEntry response: " + response);

                        // Only an exact "ok" counts as accepted.
                        if (!response.getResponseCode().equals("ok")) {
                            if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                        }
                        else {
                            // The reload broadcasts the login action, unlike the quiet refresh
                            // after favourites; the callback then gets true or false from the
                            // reload, with this endpoint's response either way.
                            getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
                                @Override
                                public void requestCallback(boolean success, UserDatamodel responseObject) {
                                    if(success){
                                        if(callback != null){
                                            callback.requestCallback(true,response);
                                        }
                                    }
                                    else{
                                        if(callback != null){
                                            callback.requestCallback(false,response);
                                        }
                                    }
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "directEntry Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                });

        try {
            addToRequestQueue(stringRequest, "directEntry");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

	///////////////////////////////////
	// Parkings Set rating  ///////////
	///////////////////////////////////
	public void setParkingSetRating(String rating, String parking_id, final ResponseCallback<ResponseDatamodel> callback) {
		// Sends a rating for a parking; the rating string is passed as given.
		if ((rating == null) || (rating.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: rating");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if ((parking_id == null) || (parking_id.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: parking_id");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = new HashMap<>();

		params.put("rating", rating);
		params.put("parking_id", parking_id);
		params.putAll(userHashmap());

		Log.d(TAG, "setRating params: " + params.keySet());
		GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(
				Request.Method.POST,
				PARKING_SET_RATING,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, "setRating response: " + response);

						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
                            // Reloads through login, which broadcasts on success; the callback
                            // gets the reload's result with the rating response.
                            getInstance().login(new ResponseCallback<UserDatamodel>() {
                                @Override
                                public void requestCallback(boolean success, UserDatamodel responseObject) {
                                    if(success){
                                        if(callback != null){
                                            callback.requestCallback(true,response);
                                        }
                                    }
                                    else{
                                        if(callback != null){
                                            callback.requestCallback(false,response);
                                        }
                                    }
                                }
                            });
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "SetRating Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "setRating");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}


	///////////////////////////////////
	// Request entry offline  /////////
	///////////////////////////////////
	public void offlineReservationEnter(final String userId,
										final String parkingId,
										final String enter_time,
										final ResponseCallback<ReservationOfflineResponseDataModel> callback) {
		// Records a parking entry that happened offline; the entry time is a caller-supplied
		// string sent unchanged.
		if ((userId == null) || (userId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: userId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}


		if ((parkingId == null) || (parkingId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: parkingId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if ((enter_time == null) || (enter_time.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: enter_time");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}


		Log.d(TAG, "Sending offline reservation.");
		HashMap<String, String> params = userHashmap();
		// Put after userHashmap, so this userId argument replaces the stored id under "user_id".
		params.put("user_id", userId);
		params.put("parking_id", parkingId);
		params.put("enter_time", enter_time);


		GsonRequest<ReservationOfflineResponseDataModel> request = new GsonRequest<>(Request.Method.POST,
				OFFLINE_RESERVATION_ENTER_URL,
				ReservationOfflineResponseDataModel.class,
				params,
				false,
				new Response.Listener<ReservationOfflineResponseDataModel>() {
					@Override
					public void onResponse(ReservationOfflineResponseDataModel response) {
						Log.d(TAG, String.format("offlineReservationEnter Response: %s", response));
						// On "ok", case ignored, the profile is reloaded with a broadcast, and the
						// callback reports the reload's result with the offline response.
						if ((response != null) && (response.getResponseCode().equalsIgnoreCase("ok"))) {
							loginNotify(true, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
						else {
							Log.d("LOGIN ERROR", "HMMM..");
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "offlineReservationEnter Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(request, "EnterReservationRequest");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	///////////////////////////////////
	// Request exit offline  /////////
	///////////////////////////////////
	public void offlineReservationExit(final String reservationId,
										final String exit_time,
										final ResponseCallback<ReservationOfflineResponseDataModel> callback) {

		// Closes an offline reservation with the given exit time; the body is the credentials plus
		// reservation id and exit time.
		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: userId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}


		if ((exit_time == null) || (exit_time.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: enter_time");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		Log.d(TAG, "Sending offline reservation.");
		HashMap<String, String> params = userHashmap();
		params.put("reservation_id", reservationId);
		params.put("exit_time", exit_time);


		GsonRequest<ReservationOfflineResponseDataModel> request = new GsonRequest<>(Request.Method.POST,
				OFFLINE_RESERVATION_CLOSE_URL,
				ReservationOfflineResponseDataModel.class,
				params,
				false,
				new Response.Listener<ReservationOfflineResponseDataModel>() {
					@Override
					public void onResponse(ReservationOfflineResponseDataModel response) {
						Log.d(TAG, String.format("offlineReservationExit Response: %s", response));
						// Same handling as offlineReservationEnter: an accepted answer triggers a
						// broadcasting reload before the callback.
						if ((response != null) && (response.getResponseCode().equalsIgnoreCase("ok"))) {
							loginNotify(true, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
						else {
							Log.d("LOGIN ERROR", "HMMM..");
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "offlineReservationExit Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(request, "ExitReservationRequest");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}
	///////////////////////////////////
	// Request entry  /////////////////
	///////////////////////////////////
	public void requestEntry(String reservationId, String carId, String parkingId, final ResponseCallback<ReservationDatamodel> callback) {
		// Sends an entry request for a reservation. Unlike many write calls it does not reload the
		// profile, so hasPendingEntry sees the new state only after a later login.
		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservtionId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if ((parkingId == null) || (parkingId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: parkingId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if ((carId == null) || (carId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: carId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		GsonRequest<ReservationDatamodel> request = new GsonRequest<ReservationDatamodel>(Request.Method.POST,
				REQUEST_ENTRY_URL,
				ReservationDatamodel.class,
				new Response.Listener<ReservationDatamodel>() {
					@Override
					public void onResponse(ReservationDatamodel response) {
						Log.d(TAG, String.format("requestEntry Response: %s", response));
						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else if (callback != null) {
								callback.requestCallback(true, response);

						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "requestEntry Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The body is assembled when the request is sent: credentials, the user id again
				// under "user_id", car, parking and the reservation id under "id".
				Map<String, String> params = userHashmap();
				params.put("user_id", mUserId);
				params.put("car_id", carId);
				params.put("parking_id", parkingId);
				params.put("id", reservationId);

				return params;
			}
		};

		try {
			addToRequestQueue(request, "requestEntry");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

    ///////////////////////////////////
    // Request exit  //////////////////
    ///////////////////////////////////
    public void requestExit(String reservationId, final ResponseCallback<ReservationDatamodel> callback) {
        // Sends an exit request for a reservation; no profile reload follows, so hasPendingExit
        // changes only after a later login.
        if ((reservationId == null) || (reservationId.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: reservtionId");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        GsonRequest<ReservationDatamodel> request = new GsonRequest<ReservationDatamodel>(Request.Method.POST,
                REQUEST_EXIT_URL,
                ReservationDatamodel.class,
                new Response.Listener<ReservationDatamodel>() {
                    @Override
                    public void onResponse(ReservationDatamodel response) {
                        Log.d(TAG, String.format("requestExit Response: %s", response));
                        if (!response.getResponseCode().equals("ok")) {
                            if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                        }
                        else if (callback != null) {
                            callback.requestCallback(true, response);

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "requestExit Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = userHashmap();
                params.put("user_id", mUserId);
                params.put("id", reservationId);

                return params;
            }
        };

        try {
            addToRequestQueue(request, "requestExit");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

	///////////////////////////////////
	// Reservation confirm  ///////////
	///////////////////////////////////
	public void reservationConfirm(String parkingId, String carId, String reservationTime, final ResponseCallback<ReservationDatamodel> callback) {


        // Books a parking for a car; reservation_time is optional and left out when null. No
        // reload follows, so the reservation queries keep the old state until the next login.
        if ((parkingId == null) || (parkingId.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: parkingId");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if ((carId == null) || (carId.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: carId");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }


		GsonRequest<ReservationDatamodel> request = new GsonRequest<ReservationDatamodel>(Request.Method.POST,
				RESERVATION_CONFIRM_URL,
				ReservationDatamodel.class,
				new Response.Listener<ReservationDatamodel>() {
					@Override
					public void onResponse(ReservationDatamodel response) {
						Log.d(TAG, String.format("reservationConfirm Response: %s", response));
						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							if (callback != null) {
								callback.requestCallback(true, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationConfirm Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = userHashmap();
				params.put("car_id", carId);
				params.put("parking_id", parkingId);
				if (reservationTime != null)
					params.put("reservation_time", reservationTime);

				return params;
			}
		};

		try {
			addToRequestQueue(request, "ConfirmReservationRequest");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	/**
	 * Marks a reservation as entered; the id is checked before the credentials, and on "ok", case
	 * ignored, the profile is reloaded with a broadcast.
	 */
	public void reservationEnter(String reservationId, final ResponseCallback<ResponseDatamodel> callback) {
		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if (!checkRequestUser(callback)) {
			return;
		}

		Log.d(TAG, "Sending reservation.");
		HashMap<String, String> params = userHashmap();
		params.put("id", reservationId);
		GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
				RESERVATION_ENTER_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("reservationEnter Response: %s", response));
						if ((response != null) && (response.getResponseCode().equalsIgnoreCase("ok"))) {
							loginNotify(true, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
						else {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationEnter Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(request, "EnterReservationRequest");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

    /**
     * Reopens a reservation with the same flow as reservationEnter, including its request tag and
     * log labels.
     */
    public void reservationReopen(String reservationId, final ResponseCallback<ResponseDatamodel> callback) {
        if ((reservationId == null) || (reservationId.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if (!checkRequestUser(callback)) {
            return;
        }

        Log.d(TAG, "Sending reservation reopen request.");
        HashMap<String, String> params = userHashmap();
        params.put("id", reservationId);
        GsonRequest<ResponseDatamodel> request = new GsonRequest<>(Request.Method.POST,
                RESERVATION_REOPEN,
                ResponseDatamodel.class,
                params,
                false,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("reservationEnter Response: %s", response));
                        if ((response != null) && (response.getResponseCode().equalsIgnoreCase("ok"))) {
                            loginNotify(true, new ResponseCallback<UserDatamodel>() {
                                @Override
                                public void requestCallback(boolean success, UserDatamodel responseObject) {
                                    if (callback != null) {
                                        callback.requestCallback(success, response);
                                    }
                                }
                            });
                        }
                        else {
                            if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "reservationEnter Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                });

        try {
            addToRequestQueue(request, "EnterReservationRequest");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

	////////////////////////////////////
	/// Reservation Exit  //////////////
	///////////////////////////////////
	public void reservationExit(String reservationId, final ResponseCallback<ResponseDatamodel> callback) {
		// Closes a reservation; unlike the entry call it requires an exact "ok" before reloading
		// the profile with a broadcast.
		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if (!checkRequestUser(callback)) {
			return;
		}

		HashMap<String, String> params = userHashmap();
		params.put("id", reservationId);
		Log.i(TAG, "reservationExit with params: " + params.keySet());
		GsonRequest<ResponseDatamodel> request = new GsonRequest<ResponseDatamodel>(
				Request.Method.POST,
				RESERVATION_EXIT_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("reservationExit Response: %s", response));
						if ((response != null) && (response.getResponseCode().equals("ok"))) {
							loginNotify(true, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						} else {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationExit Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}

				});

		try {
			addToRequestQueue(request, "ReservationExitRequest");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	//////////////////////////////////////////////////////
	/// Reservation Details             //////////////////
	/////////////////////////////////////////////////////
	public void reservationGetDetails(final String reservationId, final ResponseCallback<ReservationDatamodel> callback) {
		// Fetches one reservation by id through a GET whose query carries the id and the stored
		// credentials, each escaped with Uri.encode; any parsed response counts as success.
		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
				return;
			}
		}

		String url = RESERVATION_DETAILS + "?id=" + Uri.encode(reservationId) + "&username=" + Uri.encode(mUserName) + "&password=" + Uri.encode(mPassword);
		Log.d("archive 2", "id=" + reservationId);
		GsonRequest<ReservationDatamodel> stringRequest = new GsonRequest<ReservationDatamodel>(Request.Method.GET,
				url,
				ReservationDatamodel.class,
				new Response.Listener<ReservationDatamodel>() {
					@Override
					public void onResponse(ReservationDatamodel response) {
						Log.d(TAG, String.format("reservationGetDetails Response: %s", response));
						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationGetDetails Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "reservationDetailsRequest");
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	public void reservationModify(final String reservationId, String billing, String card, float payValue, final ResponseCallback<ReservationDatamodel> callback) {
		// Changes billing, card and amount of a reservation; credentials are checked before the
		// id.
		if (!checkRequestUser(callback)) {
			return;
		}

		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = userHashmap();
		params.put("id", reservationId);
		params.put("billing_id", billing);
		params.put("card_id", card);
		// String.valueOf turns a payValue of 7.5f into "7.5".
		params.put("value", String.valueOf(payValue));

		Log.i(TAG, "reservationModify with params: " + params.keySet());
		GsonRequest<ReservationDatamodel> stringRequest = new GsonRequest<ReservationDatamodel>(
				Request.Method.POST,
				RESERVATION_MODIFY_URL,
				ReservationDatamodel.class,
				params,
				false,
				new Response.Listener<ReservationDatamodel>() {
					@Override
					public void onResponse(ReservationDatamodel response) {
						Log.d(TAG, String.format("reservationModify response: %s", response));
						// No reload follows: the modified reservation comes back only in the
						// response, and userData stays as it was.
						if ((response == null) || (!response.getResponseCode().equals("ok"))) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							if (callback != null) {
								callback.requestCallback(true, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationModify Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "reservationModify");
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	public void reservationModifyStrict(final String reservationId, String carId, String reservationTime, final ResponseCallback<ReservationDatamodel> callback) {
		// Changes the car and optionally the time of a reservation, with the same success rules as
		// reservationModify.
		if (!checkRequestUser(callback)) {
			return;
		}

		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if ((carId == null) || (carId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: carId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		// id=26&car_id=5&reservation_time=20:00
		HashMap<String, String> params = userHashmap();
		params.put("id", reservationId);
		params.put("car_id", carId);
		// A null or empty time leaves the key out of the body.
		if (reservationTime != null && reservationTime.length() > 0)
			params.put("reservation_time", reservationTime);

		Log.i(TAG, "reservationModifyStrict with params: " + params.keySet());
		GsonRequest<ReservationDatamodel> stringRequest = new GsonRequest<ReservationDatamodel>(
				Request.Method.POST,
				RESERVATION_MODIFY_STRICT_URL,
				ReservationDatamodel.class,
				params,
				false,
				new Response.Listener<ReservationDatamodel>() {
					@Override
					public void onResponse(ReservationDatamodel response) {
						Log.d(TAG, String.format("reservationModifyStrict response: %s", response));
						if ((response == null) || (!response.getResponseCode().equals("ok"))) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							if (callback != null) {
								callback.requestCallback(true, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationModifyStrict Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "reservationModifyStrict");
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	///////////////////////////////////
	// Reservation Service Add ////////
	///////////////////////////////////
	public void reservationServiceAdd(final String reservationId, final String serviceId, final ResponseCallback<ResponseDatamodel> callback) {
		// Adds a service to a reservation; an accepted answer is only passed on, and the profile
		// is not reloaded.
		if (!checkRequestUser(callback)) {
			return;
		}

		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if ((serviceId == null) || (serviceId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: serviceId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		// reservation_id=26&service_id=2
		HashMap<String, String> params = userHashmap();
		params.put("reservation_id", reservationId);
		params.put("service_id", serviceId);

		Log.i(TAG, "reservationServiceAdd with params: " + params.keySet());
		GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(
				Request.Method.POST,
				RESERVATION_ADD_SERVICE_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("reservationServiceAdd response: %s", response));
						if ((response == null) || (!response.getResponseCode().equalsIgnoreCase("ok"))) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
							return;
						}

						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationServiceAdd Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			// Queued under "reservationArchiveCallback", the same tag as
			// reservationArchiveCallback, so cancelling that tag also drops this request.
			addToRequestQueue(stringRequest, "reservationArchiveCallback");
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	///////////////////////////////////////
	// Reservation Service Remove //////////
	///////////////////////////////////////
	public void reservationServiceRemove(final String reservationId, final String serviceId, final ResponseCallback<ResponseDatamodel> callback) {
		// Removes a service from a reservation; it mirrors reservationServiceAdd but uses its own
		// tag.
		if (!checkRequestUser(callback)) {
			return;
		}

		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		if ((serviceId == null) || (serviceId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: serviceId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		// reservation_id=26&service_id=2
		HashMap<String, String> params = userHashmap();
		params.put("reservation_id", reservationId);
		params.put("service_id", serviceId);

		Log.i(TAG, "reservationServiceRemove with params: " + params.keySet());
		GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(
				Request.Method.POST,
				RESERVATION_REMOVE_SERVICE_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("reservationServiceRemove response: %s", response));
						if ((response == null) || (!response.getResponseCode().equalsIgnoreCase("ok"))) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
                            if (callback != null) {
                                callback.requestCallback(true, response);
                            }
                        }
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationServiceRemove Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "reservationServiceRemove");
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	///////////////////////////////////
	// Reservation Archive callback //
	///////////////////////////////////
	public void reservationArchiveCallback(final ResponseCallback<ReservationsDatamodel> callback) {
		// Downloads the archived reservations; the body is just the credentials, and any parsed
		// response is reported as true.
		if (!checkRequestUser(callback)) {
			return;
		}


		GsonRequest<ReservationsDatamodel> stringRequest = new GsonRequest<ReservationsDatamodel>(
				Request.Method.POST,
				RESERVATION_ARCHIVE_URL,
				ReservationsDatamodel.class,
				userHashmap(),
				false,
				new Response.Listener<ReservationsDatamodel>() {
					@Override
					public void onResponse(ReservationsDatamodel response) {
						Log.d(TAG, String.format("reservationArchiveCallback response: %s", response));
						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationArchiveCallback Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "reservationArchiveCallback");
		}
		catch (Exception e) {
			Log.e(TAG, "Exception", e);
		}
	}

	///////////////////////////////////
	// Cancel pending requests ////////
	///////////////////////////////////
	public void cancelRequestEnter(String reservationId, final ResponseCallback<ResponseDatamodel> callback) {
		// Withdraws a pending entry request; a null body or any code other than "ok", case
		// ignored, gives false, and no reload follows.
		if (!checkRequestUser(callback)) {
			return;
		}

		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = userHashmap();
		params.put("id", reservationId);
		Log.i(TAG, "reservationRemove with params: " + params.keySet());

		GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(
				Request.Method.POST,
				CANCEL_REQUEST_ENTRY_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("reservationRemove response: %s", response));
                        if ((response != null) && (response.getResponseCode().equalsIgnoreCase("ok"))) {
                            if (callback != null) {
                                callback.requestCallback(true, response);
                            }
                        }
                        else {
                                if (callback != null) {
                                    callback.requestCallback(false, response);
                                }
                        }
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationRemove Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			// The "reservationRemove" tag is shared with cancelRequestExit and reservationRemove.
			addToRequestQueue(stringRequest, "reservationRemove");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	public void cancelRequestExit(String reservationId, final ResponseCallback<ResponseDatamodel> callback) {
		// Withdraws a pending exit request with the same checks and tag as cancelRequestEnter.
		if (!checkRequestUser(callback)) {
			return;
		}

		if ((reservationId == null) || (reservationId.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
			if (callback != null) {
				callback.requestCallback(false, null);
			}
			return;
		}

		HashMap<String, String> params = userHashmap();
		params.put("id", reservationId);
		Log.i(TAG, "reservationRemove with params: " + params.keySet());

		GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(
				Request.Method.POST,
				CANCEL_REQUEST_EXIT_URL,
				ResponseDatamodel.class,
				params,
				false,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("reservationRemove response: %s", response));
						if ((response != null) && (response.getResponseCode().equalsIgnoreCase("ok"))) {
							if (callback != null) {
								callback.requestCallback(true, response);
							}
						}
						else {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "reservationRemove Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "reservationRemove");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

    ///////////////////////////////////
    // Reservation Remove /////////////
    ///////////////////////////////////
    public void reservationRemove(String reservationId, final ResponseCallback<ResponseDatamodel> callback) {
        // Cancels a reservation with the same flow as the two cancel-request calls, against the
        // reservation cancel endpoint and without a profile reload.
        if (!checkRequestUser(callback)) {
            return;
        }

        if ((reservationId == null) || (reservationId.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: reservationId");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        HashMap<String, String> params = userHashmap();
        params.put("id", reservationId);
        Log.i(TAG, "reservationRemove with params: " + params.keySet());

        GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(
                Request.Method.POST,
                RESERVATION_CANCEL,
                ResponseDatamodel.class,
                params,
                false,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("reservationRemove response: %s", response));
                        if ((response != null) && (response.getResponseCode().equalsIgnoreCase("ok"))) {
                            if (callback != null) {
                                callback.requestCallback(true, response);
                            }
                        }
                        else {
                            if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "reservationRemove Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                });

        try {
            addToRequestQueue(stringRequest, "reservationRemove");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    ////////////////////////////
    /////// GEST token ///////
    ////////////////////////////
    public void requestGestToken(String cardNumber, String expiryMonth, String expiryYear, String cvv, final ResponseCallback<TokenRequestS2SResult> callback) {
        // Asks the payment endpoint for a card token. Card number and cvv must be non-empty and
        // both expiry fields exactly two characters, so "07" and "26" pass while "7" or "2026" are
        // rejected before any request.
        if ((cardNumber == null) || (cardNumber.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: cardNumber");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if ((cvv == null) || (cvv.length() == 0)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: cvv");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if ((expiryMonth == null) || (expiryMonth.length() != 2)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: expiryMonth");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if ((expiryYear == null) || (expiryYear.length() != 2)) {
            Log.e(TAG, "ILLEGAL ARGUMENT: expiryYear");
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        HashMap<String, String> params = userHashmap();
        params.put("cardNumber", cardNumber);
        params.put("expiryMonth", expiryMonth);
        params.put("expiryYear", expiryYear);
        params.put("cvv", cvv);

        // Only the key names are logged, so card data stays out of the log.
        Log.i(TAG, "requestGestToken with params: " + params.keySet());

        GsonRequest<TokenRequestS2SResult> request = new GsonRequest<>(Request.Method.POST,
                TOKEN_REQUEST,
                TokenRequestS2SResult.class,
                params,
                false,
                new Response.Listener<TokenRequestS2SResult>() {
                    @Override
                    public void onResponse(TokenRequestS2SResult response) {
                        Log.d(TAG, "requestToken Response: " + response);
                        // A response counts as success only when the nested token result and its
                        // inner object are both present; otherwise the partial response is passed
                        // back with false.
                        if ((response == null) || (response.CallRequestTokenS2SResult == null) || (response.CallRequestTokenS2SResult.GestPayS2S == null)) {
                            Log.i(TAG, "response invalid, null values");
                            if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.requestCallback(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "requestToken Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                });

        try {
            addToRequestQueue(request, "AddCardRequest");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    ///////////////////////////////
    /////// GEST PAY with token ///
    ///////////////////////////////
    public void payWithGestToken(String token, String cvv, Integer reservation_id, float amount, String billing, String card, final ResponseCallback<ResponseDatamodel> callback) {
        // Pays a reservation with a previously obtained token. Token and cvv must be non-empty and
        // the reservation id non-null; an amount of 0 passes, only negative values are refused.
        if ((token == null) || (token.length() == 0)) {
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if ((cvv == null) || (cvv.length() == 0)) {
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if (reservation_id == null) {
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }

        if (amount < 0) {
            if (callback != null) {
                callback.requestCallback(false, null);
            }
            return;
        }


        HashMap<String, String> params = userHashmap();
		params.put("token", token);
		params.put("cvv", cvv);
		params.put("reservation_id", String.valueOf(reservation_id));
		params.put("amount", String.valueOf(amount));
		// billing_id is left out when null, while card_id is always put, even when null.
		if (billing != null)
			params.put("billing_id", billing);
		params.put("card_id", card);

        GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(
                Request.Method.POST,
                PAY_GEST_URL,
                ResponseDatamodel.class,
                params,
                false,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("payment Response: %s", response));
                        // Any non-null response counts as success regardless of its code, so the
                        // caller has to read it.
                        if (response == null) {
                            if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                            return;
                        }
                        if (callback != null) {
                            callback.requestCallback(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Payment Error", error);
                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                });

        try {
            addToRequestQueue(stringRequest, "payWithToken");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    ///////////////////////////////
    /////// CAR Types  ///////
    ///////////////////////////////
    public void carTypes(final ResponseCallback<CarTypesDatamodel> callback) {
        // Loads the list of car types with a POST that carries no parameters.
        GsonRequest<CarTypesDatamodel> stringRequest = new GsonRequest<CarTypesDatamodel>(Request.Method.POST,
                CAR_TYPES_URL,
                CarTypesDatamodel.class,
                new Response.Listener<CarTypesDatamodel>() {
                    @Override
                    public void onResponse(CarTypesDatamodel response) {
                        Log.d(TAG, String.format("carAdd Response: %s", response));

                        if (!response.getResponseCode().equals("ok")) {
                            if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                            return;
                        }
                        // The reload starts without a callback and runs on its own, so the
                        // callback below fires before the refreshed profile arrives; on success
                        // that reload broadcasts the login action.
                        getInstance().login(null);

                        if (callback != null) {
                                callback.requestCallback(true, response);

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "carAdd Error", error);

                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                });

        try {
            addToRequestQueue(stringRequest, "AddCarRequest");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

	///////////////////////////////////////
	/////////////////APNS change /////////
	/////////////////////////////////////
	public void apnsChange(String userId) {
		// Sends the user id as a query parameter with a GET; the response is only logged and
		// errors are ignored. It uses the untagged queue method, so the request carries
		// TAG_VOLLEY.
		StringRequest stringRequest = new StringRequest(Request.Method.GET, APNS_CHANGE_URL + "?userId=" + userId, new Response.Listener<String>() {
			@Override
			public void onResponse(String s) {
				Log.d("SSS", s);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError volleyError) {

			}
		});
		try {
			addToRequestQueue(stringRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	///////////////////////////////////////
	/////////////////Car Rest /////////////
	///////////////////////////////////////
	public void carRestCallback(final Car car, final RestAction action, final ResponseCallback<ResponseDatamodel> callback) {
		// Creates, updates or deletes a car, choosing the endpoint from action; any other action
		// logs and returns without calling the callback.
		String url;

		switch (action) {
			case CREATE:
				url = CAR_ADD_URL;
				break;
			case UPDATE:
				url = CAR_EDIT_URL;
				break;
			case DELETE:
				url = CAR_DELETE_URL;
				break;
			default:
				Log.e(TAG, "action not supported yet");
				return;
		}

		GsonRequest<ResponseDatamodel> stringRequest = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
				url,
				ResponseDatamodel.class,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("carAdd Response: %s", response));

						// Only an exact "ok" counts; the profile is then reloaded quietly so the
						// car list in userData is current when the callback runs.
						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							loginNotify(false, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "carAdd Error", error);

						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				// The car's fields are added after the credentials, so any key present in both
				// maps takes the car's value.
				Map<String, String> params = userHashmap();
				HashMap<String, String> hashedCar = car.toHashMap();
				params.putAll(hashedCar);

				return params;
			}
		};

		try {
			addToRequestQueue(stringRequest, "AddCarRequest");
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}
	///////////////////////////////////////
	/////////////////Billing Rest /////////////
	///////////////////////////////////////
	public void billingRestCallback(final Billing billing, final RestAction action, final ResponseCallback<ResponseDatamodel> callback) {
		// Same flow for billing data, except that an unsupported action reports false to the
		// callback.
		String url;

		switch (action) {
			case CREATE:
				url = BILLING_ADD_URL;
				break;
			case UPDATE:
				url = BILLING_EDIT_URL;
				break;
			case DELETE:
				url = BILLING_DELETE_URL;
				break;
			default:
				Log.e(TAG, "action not supported yet");
				if (callback != null) {
					callback.requestCallback(false, null);
				}
				return;
		}

		GsonRequest<ResponseDatamodel> request = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
				url,
				ResponseDatamodel.class,
				new Response.Listener<ResponseDatamodel>() {
					@Override
					public void onResponse(ResponseDatamodel response) {
						Log.d(TAG, String.format("billingAdd Response: %s", response));

						if (!response.getResponseCode().equals("ok")) {
							if (callback != null) {
								callback.requestCallback(false, response);
							}
						}
						else {
							loginNotify(false, new ResponseCallback<UserDatamodel>() {
								@Override
								public void requestCallback(boolean success, UserDatamodel responseObject) {
									if (callback != null) {
										callback.requestCallback(success, response);
									}
								}
							});
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "carModify Error", error);

						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				}) {
			@Override
			protected Map<String, String> getParams() {
				Map<String, String> params = userHashmap();
				// As with cars, the billing fields are added last and win over any credential key
				// of the same name.
				HashMap<String, String> hashed = billing.toHashMap();
				params.putAll(hashed);
				Log.i(TAG, "billingAdd params: " + params.keySet());

				return params;
			}
		};

		try {
			addToRequestQueue(request, "billingAdd");
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}
    ////////////////////////
    // CARD rest ///////////
    ///////////////////////

    public void cardRestCallback(final Card card,final RestAction action, final ResponseCallback<ResponseDatamodel> callback) {
        // Same flow for payment cards; the chosen URL is logged before the request is built.
        String url;

		switch (action) {
			case CREATE:
				url = CARD_ADD_URL;
				break;
			case UPDATE:
				url = CARD_EDIT_URL;
				break;
			case DELETE:
				url = CARD_DELETE_URL;
				break;
			default:
				Log.e(TAG, "action not supported yet");
				if (callback != null) {
					callback.requestCallback(false, null);
				}
				return;
		}

		Log.i(TAG, "card api with url: " + url);

        GsonRequest<ResponseDatamodel> request = new GsonRequest<ResponseDatamodel>(Request.Method.POST,
                url,
                ResponseDatamodel.class,
                new Response.Listener<ResponseDatamodel>() {
                    @Override
                    public void onResponse(ResponseDatamodel response) {
                        Log.d(TAG, String.format("cardRest Response: %s", response));

                        if (!response.getResponseCode().equals("ok")) {
                            if (callback != null) {
                                callback.requestCallback(false, response);
                            }
                        }
                        else {
                            loginNotify(false, new ResponseCallback<UserDatamodel>() {
                                @Override
                                public void requestCallback(boolean success, UserDatamodel responseObject) {
                                    if (callback != null) {
                                        callback.requestCallback(success, response);
                                    }
                                }
                            });
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "cardRest Error", error);

                        if (callback != null) {
                            callback.requestCallback(false, null);
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = userHashmap();
                // The card's fields are added last and win over any credential key of the same
                // name.
                HashMap<String, String> hashed = card.toHashMap();
                params.putAll(hashed);
                Log.i(TAG, "card params: " + params.keySet());

                return params;
            }
        };

        try {
            addToRequestQueue(request, "card rest");
        }
        catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

	///////////////////////////
	/// Google geocode  ///////
	//////////////////////////
	public void getGeoCode(String query, final ResponseCallback<String> callback) {
		// Resolves a free-text address through a public geocoding endpoint and returns the raw
		// JSON text to the callback.
		if ((query == null) || (query.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: query");
			if (callback != null) {
				callback.requestCallback(false, null);
				return;
			}
		}

		String url = null;
		try {
			// URLEncoder encodes the query as UTF-8 form data, so "Via Roma 1" becomes
			// "Via+Roma+1"; the fixed parameters follow it.
			url =
					GOOGLE_GEOCODE +
							URLEncoder.encode(query, "UTF-8") +
							"&ka&sensor=" +
							URLEncoder.encode("false", "UTF-8");
		} catch (Exception ex) {
			Log.e(TAG, "Exception", ex);

			if (callback != null) {
				callback.requestCallback(false, null);
			}
		}

		Log.i(TAG, String.format("getGeoCode URL: %s", url));
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("getGeoCode Response: %s", response));
						if (callback != null) {
							// The body is passed on unparsed as a string; any parsing is left to
							// the caller.
							callback.requestCallback(true, response);
						}
                    }
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "getGeoCode Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "GetGeocodedAddress");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	public void performGetRequestWithUrl(String url, final ResponseCallback<String> callback) {
		// Sends a GET to any full URL and returns the body as text; no credentials are added.
		if ((url == null) || (url.length() == 0)) {
			Log.e(TAG, "ILLEGAL ARGUMENT: query");
			if (callback != null) {
				callback.requestCallback(false, null);
				return;
			}
		}

		Log.i(TAG, String.format("performGetRequestWithUrl URL: %s", url));
		StringRequest stringRequest = new StringRequest(Request.Method.GET,
				url,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Log.d(TAG, String.format("performGetRequestWithUrl Response: %s", response));
						if (callback != null) {
							callback.requestCallback(true, response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "performGetRequestWithUrl Error", error);
						if (callback != null) {
							callback.requestCallback(false, null);
						}
					}
				});

		try {
			addToRequestQueue(stringRequest, "performGetRequestWithUrl");
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}
	}

	////////////////////////
	//// Helpers  //////////
	///////////////////////

	// only the first invalid credential is checked; without a callback the check passes
	private boolean checkRequestUser(ResponseCallback callback) {
		if ((mUserName == null) || (mUserName.length() == 0)) {
			Log.e(TAG, "ILLEGAL STATE: username is invalid");
			if (callback != null) {
				callback.requestCallback(false, null);
				return false;
			}
		}
		else if ((mPassword == null) || (mPassword.length() == 0)) {
			Log.e(TAG, "ILLEGAL STATE: password is invalid");
			if (callback != null) {
				callback.requestCallback(false, null);
				return false;
			}
		}
		else if ((mUserId == null) || (mUserId.length() == 0)) {
			Log.e(TAG, "ILLEGAL STATE: user_id is invalid");
			if (callback != null) {
				callback.requestCallback(false, null);
				return false;
			}
		}

		return true;
	}

	/**
	 * Builds a fresh map on each call, so callers can add their own keys without affecting other
	 * requests; the values are the current credential fields and may be null or empty.
	 */
	private HashMap<String, String> userHashmap() {
		HashMap map = new HashMap();
		map.put("username", ParkeyFacade.this.mUserName);
		map.put("password", ParkeyFacade.this.mPassword);
		map.put("user_id", ParkeyFacade.this.mUserId);
		return map;
	}

	/**
	 * Same pair without the user id, built with an anonymous subclass and instance initialiser;
	 * that subclass keeps a reference to this object.
	 */
	private HashMap<String, String> userWithoutIdHashMap() {
		return new HashMap<String, String>(){
			{
				put("username", ParkeyFacade.this.mUserName);
				put("password", ParkeyFacade.this.mPassword);
			}
		};
	}

	/**
	 * Serialises a model as JSON into an app-private file opened with MODE_PRIVATE, replacing
	 * earlier content; returns false for a missing argument or context, or when writing throws.
	 */
	private <T> boolean writeModelToFile(T model, Class<T> modelClass, String file) {
		boolean written = false;

		if (modelClass == null) {
			Log.e(TAG, "ILLEGAL ARGUMENT: modelClass");
			return written;
		}

		if (model == null) {
			Log.e(TAG, "ILLEGAL ARGUMENT: model");

			return written;
		}

		if (file == null) {
			Log.e(TAG, "ILLEGAL ARGUMENT: file");

			return written;
		}

		if (context == null) {
			Log.e(TAG, "ILLEGAL STATE: context");
			return written;
		}

		try {
			OutputStream outputStream = context.openFileOutput(file, Context.MODE_PRIVATE);
			OutputStreamWriter writer = new OutputStreamWriter(outputStream);

			Gson gson = new Gson();
			gson.toJson(model, modelClass, writer);
			written = true;
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception " + ex);
		}

		return written;
	}

	/**
	 * Reads a JSON file written by writeModelToFile back into a model; a missing file or bad JSON
	 * is logged and gives null.
	 */
	private <T> T readModelFromFile(Class<T> modelClass, String file) {
		T model = null;

		if (modelClass == null) {
			Log.e(TAG, "ILLEGAL ARGUMENT: modelClass");

			return model;
		}

		if (file == null) {
			Log.e(TAG, "ILLEGAL ARGUMENT: file");

			return model;
		}

		if (context == null) {
			Log.e(TAG, "ILLEGAL STATE: context");

			return model;
		}

		try {
			FileInputStream inputStream = context.openFileInput(file);
			InputStreamReader reader = new InputStreamReader(inputStream);

			Gson gson = new Gson();
			model = gson.fromJson(reader, modelClass);
		}
		catch (Exception ex) {
			Log.e(TAG, "Exception", ex);
		}

		return model;
	}

	/**
	 * Returns whether File.delete removed the file; a null name gives false.
	 */
	private boolean deleteModelFile(String file) {
		boolean deleted = false;

		if (file == null) {
			Log.e(TAG, "ILLEGALE STATE: file is null");
		}
		else {
			File cachedFile = new File(file);
			deleted = cachedFile.delete();
		}

		return deleted;
	}

	/**
	 * Returns the stored user id, which is "" on a fresh install and null after logout.
	 */
	public String getUserId_2(){
		return mUserId;
	}
}
