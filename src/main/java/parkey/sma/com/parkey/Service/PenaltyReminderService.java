/*
 * Started-only service that, on each start, posts a sound-playing penalty reminder which opens
 * StartActivity when tapped and is dismissed on tap. The notification is built by the same steps
 * as AlarmService's, with different strings, its own channel named after this class and
 * notification id 1, so the two reminders never replace each other.
 */
package parkey.sma.com.parkey.Service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import parkey.sma.com.parkey.R;
import parkey.sma.com.parkey.activity.StartActivity;

public class PenaltyReminderService extends Service {

    public static final String   TAG = PenaltyReminderService.class.getName();
    private NotificationManager mManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; only startService reaches this service.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // The default onStartCommand forwards to this method, so every start reposts the reminder.
        super.onStart(intent, startId);
        mManager = (NotificationManager) getApplicationContext().getSystemService(getApplicationContext().NOTIFICATION_SERVICE);
        final Intent notificationIntent = new Intent(getApplicationContext(), StartActivity.class);

        // The ticker text is alert_register without the exclamation mark AlarmService appends to
        // its title.
        Notification notification = new Notification(R.drawable.ic_launcher, getString(R.string.alert_register), System.currentTimeMillis());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates one PendingIntent across
        // starts.
        final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // AUTO_CANCEL dismisses the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_SOUND;
        // setLatestEventInfo is gone at SDK 35: the Builder adds the same title, text and content
        // intent to this notification (icon, ticker, flags kept), on the channel SDK 26+ requires.
        mManager.createNotificationChannel(new NotificationChannel(TAG, getString(R.string.alert_register), NotificationManager.IMPORTANCE_DEFAULT));
        // Creating the channel on every start is allowed: re-creating an existing id does not
        // reset the importance it already has.
        notification = Notification.Builder.recoverBuilder(getApplicationContext(), notification).setChannelId(TAG).setContentTitle(getString(R.string.alert_register)).setContentText(getString(R.string.alert_10m_left)).setContentIntent(contentIntent).build();
        // Id 1 makes a new reminder replace any earlier penalty reminder still showing.
        mManager.notify(1, notification);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
