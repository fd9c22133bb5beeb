/*
 * Fragment that only inflates the fragment_first_action_request layout, without attaching it to
 * the container; it has no state, listeners or callbacks.
 */
package parkey.sma.com.parkey.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import parkey.sma.com.parkey.R;

public class FirstActionRequest extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_first_action_request, container, false);
    }
}
