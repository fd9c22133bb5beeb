/*
 * Builds the side drawer menu and keeps it in step with the user data and reservation state held
 * by the ParkeyFacade singleton. onCreateView inflates the menu, shows the user's name, marks "my
 * profile" when the profile is incomplete, and wires each row to close the drawer and open its
 * screen. The host must then call setup, which reads the reservation views created by onCreateView
 * and stores the DrawerLayout and the toggle. onResume reuses that toggle, so setup has to run
 * before the fragment resumes. The profile check and the toolbar icon choice are repeated in
 * onCreateView, setup and onResume, and must be changed together.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.FavoriteActivity;
import parkey.sma.com.parkey.activity.InformationActivity;
import parkey.sma.com.parkey.activity.LimitedTrafficZoneActivity;
import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.ReservationActiveActivity;
import parkey.sma.com.parkey.activity.UserProfileMainActivity;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;

public class NavigationDrawerFragment extends Fragment {
    /**
     * Set only by setup and then read by onResume to swap the toolbar icon.
     */
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Null until setup runs, which is why every click handler checks it before closing the drawer.
     */
    private DrawerLayout mDrawerLayout;
    private Button mDrawerButton;
    private Boolean mUserLearnedDrawer, mIsFromSavedState;
    TextView userName;
    TextView myProfile;
    RelativeLayout mReservationFrameLayout;
    TextView mReservationFuture;
    Button logoutBtn;

    public NavigationDrawerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        userName = (TextView) view.findViewById(R.id.userName_txt_drawer);
        myProfile = (TextView) view.findViewById(R.id.my_profile);

        // The display name comes from isEmpty, which counts both null and "" as missing. The
        // completeness check below tests only for null, so a name of "" still counts as filled in.
        if (getUserData() != null) {
            // The username is used only when both name and surname are empty or missing. A name
            // with an empty surname gives "name " with a trailing space.
            if ((TextUtils.isEmpty(getUserData().getUser().getName()) && TextUtils.isEmpty(getUserData().getUser().getSurName()))) {
                userName.setText(getUserData().getUser().getUserName());
            } else {
                userName.setText(getUserData().getUser().getName() + " " + getUserData().getUser().getSurName());
            }
        }
        // Incomplete profile: show the error marker on "my profile"
        if(getUserData() != null){
            // The profile counts as incomplete when the name or surname is null, there is no car
            // or no card, or extra_wallet is below zero. For example, one car with zero cards is
            // incomplete, and an extra_wallet of 0 still passes.
            if(getUserData().getUser().getName()==null || getUserData().getUser().getSurName() == null || getUserData().getCar().size() == 0 || getUserData().getCard().size() == 0  || getUserData().getUser().getExtra_wallet() < 0) {
                // An empty message shows only the error icon on the row, and null removes it.
                myProfile.setError("");
            }else myProfile.setError(null);
        }


        mReservationFuture = (TextView) view.findViewById(R.id.reservation_text_drawer);
        mReservationFrameLayout = (RelativeLayout) view.findViewById(R.id.reservation_txt_drawer);
        // With a reservation, the row turns orange and opens the active reservations screen.
        // Without one, it is greyed, its icon is removed and no click handler is set.
        if (hasReservation()){
            mReservationFuture.setText(getString(R.string.active_bookings));
            mReservationFrameLayout.setBackgroundResource(R.color.orange_parkey);
            mReservationFrameLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if(mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                    Intent intent = new Intent(getActivity(), ReservationActiveActivity.class);

                    startActivity(intent);
                }
            });
        }
        else{
            mReservationFuture.setText(getString(R.string.reservations));
            mReservationFuture.setTextColor(getResources().getColor(R.color.gray_parkey));
            mReservationFuture.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
        }
        RelativeLayout userRelativeLayout = (RelativeLayout) view.findViewById(R.id.user_profile_drawer);
        RelativeLayout nearestRelativeLayout = (RelativeLayout) view.findViewById(R.id.layout_nearest_drawer);
        RelativeLayout favoritFrameLayout = (RelativeLayout) view.findViewById(R.id.favorite_txt_drawer);
        RelativeLayout infoFrameLayout = (RelativeLayout) view.findViewById(R.id.info_txt_drawer);


        userRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                Intent intent = new Intent(getActivity(), UserProfileMainActivity.class);
                startActivity(intent);
            }
        });

        nearestRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }
                Intent intent = new Intent(getActivity(), LimitedTrafficZoneActivity.class);
                startActivity(intent);
            }
        });

        favoritFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                Intent intent = new Intent(getActivity(), FavoriteActivity.class);
                startActivity(intent);
            }
        });

        infoFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mDrawerLayout != null) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                }

                Intent intent = new Intent(getActivity(), InformationActivity.class);
                startActivity(intent);
            }
        });

        logoutBtn = (Button) view.findViewById(R.id.logout_btn_details_settings);
        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Intent activity main
                Intent intent = new Intent(getActivity(), MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the current task's activities, so Back
                // cannot return to a logged-in screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                // logout
                ParkeyFacade.getInstance().logout();
                // chiudo activity corrente
                getActivity().finish();

            }
        });

        return view;
    }

    /**
     * Needs onCreateView to have run first, because it writes to mReservationFuture and
     * mReservationFrameLayout. It refreshes the reservation row, stores the drawer and builds the
     * toggle.
     */
    public void setup(DrawerLayout drawerLayout, final Toolbar toolbar) {

        if (hasReservation()){
            mReservationFuture.setText(getString(R.string.active_bookings));
            mReservationFrameLayout.setBackgroundResource(R.color.orange_parkey);
            mReservationFrameLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    if(mDrawerLayout != null) {
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                    Intent intent = new Intent(getActivity(), ReservationActiveActivity.class);

                    startActivity(intent);
                }
            });
        }
        else{
            mReservationFuture.setText(getString(R.string.reservations));
            mReservationFuture.setTextColor(getResources().getColor(R.color.gray_parkey));
            mReservationFuture.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            // Unlike the state set in onCreateView, the plain entry here also gets a handler that
            // opens the active reservations screen.
            mReservationFrameLayout.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    if (mDrawerLayout != null){
                        mDrawerLayout.closeDrawer(Gravity.START);
                    }
                    Intent intent = new Intent(getActivity(), ReservationActiveActivity.class);
                    startActivity(intent);
                }
            });
        }

        mDrawerLayout = drawerLayout;

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        // With the indicator off, the toolbar shows the drawable set below instead of the animated
        // icon, and taps reach the navigation click listener set below.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // Uses the same completeness rule as the profile marker. A complete profile gets
        // menu_prenotazione with a reservation and menu without one. An incomplete profile gets
        // menu_attenzione whatever the reservation state.
        if (getUserData().getUser().getName() != null && getUserData().getUser().getSurName() != null && getUserData().getCar().size() != 0 && getUserData().getCard().size() != 0 && !(getUserData().getUser().getExtra_wallet() < 0)) {
            if (hasReservation()) {
                mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.menu_prenotazione));
            } else mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.menu));
        } else
            mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.menu_attenzione));

        // Because the indicator is disabled, this listener is what opens and closes the drawer
        // from the toolbar button.
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                    mDrawerLayout.closeDrawer(Gravity.START);
                } else {
                    mDrawerLayout.openDrawer(Gravity.START);
                }
            }
        });

        // Posting defers syncState until the drawer layout handles its message queue, after the
        // pending layout pass, so the toggle matches the drawer's real open state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
        // Registers the toggle so it gets the drawer's open and close events.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    public UserDatamodel getUserData() {
        // Returns whatever the facade holds, including null. The ternary gives the same value in
        // both branches.
        return ParkeyFacade.getInstance().getUserData() != null ? ParkeyFacade.getInstance().getUserData() : null;

    }

    private boolean hasReservation() {
        // Reports false when there is no facade instance.
        return ParkeyFacade.getInstance() != null ? ParkeyFacade.getInstance().hasReservation() : false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reapplies the completeness rule on every resume, so edits made on the profile screen
        // show once the user comes back.
        if(getUserData().getUser().getName()==null || getUserData().getUser().getSurName() == null || getUserData().getCar().size() == 0 || getUserData().getCard().size() == 0  || getUserData().getUser().getExtra_wallet() < 0) {
            myProfile.setError("");
        }else myProfile.setError(null);



        if (getUserData() != null) {
                if ((TextUtils.isEmpty(getUserData().getUser().getName()) && TextUtils.isEmpty(getUserData().getUser().getSurName())))
                    userName.setText(getUserData().getUser().getUserName());
                else userName.setText(getUserData().getUser().getName() + " " + getUserData().getUser().getSurName());


        }

        // Repeats the icon choice from setup through mDrawerToggle, which stays null until setup
        // has been called.
        if (getUserData().getUser().getName() != null && getUserData().getUser().getSurName() != null && getUserData().getCar().size() != 0 && getUserData().getCard().size() != 0 && !(getUserData().getUser().getExtra_wallet() < 0)) {

            if (hasReservation()) {
                mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.menu_prenotazione));
            } else mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.menu));
        } else
            mDrawerToggle.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.menu_attenzione));

    }

    /**
     * Does nothing before setup has stored a DrawerLayout.
     */
    public void close() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }
}
