/*
 * Binds a list of Car objects to list rows, showing each car's formatted number and model and a
 * check mark when it is a favorite. The list is held in mItems rather than in ArrayAdapter's own
 * storage. getCount and getView read mItems, and setItems swaps it and asks the list view to
 * redraw. The context must be an Activity, since getView takes its layout inflater from it.
 */
package parkey.sma.com.parkey.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.datamodel.Car;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class CarAdapter extends ArrayAdapter<Car>
{
	private static String TAG = SearchAdapter.class.getSimpleName();
	public List<Car> mItems;
	
	private Context mContext;


	public CarAdapter(Context context, int resource, List<Car> objects)
	{
		// Only context and resource go to ArrayAdapter, so the list lives only in mItems, which
		// getCount and getView read.
		super(context, resource);
		mItems = objects;
		mContext = context;
	}

	public void setItems(List<Car> items)
	{
		// A null list is logged and ignored, so the previous items stay on screen.
		if(items == null)
		{
			Log.e(TAG, "ILLEGAL ARGUMENT: items");
			return;
		}
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int  getCount( )
	{
		return mItems.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		final Car car = mItems.get(position);
		Activity activity = (Activity)getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
		// A new row is inflated on every call and convertView is never reused.
		View rowView = inflater.inflate(R.layout.item_car_list, parent, false);
			
		TextView numberText = (TextView)rowView.findViewById(R.id.number_item_car_list);
		TextView modelText  = (TextView)rowView.findViewById(R.id.model_item_car_list);
		ImageView checkImage  = (ImageView)rowView.findViewById(R.id.check_item_car_list);
		
		
		numberText.setText(CommonUtilities.formatAndCaptilaseString(car.getNumber()));
		modelText.setText(CommonUtilities.formatAndCaptilaseString(car.getModel()));

		if( car.getFavorite() == true ) {
			checkImage.setVisibility(View.VISIBLE);
		} else  {
			// INVISIBLE keeps the icon's space, so rows with and without the mark line up.
			checkImage.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}


	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
}
