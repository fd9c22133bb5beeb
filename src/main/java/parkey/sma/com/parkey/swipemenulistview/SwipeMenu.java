package parkey.sma.com.parkey.swipemenulistview;

import android.content.Context;

/**
 * The menu a SwipeMenuCreator fills for a list row. Nothing in the app builds one yet, so it holds
 * only the context its items would be made with.
 */
public class SwipeMenu {

	private Context mContext;

	public SwipeMenu(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

}
