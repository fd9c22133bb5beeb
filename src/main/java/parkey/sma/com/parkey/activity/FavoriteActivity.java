package parkey.sma.com.parkey.activity;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.adapter.FavoriteAdapter;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;

/**
 * Lists the user's favourite parkings, as held in the facade's user data, with their distance.
 * Tapping one (FavoriteAdapter) goes back to StartActivity with FAVORITE and NAME, which selects
 * it on the map; the CLEAR_TOP flag closes this screen.
 */
public class FavoriteActivity extends ActionBarActivity {

    private Toolbar mToolbar;
    private ListView mFavoriteList;
    private FavoriteAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_favorite);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.blue_status_parkey));
        }

        // The adapter counts the list it is built with, so a missing list becomes an empty one.
        List<ParkingDatamodel> favorites = new ArrayList<>();
        UserDatamodel userData = ParkeyFacade.getInstance().getUserData();
        if (userData != null && userData.getFavorite() != null) {
            favorites.addAll(userData.getFavorite());
        }

        mFavoriteList = (ListView) findViewById(R.id.favorite_listView);
        mFavoriteList.setEmptyView(findViewById(R.id.favorite_empty_txt));
        mAdapter = new FavoriteAdapter(this, R.layout.item_favorite_list, favorites);
        mFavoriteList.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mAdapter.enableGps();
        // rows are bound again, with distances from the fresh tracker
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // location updates stop while the list is not in front
        mAdapter.disableGps();
    }
}
