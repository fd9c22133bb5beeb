package parkey.sma.com.parkey.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.User;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;

/**
 * The profile hub. Shows the user (name and email), opens the cars, cards, billing profiles,
 * archive, promo codes and debt screens (the last only while the wallet is below zero), and edits
 * the profile itself: name, surname and phone, the password, and the deletion of the account.
 * When the hub sees the profile become complete (name, surname, a car and a card), it tells the
 * server once through notifyProfileCompleted.
 */
public class UserProfileMainActivity extends ActionBarActivity {

    Toolbar mToolbar;

    TextView mNameTxt, mEmailTxt;

    EditText mNameEdit, mSurnameEdit, mPhoneEdit, mPasswordEdit;
    CheckBox mNewsletter;

    /**
     * Whether the profile was complete the last time the hub looked. Starts from the state found in
     * onCreate, so only a change seen by this screen sends the notification.
     */
    boolean mProfileComplete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_profile_main);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_user_profile_main);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mNameTxt = (TextView) findViewById(R.id.name_txt_user_profile_main);
        mEmailTxt = (TextView) findViewById(R.id.email_txt_user_profile_main);

        openOnClick(R.id.cars_btn_user_profile_main, UserProfileCarDetailsActivity.class);
        openOnClick(R.id.cards_btn_user_profile_main, UserProfileCardDetailsActivity.class);
        openOnClick(R.id.billings_btn_user_profile_main, UserProfileBillingsDetailsActivity.class);
        openOnClick(R.id.archieved_btn_user_profile_main, UserProfileArchievedDetailsActivity.class);
        openOnClick(R.id.promo_btn_user_profile_main, PromoCodesActivity.class);
        openOnClick(R.id.debit_btn_user_profile_main, DebitActivity.class);

        mNameEdit = (EditText) findViewById(R.id.name_edit_user_profile_main);
        mSurnameEdit = (EditText) findViewById(R.id.surname_edit_user_profile_main);
        mPhoneEdit = (EditText) findViewById(R.id.phone_edit_user_profile_main);
        mNewsletter = (CheckBox) findViewById(R.id.newsletter_checkbox_user_profile_main);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit_user_profile_main);

        User user = ParkeyFacade.getInstance().getUserData().getUser();
        if (user.getName() != null) {
            mNameEdit.setText(user.getName());
        }
        if (user.getSurName() != null) {
            mSurnameEdit.setText(user.getSurName());
        }
        if (user.getPhone_number() != null) {
            mPhoneEdit.setText(user.getPhone_number());
        }
        mNewsletter.setChecked(user.getNewsletter());

        findViewById(R.id.save_btn_user_profile_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doEditProfile();
            }
        });

        findViewById(R.id.password_btn_user_profile_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doChangePassword();
            }
        });

        findViewById(R.id.delete_btn_user_profile_main).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDeleteUser();
            }
        });

        mProfileComplete = isProfileComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The other profile screens reload the user data after each change, so the header is
        // redrawn whenever the user comes back here.
        showUser();
        checkProfileCompleted();
    }

    private void openOnClick(int buttonId, final Class<?> activityClass) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(UserProfileMainActivity.this, activityClass));
            }
        });
    }

    /**
     * Name and surname, and email of the logged-in user.
     */
    public void showUser() {
        User user = ParkeyFacade.getInstance().getUserData().getUser();

        String fullName = (textOf(user.getName()) + " " + textOf(user.getSurName())).trim();
        mNameTxt.setText(fullName);
        mEmailTxt.setText(textOf(user.getEmail()));
        findViewById(R.id.debit_btn_user_profile_main).setVisibility(user.getExtra_wallet() < 0 ? View.VISIBLE : View.GONE);
    }

    private static String textOf(String value) {
        return value == null ? "" : value;
    }

    /**
     * Complete means what the reservation checks ask for: a name, a surname, at least one car and
     * at least one card.
     */
    public boolean isProfileComplete() {
        UserDatamodel userData = ParkeyFacade.getInstance().getUserData();
        User user = userData.getUser();
        return user.getName() != null && user.getName().length() != 0
                && user.getSurName() != null && user.getSurName().length() != 0
                && userData.getCar() != null && userData.getCar().size() != 0
                && userData.getCard() != null && userData.getCard().size() != 0;
    }

    /**
     * Sends notifyProfileCompleted when the profile has turned complete since the last check.
     */
    public void checkProfileCompleted() {
        if (!mProfileComplete && isProfileComplete()) {
            mProfileComplete = true;
            ParkeyFacade.getInstance().notifyProfileCompleted(null);
        }
    }

    public void doEditProfile() {
        if (fieldMissing(mNameEdit, R.string.name_not_entered) || fieldMissing(mSurnameEdit, R.string.surname_not_entered)) {
            return;
        }
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.profile_edit), getString(R.string.loading), true);

        ParkeyFacade.getInstance().editProfileWithNameSurname(mNameEdit.getText().toString(),
                mSurnameEdit.getText().toString(), mPhoneEdit.getText().toString(),
                mNewsletter.isChecked(), new ResponseCallback<ResponseDatamodel>() {
                    @Override
                    public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                        progress.dismiss();
                        if (success) {
                            // The facade has reloaded the user data by now.
                            showUser();
                            Toast.makeText(UserProfileMainActivity.this, getString(R.string.profile_saved), Toast.LENGTH_SHORT).show();
                            checkProfileCompleted();
                        } else {
                            showFailure(responseObject);
                        }
                    }
                });
    }

    public void doChangePassword() {
        if (fieldMissing(mPasswordEdit, R.string.pwd_not_entered)) {
            return;
        }
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.profile_password_change), getString(R.string.loading), true);

        ParkeyFacade.getInstance().changePassword(mPasswordEdit.getText().toString(), new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                progress.dismiss();
                if (success) {
                    mPasswordEdit.setText("");
                    Toast.makeText(UserProfileMainActivity.this, getString(R.string.profile_password_changed), Toast.LENGTH_SHORT).show();
                } else {
                    showFailure(responseObject);
                }
            }
        });
    }

    /**
     * Asks first; on yes the account is deleted on the server and the app goes back to
     * MainActivity in a fresh task, as the logout in the drawer does.
     */
    public void confirmDeleteUser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(R.string.alert_register));
        builder.setMessage(getString(R.string.profile_delete_confirm));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                doDeleteUser();
            }
        });
        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    public void doDeleteUser() {
        final ProgressDialog progress = ProgressDialog.show(this, getString(R.string.profile_delete), getString(R.string.loading), true);

        ParkeyFacade.getInstance().deleteUser(new ResponseCallback<ResponseDatamodel>() {
            @Override
            public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                progress.dismiss();
                if (success) {
                    Intent intent = new Intent(UserProfileMainActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK ends every logged-in screen, so Back cannot return.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    // deleteUser clears the credentials; logout also drops the cached parkings
                    // and the offline copy of the user.
                    ParkeyFacade.getInstance().logout();
                    finish();
                } else {
                    showFailure(responseObject);
                }
            }
        });
    }

    /**
     * An empty field gets its error mark and a toast, as the other forms of the app do.
     */
    private boolean fieldMissing(EditText field, int message) {
        if (field.getText().length() != 0) {
            return false;
        }
        field.setError(getString(message));
        Toast.makeText(this, getString(message), Toast.LENGTH_LONG).show();
        return true;
    }

    /**
     * A refusal from the server shows its message; a request that failed, the connection alert.
     */
    private void showFailure(ResponseDatamodel response) {
        if (response != null) {
            CommonUtilities.showErrorAlert(this, true, getString(R.string.ok), getString(R.string.alert_register), response.getResponseMessage());
        } else {
            CommonUtilities.showConnectionAlert(this, false);
        }
    }
}
