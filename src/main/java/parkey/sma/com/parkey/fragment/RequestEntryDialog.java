/*
 * Shows a waiting dialog while an entry request is pending, and lets the user cancel it through
 * ParkeyFacade. The static flag set by newInstance picks the cancel path. For direct entry it
 * removes the reservation and then calls loginNotify(true); otherwise it calls cancelRequestEnter.
 * On success, disableMapsButtons resets StartActivity and the map's enter button before the dialog
 * closes. On failure, the cancel button is re-enabled and an alert or toast is shown. The
 * reservation id comes from the "reservationId" argument and is kept in a static field.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;
import parkey.sma.com.parkey.datamodel.ResponseDatamodel;
import parkey.sma.com.parkey.datamodel.UserDatamodel;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.utils.CommonUtilities;

public class RequestEntryDialog extends DialogFragment {

	public static String TAG = RequestEntryDialog.class.getSimpleName();
	/**
	 * 5*60*1000 = 300000 ms, that is five minutes.
	 */
	private static int WATING_MANAGER_TIMOUT = 5*60*1000;
	Handler handler = new Handler();

	Button cancelButton;
	Context mContext;
	TextView waitingTextView;
	/**
	 * Static, so every instance shares the last id read in any onCreateView.
	 */
	static String reservationId;
	/**
	 * Static as well: each call to newInstance overwrites it for all instances, including one
	 * already showing.
	 */
	static boolean mIsDirectEntry;

    public static RequestEntryDialog newInstance(boolean isDirectEntry) {
    	RequestEntryDialog frag = new RequestEntryDialog();
        // The flag is kept in a static field rather than in the fragment's arguments.
        mIsDirectEntry=isDirectEntry;
    	return frag;
    }

    public RequestEntryDialog() {
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// Captures the host activity at attach time.
    	mContext = getActivity();
    }
    
    /*
     *  Remove the entry request
     */
    private void removeEnterRequest() {
        if (mIsDirectEntry) {
            // The first step of the direct-entry path; a notify step follows only if this
            // succeeds.
            ParkeyFacade.getInstance().reservationRemove(reservationId, new ResponseCallback<ResponseDatamodel>() {
                @Override
                public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                    // Responses can arrive after the dialog has been detached; returning here
                    // avoids using a null activity.
                    if (getActivity() == null) {
                        return;
                    }
                    if (success) {
                        // The second step of the direct path. The dialog closes only if both calls
                        // succeed.
                        ParkeyFacade.getInstance().loginNotify(true, new ResponseCallback<UserDatamodel>() {
                            @Override
                            public void requestCallback(boolean success, UserDatamodel userDatamodel) {
                                if (getActivity() == null) {
                                    return;
                                }
                                if (success) {
                                    disableMapsButtons();
                                    dismiss();
                                } else {
                                    // Re-enabled because onClick disabled it, so the user can
                                    // retry.
                                    cancelButton.setEnabled(true);
                                    CommonUtilities.showConnectionAlert(getActivity(), false);
                                }
                            }
                        });
                    } else {
                        cancelButton.setEnabled(true);
                        CommonUtilities.showConnectionAlert(getActivity(), false);
                    }
                }
            });
        } else {
            // The non-direct path makes a single call and reports a failure with a toast instead
            // of the connection alert.
            ParkeyFacade.getInstance().cancelRequestEnter(reservationId, new ResponseCallback<ResponseDatamodel>() {

                @Override
                public void requestCallback(boolean success, ResponseDatamodel responseObject) {
                    if (getActivity() == null) {
                        return;
                    }
                    if (success) {
                        disableMapsButtons();
                        dismiss();
                    } else {
                        cancelButton.setEnabled(true);
                        Toast.makeText(getActivity(), getString(R.string.entry_cancel), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    private void disableMapsButtons() {
        // Acts only when the host is a StartActivity. The map is looked up by the mainLayout
        // container and is touched only if it is a MapsFragment.
        if (getActivity() instanceof StartActivity) {
            ((StartActivity) getActivity()).setIsFirst(true);
            Fragment mapsFragment = getFragmentManager().findFragmentById(R.id.mainLayout);
            if (mapsFragment != null && mapsFragment instanceof MapsFragment) {
                ((MapsFragment) mapsFragment).disableEnterButton();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    	Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_waiting_manager, container, false);
        cancelButton = (Button) v.findViewById(R.id.dialogWaitingManagerButton);
        waitingTextView = (TextView) v.findViewById(R.id.waiting_label);

        Bundle bundle = getArguments();
        // Without arguments no click listener is attached, so the cancel button does nothing and
        // reservationId keeps its earlier static value.
        if (bundle != null) {
            reservationId = bundle.getString("reservationId");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled until the response arrives, so repeated taps cannot send duplicate
                    // cancel requests.
                    v.setEnabled(false);
                    removeEnterRequest();
                }
            });
        }

        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()){
            @Override
            public void onBackPressed() {
                // Both branches finish the host activity, so back never just closes the dialog.
                if (mIsDirectEntry) {
                    getActivity().finish();
                } else {
                    getActivity().finish();
                }
            }
        };
        // The title feature is requested here, before any content is set on the dialog, as
        // Window.requestFeature requires.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

}
