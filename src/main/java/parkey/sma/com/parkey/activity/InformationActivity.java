/*
 * Shows an information menu with the user's full name in the toolbar and three entries: info,
 * contacts and guide. Tapping an entry opens its screen, chosen by the row position. The toolbar's
 * navigation icon acts as the back button.
 */
package parkey.sma.com.parkey.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;

public class InformationActivity extends ActionBarActivity {


    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_information);
        mToolbarTitle = (TextView) findViewById(R.id.toolbar_information_title);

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

        // The title is set only when the facade holds user data. Otherwise it keeps whatever the
        // layout defines.
        if (getUserData() != null) {
            mToolbarTitle.setText(getUserData().getUser().getName() + " " + getUserData().getUser().getSurName());
        }
        listView = (ListView) findViewById(R.id.info_listView);

        // The order of this array must match the switch cases below: 0 opens info, 1 contacts, 2
        // the tutorial. Reordering one without the other opens the wrong screen.
        String[] listViewArray = new String[]{getString(R.string.info), getString(R.string.contact), getString(R.string.guide)};

        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.activity_information_listview, listViewArray);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Any position outside 0 to 2 falls through the switch and does nothing.
                switch (position) {
                    case 0:
                        Intent intentInfo = new Intent(getApplicationContext(), InfoActivity.class);
                        startActivity(intentInfo);
                        break;

                    case 1:
                        Intent intentContacts = new Intent(getApplicationContext(), ContactActivity.class);
                        startActivity(intentContacts);
                        break;

                    case 2:
                        Intent intentTutorial = new Intent(getApplicationContext(), TutorialActivity.class);
                        startActivity(intentTutorial);
                        break;

                }

            }
        });
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }


    private UserDatamodel getUserData() {

        // Returns the facade's current user data, or null when it has none. Each call asks the
        // facade again.
        return ParkeyFacade.getInstance().getUserData() != null ? ParkeyFacade.getInstance().getUserData() : null;

    }
}
