/*
 * Decides the launch path: onCreate wires the three choice buttons, and if the facade holds
 * credentials it hides them behind the progress view and asks for the blacklist. The
 * checkBlacklist callback either shows the alert or hands over to autoLogin, whose login callback
 * opens the next screen or brings the choices back. showChoices toggles the two views as a pair.
 */
package parkey.sma.com.parkey.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.BlacklistResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.errors.FacadeError;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;
import parkey.sma.com.parkey.utils.CommonUtilities;

/**
 * The launcher. A user with saved credentials is logged in and taken to StartActivity (an account
 * not yet active to its activation); anyone else is offered login, registration and the tutorial.
 * The blacklist answer is kept under PREFS_BLACKLIST_CHECK; a barred user gets only the alert.
 */
public class MainActivity extends ActionBarActivity {

    private View mChoices;
    private View mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mChoices = findViewById(R.id.choices_layout_main);
        mProgress = findViewById(R.id.progress_main);

        findViewById(R.id.login_btn_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        });
        findViewById(R.id.register_btn_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, RegisterActivity.class));
            }
        });
        findViewById(R.id.tutorial_btn_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, TutorialActivity.class));
            }
        });

        final ParkeyFacade facade = ParkeyFacade.getInstance();
        // Without credentials onCreate stops here: nothing is requested and both views keep the
        // visibility the layout gives them.
        if (!facade.canAuthenticate()) {
            return;
        }
        // Hidden before the request so the buttons are out of reach while the blacklist check and
        // the login run.
        showChoices(false);
        facade.checkBlacklist(new ResponseCallback<BlacklistResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, BlacklistResponseDatamodel responseObject, FacadeError ex) {
                // Only a successful answer rewrites the stored flag; when the check fails, the
                // value saved by an earlier launch still decides below (false if none was ever
                // saved), so a user once found barred stays barred without a connection.
                if (success && responseObject != null) {
                    SharedPreferencsHelpers.saveBooleanToPrefs(MainActivity.this, SharedPreferencsHelpers.PREFS_BLACKLIST_CHECK, responseObject.isBlacklisted());
                }
                if (SharedPreferencsHelpers.getBooleanFromPrefs(MainActivity.this, SharedPreferencsHelpers.PREFS_BLACKLIST_CHECK, false)) {
                    // a barred user is offered neither login nor registration
                    mProgress.setVisibility(View.GONE);
                    // The choices stay hidden and the progress is now gone too, so the alert is
                    // all that is left on screen.
                    CommonUtilities.showErrorAlert(MainActivity.this, false, getString(R.string.ok), getString(R.string.alert_register), getString(R.string.main_blacklisted));
                } else {
                    autoLogin(facade);
                }
            }
        });
    }

    private void autoLogin(ParkeyFacade facade) {
        facade.login(new ResponseCallback<UserDatamodel>() {
            @Override
            public void requestCallback(boolean success, UserDatamodel responseObject, FacadeError ex) {
                // A failed login or an empty answer falls back to the manual choices, with the
                // progress hidden.
                if (!success || responseObject == null) {
                    showChoices(true);
                    return;
                }
                Intent intent;
                if (responseObject.getUser().getActive()) {
                    intent = new Intent(MainActivity.this, StartActivity.class);
                } else {
                    intent = new Intent(MainActivity.this, RegisterActivity.class);
                    intent.putExtra("activation", true);
                }
                // NEW_TASK with CLEAR_TASK removes this launcher from the back stack, so Back from
                // the next screen does not return here; finish() then ends this instance.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Keeps exactly one of the two views visible: true shows the buttons and hides the spinner,
     * false the reverse.
     */
    private void showChoices(boolean show) {
        mChoices.setVisibility(show ? View.VISIBLE : View.GONE);
        mProgress.setVisibility(show ? View.GONE : View.VISIBLE);
    }
}
