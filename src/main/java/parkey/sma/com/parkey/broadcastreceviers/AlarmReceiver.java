package parkey.sma.com.parkey.broadcastreceviers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import parkey.sma.com.parkey.Service.AlarmService;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The reservation reminder alarm (request code 0) starts AlarmService, which posts the
        // reminder notification. The incoming intent's extras are not forwarded.
        Intent serviceIntent = new Intent(context, AlarmService.class);
        context.startService(serviceIntent);
    }
}
