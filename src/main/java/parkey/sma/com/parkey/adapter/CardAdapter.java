/*
 * Binds a list of Card objects to list rows, showing each card's formatted token number and a
 * check mark for favorite cards. mItems holds the list outside ArrayAdapter's storage. getCount
 * and getView read it, and setItems replaces it and triggers a redraw. getView inflates a fresh
 * row on each call and needs the context to be an Activity.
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
import parkey.sma.com.parkey.datamodel.Card;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class CardAdapter extends ArrayAdapter<Card>
{
	private static String TAG = SearchAdapter.class.getSimpleName();
	public List<Card> mItems;
	
	private Context mContext;


	public CardAdapter(Context context, int resource, List<Card> objects)
	{
		// ArrayAdapter gets no list here, so the data is kept only in mItems.
		super(context, resource);
		mItems = objects;
		mContext = context;
	}

	public void setItems(List<Card> items)
	{
		// Null is logged and ignored, and the old list keeps being shown.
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
		final Card card = mItems.get(position);
		Activity activity = (Activity)getContext();
		LayoutInflater inflater = activity.getLayoutInflater();
		View rowView = inflater.inflate(R.layout.item_card_list, parent, false);
			
		TextView numberText = (TextView)rowView.findViewById(R.id.number_item_card_list);
		ImageView checkImage  = (ImageView)rowView.findViewById(R.id.check_item_card_list);
		
		numberText.setText(CommonUtilities.formatCardNumber(card.getGestToken()));
		if( card.getFavorite() == true ) {
			checkImage.setVisibility(View.VISIBLE);
		} else  {
			// INVISIBLE rather than GONE keeps the number text in the same place on every row.
			checkImage.setVisibility(View.INVISIBLE);
		}
		return rowView;
	}


	@Override
	public boolean isEnabled(int position) {
		return true;
	}
	
}
