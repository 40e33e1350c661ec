package ie.tordenor;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Started when the app leaves the screen: reports the time spent in the app, then stops. */
public class LifecycleService extends Service {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String messageId = ElementWavePrefs.getPreference(this, "message_id");
		String timeInApp = ElementWavePrefs.getPreference(this, "timeInApp");
		ElementWaveCommUdp.sendMessage((byte) 5, ElementWavePacketGenerator.buildTimeInApp(messageId.equals("") ? null : messageId, timeInApp), this);
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
