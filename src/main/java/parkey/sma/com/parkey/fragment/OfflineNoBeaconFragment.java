package parkey.sma.com.parkey.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import parkey.sma.com.parkey.R;

/**
 * Offline screen shown while no entry beacon is in range. With the "allowed" argument set the
 * user is asked to approach an entry while the host keeps scanning; otherwise it explains that
 * offline parking is not available for this account.
 */
public class OfflineNoBeaconFragment extends Fragment {

    private boolean mAllowed;

    public OfflineNoBeaconFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the user counts as not allowed, like a null flag in the host.
        if (getArguments() != null) {
            mAllowed = getArguments().getBoolean("allowed", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline_no_beacon, container, false);

        TextView message = (TextView) view.findViewById(R.id.offline_no_beacon_txt);
        ProgressBar searching = (ProgressBar) view.findViewById(R.id.offline_no_beacon_progress);

        if (mAllowed) {
            message.setText(R.string.offline_no_beacon_searching);
            searching.setVisibility(View.VISIBLE);
        } else {
            message.setText(R.string.offline_not_allowed);
            searching.setVisibility(View.GONE);
        }
        return view;
    }
}
