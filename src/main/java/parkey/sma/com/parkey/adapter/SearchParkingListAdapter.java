/*
 * Lists parkings for a search screen on top of BaseAdapter, showing name, address and distance
 * from each item's Parking, and opens StartActivity with the item's name on click. setParkings
 * copies the given list into a fresh ArrayList, so later changes to the caller's list are not
 * seen. It also does not notify the view, so the caller must refresh the list itself.
 */
package parkey.sma.com.parkey.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.Parking;
import parkey.sma.com.parkey.datamodel.ParkingDatamodel;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class SearchParkingListAdapter extends BaseAdapter{


	private List<ParkingDatamodel> parkings=new ArrayList<ParkingDatamodel>();

	private View rowView;

	private LayoutInflater inflater = null;

	private Context mContext;


	public SearchParkingListAdapter(Context context){
		// The inflater is taken once here and reused by every getView call.
		inflater = LayoutInflater.from(context);
		mContext=context;
	}

	public void setParkings(List<ParkingDatamodel> parckings){
		this.parkings = new ArrayList<>();
		// A null argument makes addAll throw, after parkings has already been reset to an empty
		// list.
		this.parkings.addAll(parckings);
	}

	@Override
	public int getCount() {
		return parkings.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, rather than the ParkingDatamodel.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View converView, ViewGroup parent) {





			// rowView is a field that is overwritten on every call, so it only ever points at the
			// last row built; each click listener depends only on position and the list.
			rowView = inflater.inflate(R.layout.item_search_parking_list, parent, false);


			ParkingDatamodel
					dataModel =  parkings.get(position);

			Parking parking = dataModel.getParking();

			TextView nameText = (TextView)
					rowView.findViewById(R.id.parkingName_txt_item_search_parking);
			TextView addressText = (TextView)
					rowView.findViewById(R.id.parkingAddress_txt_item_search_parking);
			TextView distanceText = (TextView)
					rowView.findViewById(R.id.distance_txt_item_search_parking);


		nameText.setText(CommonUtilities.formatAndCaptilaseString(parking.getName()));
		addressText.setText(CommonUtilities.formatAndCaptilaseString(parking.getAddress()));
		// A distance string that is not a number throws NumberFormatException out of getView.
		distanceText.setText(CommonUtilities.formatDist(Float.parseFloat(parking.getDistance())));

		rowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, StartActivity.class);
				i.putExtra("FAVORITE",true);
				// The list is read at click time, so it uses the item now at that position in the
				// copy made by setParkings.
				i.putExtra("NAME",parkings.get(position).getName());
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
