package parkey.sma.com.parkey.activity;

import android.os.Bundle;
import android.view.View;

import parkey.sma.com.parkey.datamodel.Billing;

// Questa interfaccia e' una meta' fra main activity
// [implementazione] e i vari fragment
// [dichiarazione] per effettuare varie callback alla
// main activity. In questo file sono racchiuse tutte le
// opzioni possibili da eseguire nella fragment.
// IMPOSTAZIONE PAGAMENTI

interface CallBackBillingFragment {
    void mainFragmentCallback();
    void mainFragmentCallbackEdit(Bundle bundle);
    /**
     * Add and edit hand the Billing object to the activity that implements this interface, which
     * must implement every callback.
     */
    void addFragmentCallbackAdd(Billing billing);
    void editFragmentCallbackEdit(Billing billing);
    void editFragmentCallbackDelete(Billing billing);
    void onSetView(View view);
}
