/*
 * Contract through which car-related fragments hand control back to their host activity, passing
 * the affected Car, a created View or a Bundle.
 */
package parkey.sma.com.parkey.activity;

import android.os.Bundle;
import android.view.View;

import parkey.sma.com.parkey.datamodel.Car;

interface FragmentCallback {

    void mainFragmentCallback();

    void editFragmentCallback(Car car);

    void addFragmentCallback(Car car);

    void deleteCalback(Car car);


    void getView(View view);

    void mainFragmentCallbackEdit(Bundle bundle);
}
