/*
 * Contract through which card-related fragments return control to their host activity, passing a
 * Card, a Bundle, a View or the new card's data as a string-to-string map.
 */
package parkey.sma.com.parkey.activity;

import android.os.Bundle;
import android.view.View;

import java.util.HashMap;

import parkey.sma.com.parkey.datamodel.Card;

interface FragmentCardCallback {

    void mainFragmentCallback();

    void mainFragmentCallbackEdit(Bundle bundle);

    void editFragmentCallbackEdit(Card card);

    void editFragmentCallbackDelete(Card card);

    void addFragmentCallback(HashMap<String, String> cardToAddData);

    void onSetView(View view);

}
