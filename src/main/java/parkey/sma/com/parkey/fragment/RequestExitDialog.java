/*
 * Shows a dialog that sends an exit request for a reservation as soon as its view is created. The
 * reservation id is read from the "reservationId" argument. A successful response with code "ok"
 * resets StartActivity and the map's enter button and shows a confirmation, while the dialog stays
 * open. A failed request shows an error toast and a connection alert, then dismisses the dialog.
 * Pressing back finishes the host activity.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.ReservationDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class RequestExitDialog extends DialogFragment {

	/**
	 * Built from RequestEntryDialog's class name, so this dialog logs under that tag.
	 */
	public static String TAG = RequestEntryDialog.class.getSimpleName();
	private static int WATING_MANAGER_TIMOUT = 5*60*1000;
	Handler handler = new Handler();
	
	private String reservationId;
	private boolean isEntry;

    public static RequestExitDialog newInstance() {
    	return new RequestExitDialog();
    }

    public RequestExitDialog() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	Bundle savedInstanceState) {
    	View v = inflater.inflate(R.layout.dialog_request_exit, container, false);
    	
    	Bundle bundle = getArguments();
		if(bundle != null){
			reservationId = bundle.getString("reservationId");
		}
    	
    	// The request fires every time the view is created, so recreating the view sends another
    	// exit request.
    	requestExit();
    	
    	return v;
    }
    
    public void requestExit() {
    	// If there are no arguments, the id logged and sent is null.
    	Log.d(TAG, "requestExit" + reservationId);
    	ParkeyFacade.getInstance().requestExit(reservationId, new ResponseCallback<ReservationDatamodel>() {			
			@Override
			public void requestCallback(boolean success, ReservationDatamodel responseObj) {
				// Returning here avoids touching a null activity when the response arrives after
				// detaching.
				if (getActivity() == null) {
					return;
				}
				if (success) {
					// A successful call with any other response code does nothing at all, and the
					// dialog stays up.
					if(responseObj.getResponseCode().equalsIgnoreCase("ok")){
                        disableMapsButtons();
						Toast.makeText(getActivity(), getString(R.string.exit_request), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(getActivity(), getString(R.string.exit_error), Toast.LENGTH_LONG).show();
					CommonUtilities.showConnectionAlert(getActivity(), false);
					// Only the failure path closes the dialog.
					dismiss();
				}
			}
		});
    }

    private void disableMapsButtons() {
        if (getActivity() instanceof StartActivity) {
            ((StartActivity) getActivity()).setIsFirst(true);
            // The map is found by the mainLayout container and is updated only if it is a
            // MapsFragment.
            Fragment mapsFragment = getFragmentManager().findFragmentById(R.id.mainLayout);
            if (mapsFragment != null && mapsFragment instanceof MapsFragment) {
                ((MapsFragment) mapsFragment).disableEnterButton();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                // Back finishes the whole host activity instead of closing only the dialog.
                getActivity().finish();
            }
        };
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
