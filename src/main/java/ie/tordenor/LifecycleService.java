package ie.tordenor;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Started when the app leaves the screen: past the 1 s in which ElementWave.onResume counts a
 * return as the same visit, reports the time spent in the app if it is still off the screen,
 * then stops. Stopped before then (onResume), it sends nothing.
 */
public class LifecycleService extends Service {
	private final Handler handler = new Handler();
	private final Runnable sendTimeInApp = new Runnable() {
		public void run() {
			if (!ElementWavePrefs.getBooleanPreference(LifecycleService.this, "APP_ON_SCREEN")) {
				String messageId = ElementWavePrefs.getPreference(LifecycleService.this, "message_id");
				String timeInApp = ElementWavePrefs.getPreference(LifecycleService.this, "timeInApp");
				ElementWaveCommUdp.sendMessage((byte) 5, ElementWavePacketGenerator.buildTimeInApp(messageId.equals("") ? null : messageId, timeInApp), LifecycleService.this);
			}
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handler.removeCallbacks(sendTimeInApp);
		handler.postDelayed(sendTimeInApp, 1100);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(sendTimeInApp);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
