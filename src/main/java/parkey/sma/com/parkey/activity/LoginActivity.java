/*
 * Hosts the login flow in a single container, starting with LoginFragment. The login fragment's
 * callback swaps in PasswordFragment and pushes the change onto the back stack. Back then pops
 * that fragment first and leaves the activity only when the stack is empty. Both callbacks are
 * public fields, and the password one does nothing.
 */
package parkey.sma.com.parkey.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.fragment.LoginFragment;
import parkey.sma.com.parkey.fragment.PasswordFragment;

public class LoginActivity extends ActionBarActivity {

    public PasswordFragment.CallbackPasswordFragment callbackPasswordFragment;
    public LoginFragment.CallbackLoginFragment callbackLoginFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Every onCreate, including one after recreation, replaces the container's content with a
        // fresh LoginFragment.
        Fragment loginFr = new LoginFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.main_layout_login, loginFr);
        transaction.commit();

        callbackPasswordFragment = new PasswordFragment.CallbackPasswordFragment() {

            @Override
            public void onFragmentInteraction() {

            }
        };

        callbackLoginFragment = new LoginFragment.CallbackLoginFragment() {

            @Override
            public void onFragmentInteraction() {

                Fragment passwordFragment = new PasswordFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.main_layout_login, passwordFragment);
                // Adding to the back stack lets onBackPressed pop back to the login fragment
                // instead of closing the activity.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        };
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu resource is inflated, so returning true shows an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {

        if (getFragmentManager().getBackStackEntryCount() > 0) {

            getFragmentManager().popBackStack();

        } else {

            super.onBackPressed();
        }
    }
}
