/*
 * Picks the screen to show when connectivity changes, but only while the app is in the foreground.
 * An active network, or the stored _ONLINE_RESERVATION_ flag, sends it down the online path, which
 * reads the stored offline reservation. Status 4 sends the exit time to the server, and on success
 * it deletes all local reservations and opens MainActivity. Status 2 or 3 opens
 * OfflineModeMainActivity. With no reservation and the flag false, it opens MainActivity. Offline
 * always opens OfflineModeMainActivity, and each launch clears the existing task.
 */
package parkey.sma.com.parkey.broadcastreceviers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.sql.SQLException;

import parkey.sma.com.parkey.activity.MainActivity;
import parkey.sma.com.parkey.activity.OfflineModeMainActivity;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineDataModel;
import parkey.sma.com.parkey.database.datamodels.ReservationOfflineResponseDataModel;
import parkey.sma.com.parkey.database.datasource.ReservationOfflineDataSource;
import parkey.sma.com.parkey.facades.ParkeyFacade;
import parkey.sma.com.parkey.facades.ResponseCallback;
import parkey.sma.com.parkey.helper.Foreground;
import parkey.sma.com.parkey.helper.SharedPreferencsHelpers;

public class ConnectionChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, Intent intent) {

        // In the background the broadcast is ignored and no screen is started.
        if(Foreground.get(context).isForeground()) {
            final ConnectivityManager connMgr = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();
            // Defaults to false when the flag has never been stored.
            Boolean onlineStatus = SharedPreferencsHelpers.getBooleanFromPrefs(context, "_ONLINE_RESERVATION_", false);

            Log.d("CHECK", "STATUS REZERWACJI: " + onlineStatus);

            // The app counts as online if there is an active network, of any type, or if the
            // stored _ONLINE_RESERVATION_ flag is set, regardless of the actual network.
            if (activeNetwork != null || onlineStatus) {
                Log.d("CHECK", "ONLINE");
                final ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(context);
                try {
                    // The data source is opened only for this single read and is closed before any
                    // network call starts.
                    reservationOfflineDataSource.open();

                    ReservationOfflineDataModel reservationOfflineDataModel = reservationOfflineDataSource.getReservationOffline();

                    reservationOfflineDataSource.close();

                    if (reservationOfflineDataModel != null) {

                        // The two status checks are separate ifs, but 4 can never equal 2 or 3, so
                        // at most one of them applies.
                        if (reservationOfflineDataModel.getReservation_status() == 4) {
                            ResponseCallback responseCallback = new ResponseCallback<ReservationOfflineResponseDataModel>() {
                                @Override
                                public void requestCallback(boolean success, ReservationOfflineResponseDataModel responseObject) {
                                    if (success) {
                                        // A new data source is opened here because the outer one
                                        // was closed before the request was sent.
                                        ReservationOfflineDataSource reservationOfflineDataSource = new ReservationOfflineDataSource(context);
                                        try {
                                            reservationOfflineDataSource.open();
                                            reservationOfflineDataSource.deleteAllReservations();

                                            Intent intent = new Intent(context, MainActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            context.startActivity(intent);
                                        } catch (SQLException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            };
                            // The reservation id is sent as a string, and the exit time is sent
                            // exactly as it was stored offline.
                            ParkeyFacade.getInstance().offlineReservationExit(String.valueOf(reservationOfflineDataModel.getReservation_id()), reservationOfflineDataModel.getExit_time(), responseCallback);

                        }

                        if (reservationOfflineDataModel.getReservation_status() == 2 || reservationOfflineDataModel.getReservation_status() == 3) {

                            Intent reservationIntent = new Intent(context, OfflineModeMainActivity.class);
                            reservationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(reservationIntent);
                        }


                    } else {
                        // With no stored reservation, MainActivity opens only when the flag is
                        // false, that is, when the online path came from an active network. With
                        // the flag true, nothing is launched.
                        if (onlineStatus == false) {
                            Intent reservationIntent = new Intent(context, MainActivity.class);
                            reservationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            context.startActivity(reservationIntent);
                        }
                    }

                } catch (SQLException e) {
                    // A database error is only logged, so no screen change happens for this
                    // broadcast.
                    e.printStackTrace();
                }


            } else {
                Log.d("CHECK", "OFFLINE");


                // With no network and the flag false, the offline screen opens whatever
                // reservation is stored.
                Intent reservationIntent = new Intent(context, OfflineModeMainActivity.class);
                reservationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(reservationIntent);

            }


        } //end of foreground
    }

}
