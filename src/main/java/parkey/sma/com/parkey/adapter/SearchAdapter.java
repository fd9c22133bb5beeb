/*
 * Fills search-result rows with each parking's name, address and distance, taken from the Parking
 * inside each ParkingDatamodel in mItems. Clicking a row opens StartActivity with the item's name
 * and a FAVORITE flag, and logs the item and the whole list under the PREFERITI tag. setItems
 * swaps mItems and triggers a redraw. getCount reads mItems, while getItem goes to ArrayAdapter's
 * own list.
 */
package parkey.sma.com.parkey.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.Parking;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class SearchAdapter extends ArrayAdapter<ParkingDatamodel> {

    private static String TAG= SearchAdapter.class.getSimpleName();

    public List<ParkingDatamodel> mItems;

    private Context mContext;


    static class ListItemHolder {
        TextView nameText;
        TextView addressText;
        TextView distanceText;
    }

    public SearchAdapter(Context context, int resource, List<ParkingDatamodel> items){
        // ArrayAdapter gets no list, so mItems alone holds the rows.
        super(context, resource);
        mItems=items;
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

    @Override
    public ParkingDatamodel getItem(int position) {
        // Reads ArrayAdapter's internal list, not mItems.
        return super.getItem(position);
    }

    @Override
    public View getView(final int position, View converView, ViewGroup parent) {



        Parking parking =  mItems.get(position).getParking();
        Activity activity = (Activity) getContext();
        LayoutInflater inflater = activity.getLayoutInflater();

            // A row is inflated fresh on every call and converView is ignored, so no view holder
            // is used.
            View rowView = inflater.inflate(R.layout.item_search_parking_list, parent, false);

            TextView nameText = (TextView)
                    rowView.findViewById(R.id.parkingName_txt_item_search_parking);
            TextView addressText = (TextView)
                    rowView.findViewById(R.id.parkingAddress_txt_item_search_parking);
            TextView distanceText = (TextView)
                    rowView.findViewById(R.id.distance_txt_item_search_parking);


        nameText.setText(CommonUtilities.formatAndCaptilaseString(parking.getName()));
        addressText.setText(CommonUtilities.formatAndCaptilaseString(parking.getAddress()));
        // The distance arrives as a string, and text that is not a number makes parseFloat throw
        // out of getView.
        distanceText.setText(CommonUtilities.formatDist(Float.parseFloat(parking.getDistance())));

        rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(mContext, StartActivity.class);
                i.putExtra("FAVORITE",true);
                // NAME comes from the ParkingDatamodel itself, not from the Parking whose name is
                // displayed.
                i.putExtra("NAME",mItems.get(position).getName());

                Log.d("PREFERITI", mItems.get(position).getName());
                Log.d("PREFERITI", mItems.get(position).toString());
                Log.d("PREFERITI", mItems.toString());

                // These flags bring an existing StartActivity to the front and clear what sits
                // above it, instead of starting another instance.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mContext.startActivity(i);

            }
        });

        return rowView;
    }


    @Override
    public boolean isEnabled(int position) {
        return true;
    }

}
