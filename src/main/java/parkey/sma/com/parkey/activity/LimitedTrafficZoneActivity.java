/*
 * Shows a screen with a back-navigating toolbar and one tappable area that opens AreaCActivity.
 * Because this activity is not finished when that screen starts, pressing back there returns here.
 */
package parkey.sma.com.parkey.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;

import parkey.sma.com.parkey.R;

public class LimitedTrafficZoneActivity extends ActionBarActivity {


    Toolbar mToolbar;
    FrameLayout mAreaCFrameLayout;
    Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_limited_traffic_zone);

        mToolbar = (Toolbar) findViewById(R.id.toolbar_zone);

        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        mAreaCFrameLayout = (FrameLayout) findViewById(R.id.areac_layout_profileMain);
        // Each tap starts a new AreaCActivity. Quick repeated taps can push more than one copy
        // onto the stack.
        mAreaCFrameLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LimitedTrafficZoneActivity.this, AreaCActivity.class);
                startActivity(intent);
            }
        });
    }


    @Override
    public void onBackPressed() {

        super.onBackPressed();

    }

}
