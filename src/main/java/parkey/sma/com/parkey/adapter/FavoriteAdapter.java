/*
 * Shows favorite parkings as list rows with name, address and, when a location fix is available,
 * the distance from the device to each parking. Rows are recycled through a ListItemHolder stored
 * in the view's tag, and clicking a row opens StartActivity with the parking's name. A GpsTracker
 * is created with the adapter. disableGps stops it and drops it, and enableGps makes a new one,
 * while getView shows no distance when the tracker or location is missing. setItems replaces
 * mItems, which getCount and getView read.
 */
package parkey.sma.com.parkey.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.utils.CommonUtilities;
import parkey.sma.com.parkey.utils.GpsTracker;

public class FavoriteAdapter extends ArrayAdapter<ParkingDatamodel>{

    private static final String TAG =FavoriteAdapter.class.getSimpleName();

    public List<ParkingDatamodel> mItems;

    private Context mContext;

	private GpsTracker gpsTracker;

    /**
     * Caches a row's three text views so that a recycled row skips the findViewById lookups.
     */
    static class ListItemHolder {
        TextView nameText;
        TextView addressText;
        TextView distanceText;
    }


    /**
     * The list also goes to ArrayAdapter, but getCount reads mItems, so a list given later through
     * setItems is counted too. Building the adapter starts a GpsTracker at once.
     */
    public FavoriteAdapter(Context context, int resource, List<ParkingDatamodel> items){
        super(context, resource, items);
        mItems=items;
	    gpsTracker = new GpsTracker(context);
        mContext=context;
    }

    public void setItems(List<ParkingDatamodel> items){

        if(items==null){
            Log.e(TAG,"ILLEGAL ARGUMENT: items");
            return;
        }
        mItems=items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    /**
     * All rows share one layout, so any recycled view passed to getView carries a ListItemHolder
     * tag.
     */
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public View getView(final int position, View converView, ViewGroup parent) {

        View rowView = converView;

        // Bail out if the position is no longer backed by an item
        try {
            // If position is past the end of mItems, this get throws and the unchanged convertView
            // is returned, which may be null.
            ParkingDatamodel dataModel = mItems.get(position);
        }catch (Exception ex){
            Log.e(TAG, "Exception in menu: ", ex);
            return converView;
        }
        Activity activity = (Activity) getContext();
        LayoutInflater inflater = activity.getLayoutInflater();
        ListItemHolder row;

        if (rowView == null) {
            row = new ListItemHolder();
            rowView = inflater.inflate(R.layout.item_favorite_list, parent, false);

            row.nameText = (TextView)
                    rowView.findViewById(R.id.parkingName_txt_favorite_list_item);
            row.addressText = (TextView)
                    rowView.findViewById(R.id.parkingAddress_txt_favorite_list_item);
            row.distanceText = (TextView)
                    rowView.findViewById(R.id.distance_txt_favorite_list_item);

            rowView.setTag(row);
        } else {
            row = (ListItemHolder) rowView.getTag();
        }


        row.nameText.setText(CommonUtilities.formatAndCaptilaseString(mItems.get(position).getName()));
        row.addressText.setText(CommonUtilities.formatAndCaptilaseString(mItems.get(position).getAddress()));

        // Cleared first so a recycled row never keeps the previous parking's distance when none is
        // computed below.
        row.distanceText.setText("");
	    try {
	    // After disableGps the tracker is null and this line throws, which the catch turns into an
	    // empty distance; a latitude or longitude string that is not a number ends the same way.
	    if (gpsTracker.canGetLocation() && gpsTracker.getLocation() != null) {
		    Location currLocation = gpsTracker.getLocation();
		    Double distance = CommonUtilities.calculateRouteDistance(currLocation.getLatitude(), currLocation.getLongitude(), Double.parseDouble(mItems.get(position).getLatitude()), Double.parseDouble(mItems.get(position).getLongitude()));
		    // intValue truncates, so a distance of 1234.9 is passed on as 1234.
		    row.distanceText.setText(CommonUtilities.formatDist(distance.intValue()));
	    }
	    }
	    catch( Exception ex ) {
		    Log.e(TAG, "error calculating favourite distance", ex);
	    }
        // The listener reads mItems at click time, so after setItems it opens whatever item is now
        // at that position.
        rowView.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(mContext,StartActivity.class);
                i.putExtra("FAVORITE",true);
                i.putExtra("NAME",mItems.get(position).getName());
                // CLEAR_TOP with SINGLE_TOP reuses a running StartActivity, clearing the
                // activities above it, instead of stacking a new instance.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(i);

            }
        });
        return rowView;
    }


    @Override
    public boolean isEnabled(int position) {
        return true;
    }

	public void disableGps(){
		gpsTracker.stopUsingGPS();
		gpsTracker = null;
	}

	public void enableGps(){
		// A new tracker is made only when disableGps has left none, so repeated calls do not start
		// extra trackers.
		if(gpsTracker == null){
			gpsTracker = new GpsTracker(mContext);
		}
	}
}
