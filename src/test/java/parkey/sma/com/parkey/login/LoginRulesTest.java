/*
 * Robolectric tests that drive the login, forgotten-password, password-reset and registration
 * screens against the Backend stub server, and check that refused or malformed input shows the
 * right message without moving on. Each test makes a fresh driver with Backend.newDriver and opens
 * a screen through the LoginJobsTest helpers (open, logIn, type, shown, next, mailedCode). It taps
 * buttons and then uses Backend.waitFor until an alert, toast or fragment change appears.
 * ShadowToast and ShadowDialog record what the app showed, so a test can tell "nothing was sent"
 * when no new dialog appeared. alertAfter, resetPassword and assertStep1Refuses gather steps that
 * the tests repeat.
 */
package parkey.sma.com.parkey.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.LoginActivity;
import parkey.sma.com.parkey.activity.RegisterActivity;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.fragment.LoginFragment;
import parkey.sma.com.parkey.fragment.PasswordFragment;
import parkey.sma.com.parkey.fragment.PasswordResetfragment;
import parkey.sma.com.parkey.fragment.RegistrationActivationFragment;
import parkey.sma.com.parkey.fragment.RegistrationStep1Fragment;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static parkey.sma.com.parkey.login.LoginJobsTest.logIn;
import static parkey.sma.com.parkey.login.LoginJobsTest.mailedCode;
import static parkey.sma.com.parkey.login.LoginJobsTest.next;
import static parkey.sma.com.parkey.login.LoginJobsTest.open;
import static parkey.sma.com.parkey.login.LoginJobsTest.shown;
import static parkey.sma.com.parkey.login.LoginJobsTest.type;

/**
 * The rules the login, reset and registration jobs rest on: what a refused login shows, the checks
 * made before anything is sent, and wrong or missing codes.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    /** A refused login shows the facade's message in an alert and opens nothing. */
    @Test
    public void refusedLoginsShowTheFacadeMessage() throws Exception {
        // A new driver on the stub server; its password is Backend.PASSWORD, which the later tests
        // log in with and check against.
        Store.User driver = Backend.newDriver();
        LoginActivity login = open(LoginActivity.class, R.id.login_btn_main);

        // No alert exists yet, so alertAfter(null) takes the first non-progress alert; the
        // expected text keeps its trailing space exactly.
        logIn(login, driver.username, "sbagliata");
        assertEquals("Login failed ", alertAfter(null));
        // The alert is kept so the next alertAfter waits for a different one; passing null again
        // would return this same alert at once.
        AlertDialog wrongPassword = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.login), shadowOf(wrongPassword).getTitle());

        // no check of its own: an empty email is refused by the facade, a malformed one by the server
        logIn(login, "", Backend.PASSWORD);
        // The previous alert is passed so the facade's refusal is read from a new alert, not the
        // wrong-password one.
        assertEquals("ILLEGAL ARGUMENT: username", alertAfter(wrongPassword));
        AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
        // A username with no domain reaches the server and gets the same reply as a wrong
        // password.
        logIn(login, "mario.rossi", Backend.PASSWORD);
        assertEquals("Login failed ", alertAfter(empty));
        // None of the three refused logins started an activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Registration, forgotten password and reset check their fields and then send nothing. */
    @Test
    public void malformedFieldsAreCheckedBeforeSending() throws Exception {
        // Name and surname are typed once and stay filled; each assertStep1Refuses call overwrites
        // only email, password and confirmation.
        RegisterActivity register = open(RegisterActivity.class, R.id.register_btn_main);
        type(register, R.id.name_editTxt_registration_step1, "Luca");
        type(register, R.id.surname_editTxt_registration_step1, "Neri");
        // The cases go empty email, malformed email, short password ("corta", 5 characters against
        // "segreta1", 8), then mismatched confirmation, each with valid values in the earlier
        // fields.
        assertStep1Refuses(register, "", "segreta1", "segreta1", R.id.email_editTxt_registration_step1, R.string.email_not_entered);
        assertStep1Refuses(register, "luca.neri@example", "segreta1", "segreta1", R.id.email_editTxt_registration_step1, R.string.forgot_pwd_email_not_valid);
        assertStep1Refuses(register, "luca.neri@example.it", "corta", "corta", R.id.password_editTxt_registration_step1, R.string.pwd_too_short);
        assertStep1Refuses(register, "luca.neri@example.it", "segreta1", "segreta2", R.id.passwordConfirm_editTxt_registration_step1, R.string.pwd_not_matching);

        Store.User driver = Backend.newDriver();
        LoginActivity login = open(LoginActivity.class, R.id.login_btn_main);
        login.findViewById(R.id.forget_btn_login_fragment).performClick();
        // The switch to the forgotten-password fragment is awaited, not assumed done when the
        // click returns.
        Backend.waitFor(() -> shown(login) instanceof PasswordFragment);
        type(login, R.id.userName_passwordRecovery_fragment, "driver@example");
        login.findViewById(R.id.confirm_btn_forgetPassword_fragment).performClick();
        // An address with no domain ending is refused with a toast and no dialog appears, so no
        // request was sent.
        assertEquals(login.getString(R.string.forgot_pwd_email_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(shown(login) instanceof PasswordFragment);

        // A registered email is accepted, and the app moves on to the reset fragment.
        type(login, R.id.userName_passwordRecovery_fragment, driver.email);
        login.findViewById(R.id.confirm_btn_forgetPassword_fragment).performClick();
        Backend.waitFor(() -> shown(login) instanceof PasswordResetfragment);
        // the reset needs a password of 6 characters and a code of 4; short ones are refused unsent
        int toasts = ShadowToast.shownToastCount();
        // The latest dialog here belongs to the forgotten-password request; a reset request would
        // replace it, so assertSame below shows neither reset was sent.
        Dialog sending = ShadowDialog.getLatestDialog();
        // "corta" has 5 characters, one under the 6 a reset password needs.
        resetPassword(login, driver.email, mailedCode(driver.email), "corta");
        // Adding "0" gives a 5-character code, not the 4 the reset needs, so it is refused before
        // sending as well.
        resetPassword(login, driver.email, mailedCode(driver.email) + "0", "nuova123");
        // Neither refusal showed a toast, so the toast count is unchanged.
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertSame(sending, ShadowDialog.getLatestDialog());
        assertTrue(shown(login) instanceof PasswordResetfragment);
    }

    /** Wrong or missing activation and reset codes, an email already registered and an unknown one are refused. */
    @Test
    public void wrongCodesAndTakenEmailsAreRefused() throws Exception {
        Store.User driver = Backend.newDriver();
        // The driver is made inactive directly in the store, so a correct login leads to the
        // activation screen and not into the app.
        driver.active = false;
        LoginActivity login = open(LoginActivity.class, R.id.login_btn_main);
        logIn(login, driver.username, Backend.PASSWORD);
        RegisterActivity activation = next(login, RegisterActivity.class);
        // Confirming with an empty code shows a toast and sends nothing.
        activation.findViewById(R.id.confirm_btn_registration_activation).performClick();
        assertEquals(activation.getString(R.string.activationCode_not_entered), ShadowToast.getTextOfLatestToast());
        // A code the test expects the server to reject for this driver.
        type(activation, R.id.code_editTxt_registration_activation, "0000");
        activation.findViewById(R.id.confirm_btn_registration_activation).performClick();
        assertEquals(activation.getString(R.string.activation_error_code), alertAfter(null));
        // The store's record is untouched: the driver is still inactive, and the activation
        // fragment stays on screen.
        assertFalse(driver.active);
        assertNull(shadowOf(activation).getNextStartedActivity());
        assertTrue(activation.getFragmentManager().findFragmentById(R.id.main_layout_register) instanceof RegistrationActivationFragment);

        RegisterActivity register = open(RegisterActivity.class, R.id.register_btn_main);
        type(register, R.id.name_editTxt_registration_step1, "Mario");
        type(register, R.id.surname_editTxt_registration_step1, "Rossi");
        // The email of the driver already stored, so step 1 passes every local check and the
        // server rejects it as taken.
        type(register, R.id.email_editTxt_registration_step1, driver.email);
        type(register, R.id.password_editTxt_registration_step1, "segreta1");
        type(register, R.id.passwordConfirm_editTxt_registration_step1, "segreta1");
        register.findViewById(R.id.confirm_btn_registration_step1).performClick();
        // Passing the latest alert, which came from the activation step, makes alertAfter wait for
        // the new already-registered alert.
        assertEquals(register.getString(R.string.already_in), alertAfter(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(register.getFragmentManager().findFragmentById(R.id.main_layout_register) instanceof RegistrationStep1Fragment);

        LoginActivity reset = open(LoginActivity.class, R.id.login_btn_main);
        reset.findViewById(R.id.forget_btn_login_fragment).performClick();
        Backend.waitFor(() -> shown(reset) instanceof PasswordFragment);
        // An address no stored user has, so the server refuses the request.
        type(reset, R.id.userName_passwordRecovery_fragment, "nessuno@example.it");
        reset.findViewById(R.id.confirm_btn_forgetPassword_fragment).performClick();
        String unknown = reset.getString(R.string.forgot_pwd_error);
        // The toast follows the server's reply, so it is awaited instead of being read right after
        // the click.
        Backend.waitFor(() -> unknown.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(reset) instanceof PasswordFragment);
        type(reset, R.id.userName_passwordRecovery_fragment, driver.email);
        reset.findViewById(R.id.confirm_btn_forgetPassword_fragment).performClick();
        Backend.waitFor(() -> shown(reset) instanceof PasswordResetfragment);
        // The wrong code is chosen to differ from the mailed one: if "0000" was mailed, "1111" is
        // used, otherwise "0000".
        String wrong = mailedCode(driver.email).equals("0000") ? "1111" : "0000";
        resetPassword(reset, driver.email, wrong, "nuova123");
        String error = reset.getString(R.string.pwd_error_when_changing);
        Backend.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The stored password is still the original one after the refused reset.
        assertEquals(Backend.PASSWORD, driver.password);
        assertTrue(shown(reset) instanceof PasswordResetfragment);
    }

    /** A reset that cannot reach the server says so; an answer after the screen was left changes nothing. */
    @Test
    public void unreachableOrLateAnswersToTheResetScreens() throws Exception {
        Store.User driver = Backend.newDriver();
        LoginActivity login = open(LoginActivity.class, R.id.login_btn_main);
        login.findViewById(R.id.forget_btn_login_fragment).performClick();
        Backend.waitFor(() -> shown(login) instanceof PasswordFragment);
        // This button opens the reset fragment directly, without requesting a code, so any code
        // can be tried.
        login.findViewById(R.id.reset_btn_forgetPassword_fragment).performClick();
        Backend.waitFor(() -> shown(login) instanceof PasswordResetfragment);
        // The server is made unreachable; the finally block reconnects it so the rest of the test
        // can reach it.
        Backend.network(false);
        try {
            resetPassword(login, driver.email, "1234", "nuova123");
            // The latest dialog is the progress shown while sending; once it closes, the failure
            // toast has been shown.
            Dialog sending = ShadowDialog.getLatestDialog();
            Backend.waitFor(() -> !sending.isShowing());
            assertEquals(login.getString(R.string.pwd_error_when_changing), ShadowToast.getTextOfLatestToast());
        } finally {
            Backend.network(true);
        }
        assertTrue(shown(login) instanceof PasswordResetfragment);

        // back to the forgotten password screen, which the user leaves before the server answers
        login.onBackPressed();
        // The back-stack pop is applied now so the following assertion sees the forgotten-password
        // fragment.
        login.getFragmentManager().executePendingTransactions();
        assertTrue(shown(login) instanceof PasswordFragment);
        // A one-element array lets the lambda set the flag from the request queue's callback.
        final boolean[] answered = {false};
        // The flag is set once a request whose URL contains forgetPassword has finished, which
        // means its answer has come back.
        ParkeyFacade.getInstance().getRequestQueue().addRequestFinishedListener(request -> answered[0] |= request.getUrl().contains("forgetPassword"));
        type(login, R.id.userName_passwordRecovery_fragment, driver.email);
        login.findViewById(R.id.confirm_btn_forgetPassword_fragment).performClick();
        // Back is pressed right after the tap, so the answer arrives after the screen has been
        // left.
        login.onBackPressed();
        login.getFragmentManager().executePendingTransactions();
        Backend.waitFor(() -> answered[0]);
        // After two back presses the login fragment is shown, and the late answer did not bring
        // the reset screen back.
        assertTrue(shown(login) instanceof LoginFragment);
    }

    /**
     * Fills the three fields, taps confirm and checks the refusal: the field carries the message
     * as its error, that message was toasted, the last toast is the generic invalid-data one, no
     * dialog was shown and step 1 is still on screen.
     */
    private static void assertStep1Refuses(RegisterActivity register, String email, String password, String again, int field, int message) {
        type(register, R.id.email_editTxt_registration_step1, email);
        type(register, R.id.password_editTxt_registration_step1, password);
        type(register, R.id.passwordConfirm_editTxt_registration_step1, again);
        register.findViewById(R.id.confirm_btn_registration_step1).performClick();
        // String.valueOf turns a missing error into "null", so a field without an error fails the
        // comparison instead of throwing.
        assertEquals(register.getString(message), String.valueOf(((EditText) register.findViewById(field)).getError()));
        assertTrue(ShadowToast.showedToast(register.getString(message)));
        assertEquals(register.getString(R.string.alert_data_no_valid), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(register.getFragmentManager().findFragmentById(R.id.main_layout_register) instanceof RegistrationStep1Fragment);
    }

    /**
     * Fills email, code and new password on the reset fragment and taps confirm; the caller checks
     * the result.
     */
    private static void resetPassword(Activity login, String email, String code, String password) {
        type(login, R.id.userName_reset_password_fragment, email);
        type(login, R.id.resetCode_reset_password_fragment, code);
        type(login, R.id.nuovaPassword_reset_password_fragment, password);
        login.findViewById(R.id.confirm_btn_reset_password_fragment).performClick();
    }

    /** The message of the next alert shown after the given one. */
    private static String alertAfter(AlertDialog previous) throws Exception {
        // ProgressDialog is an AlertDialog, so without the second condition the sending spinner
        // would be taken as the answer.
        Backend.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }
}
