/*
 * Runs login, password reset and registration through the real screens. open starts MainActivity
 * from the app's launch intent, clicks a choice and builds the activity that choice starts. next
 * waits for whichever activity a screen starts, checks its class and builds it. Reset and
 * activation codes come from the last mail the server recorded for an address, read with a regex.
 * Fragment steps inside LoginActivity and RegisterActivity are awaited by polling the fragment in
 * their main container. A successful login or activation must end at StartActivity and store a GCM
 * registration id that starts with local-.
 */
package parkey.sma.com.parkey.login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import parkey.sma.com.parkey.Backend;
import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.LoginActivity;
import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.RegisterActivity;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.fragment.LoginFragment;
import parkey.sma.com.parkey.fragment.PasswordFragment;
import parkey.sma.com.parkey.fragment.PasswordResetfragment;
import parkey.sma.com.parkey.fragment.RegistrationActivationFragment;
import parkey.sma.com.parkey.utils.gcm.GcmUtils;
import stubserver.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Login, forgotten password and registration, each started from the launcher's choices and run
 * through the real screens against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Test
    public void goodCredentialsOpenHomeAndRegisterForPush() throws Exception {
        Store.User driver = Backend.newDriver();
        LoginActivity login = open(LoginActivity.class, R.id.login_btn_main);
        logIn(login, driver.username, Backend.PASSWORD);

        next(login, StartActivity.class);
        assertTrue(login.isFinishing());
        // Push registration completes after StartActivity is started, so it is polled instead of
        // asserted at once.
        Backend.waitFor(() -> GcmUtils.getRegistrationId(login).startsWith("local-"));
    }

    @Test
    public void inactiveAccountOpensActivation() throws Exception {
        Store.User driver = Backend.newDriver();
        // Marking the store's user inactive makes the same good credentials lead to
        // RegisterActivity's activation step instead of home.
        driver.active = false;
        LoginActivity login = open(LoginActivity.class, R.id.login_btn_main);
        logIn(login, driver.username, Backend.PASSWORD);

        RegisterActivity register = next(login, RegisterActivity.class);
        assertTrue(register.getFragmentManager().findFragmentById(R.id.main_layout_register) instanceof RegistrationActivationFragment);
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedCode() throws Exception {
        Store.User driver = Backend.newDriver();
        LoginActivity login = open(LoginActivity.class, R.id.login_btn_main);
        login.findViewById(R.id.forget_btn_login_fragment).performClick();
        Backend.waitFor(() -> shown(login) instanceof PasswordFragment);
        // The recovery field takes the driver's email, not the username.
        type(login, R.id.userName_passwordRecovery_fragment, driver.email);
        login.findViewById(R.id.confirm_btn_forgetPassword_fragment).performClick();
        Backend.waitFor(() -> shown(login) instanceof PasswordResetfragment);

        type(login, R.id.userName_reset_password_fragment, driver.email);
        // mailedCode takes the latest mail to this address, so it must run after the confirm above
        // has had the code sent.
        type(login, R.id.resetCode_reset_password_fragment, mailedCode(driver.email));
        type(login, R.id.nuovaPassword_reset_password_fragment, "nuova123");
        login.findViewById(R.id.confirm_btn_reset_password_fragment).performClick();
        Backend.waitFor(() -> shown(login) instanceof LoginFragment);
        assertEquals(login.getString(R.string.pwd_changed), ShadowToast.getTextOfLatestToast());
        // An empty back stack means the reset flow went back to login instead of stacking login on
        // top of the reset screens.
        assertEquals(0, login.getFragmentManager().getBackStackEntryCount());

        // The new password must now log in.
        logIn(login, driver.username, "nuova123");
        next(login, StartActivity.class);
    }

    @Test
    public void registrationIsActivatedWithTheMailedCode() throws Exception {
        String email = "giulia.verdi@example.it";
        RegisterActivity register = open(RegisterActivity.class, R.id.register_btn_main);
        type(register, R.id.name_editTxt_registration_step1, "Giulia");
        type(register, R.id.surname_editTxt_registration_step1, "Verdi");
        type(register, R.id.email_editTxt_registration_step1, email);
        type(register, R.id.password_editTxt_registration_step1, "segreta1");
        type(register, R.id.passwordConfirm_editTxt_registration_step1, "segreta1");
        register.findViewById(R.id.confirm_btn_registration_step1).performClick();
        Backend.waitFor(() -> register.getFragmentManager().findFragmentById(R.id.main_layout_register) instanceof RegistrationActivationFragment);

        type(register, R.id.code_editTxt_registration_activation, mailedCode(email));
        register.findViewById(R.id.confirm_btn_registration_activation).performClick();
        next(register, StartActivity.class);
        assertTrue(register.isFinishing());
        // After activation the store must hold an active user with this email.
        assertTrue(Backend.server().store.users.stream().anyMatch(u -> email.equals(u.email) && u.active));
        Backend.waitFor(() -> GcmUtils.getRegistrationId(register).startsWith("local-"));
    }

    // ---- helpers ----

    /** The launcher with no saved credentials, its choice clicked, and the activity that opens. */
    static <T extends Activity> T open(Class<T> expected, int choice) throws Exception {
        Backend.server();
        Application app = RuntimeEnvironment.getApplication();
        // The app's own launch intent, the one that opens it from the home screen, so MainActivity
        // starts as it would normally.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(choice).performClick();
        return next(main, expected);
    }

    /** Waits until from starts an activity, checks it is the expected one and opens it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) throws Exception {
        // peek leaves the intent in place while waiting, and getNextStartedActivity then takes it
        // off.
        Backend.waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    static Object shown(Activity login) {
        return login.getFragmentManager().findFragmentById(R.id.main_layout_login);
    }

    /** The code in the last mail the server sent to address. */
    static String mailedCode(String address) throws Exception {
        // A mail that contains "code is 482913" yields 482913. If no such phrase appears, find
        // returns false and the test fails.
        Matcher code = Pattern.compile("code is (\\d+)").matcher(Backend.server().lastMailTo(address));
        assertTrue(code.find());
        return code.group(1);
    }

    static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    static void logIn(Activity login, String username, String password) {
        type(login, R.id.userName_login_fragment, username);
        type(login, R.id.password_login_fragment, password);
        // Only presses confirm. Callers then use next to wait for the screen it leads to.
        login.findViewById(R.id.confirm_btn_login_fragment).performClick();
    }
}
