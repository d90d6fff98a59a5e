package com.obtanix.ponu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obtanix.ponu.service.BackgroundDownloader;

/**
 * Receives the daily alarm that PonuActivity.setRecurringAlarm schedules and starts the download.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, BackgroundDownloader.class));
	}
}
