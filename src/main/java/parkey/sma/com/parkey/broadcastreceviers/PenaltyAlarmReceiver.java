/*
 * Starts PenaltyReminderService with an explicit intent each time this receiver gets a broadcast,
 * ignoring the incoming intent's contents, so all the work happens in that service.
 */
package parkey.sma.com.parkey.broadcastreceviers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import parkey.sma.com.parkey.Service.PenaltyReminderService;

public class PenaltyAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent penaltyIntent = new Intent(context, PenaltyReminderService.class);
        context.startService(penaltyIntent);
    }
}
