/*
 * On every broadcast it receives, refreshes all picture widgets, but only while external storage
 * is mounted; any exception is ignored.
 */
package com.fenvera.app.doc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvera.util.FileUtil;

public class ExStorageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (FileUtil.isExternalMounted()) {
				PicWidget.updateAppWidgetAll(context);
			}			
		} catch (Exception e) {
		}
	}
}
