package br.com.dorteto.passenger.drivermachine;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import br.com.dorteto.passenger.drivermachine.util.Util;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * This is a subclass of {@link Application} used to provide shared objects for this app, such as
 * the {@link Tracker}.
 */
public class CustomApplication extends Application {

	private static final boolean DRY_RUN = false;
	
	private static final String TRACKING_PREF_KEY = "trackingPreference";

    private Tracker mTracker;
	// as preferências guardam o ouvinte só por referência fraca: o campo o mantém vivo
	private SharedPreferences.OnSharedPreferenceChangeListener trackingListener;
    private static final int GA_DISPATCH_PERIOD = 30;

	/**
	 * Set in onCreate; stays null before the application is created.
	 */
	private static CustomApplication instancia;

	/**
	 * @return a aplicação em execução (null antes de onCreate), para quem precisa de recursos sem ter um Context
	 */
	public static CustomApplication getInstancia() {
		return instancia;
	}



	@Override
	public void onCreate() {

		super.onCreate();
		instancia = this;
		Util.initCrashlytics(this);

		createNotificationChannel();

	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26. Creating a channel whose id already exists
		// updates its name and description but keeps the user's importance setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+
			int importance = NotificationManager.IMPORTANCE_HIGH;
			NotificationChannel channel = new NotificationChannel(Util.NOTIFICATION_CHANNEL_ID, "Notificações gerais", importance);
			channel.setShowBadge(false);
			channel.setDescription("Avisos e alertas da corrida em andamento");

			// Register the channel with the system
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Creates the {@link Tracker} on first use and returns the shared instance.
	 */
	synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            // Queued hits are sent every 30 seconds.
            analytics.setLocalDispatchPeriod(GA_DISPATCH_PERIOD);

            mTracker = analytics.newTracker(getString(R.string.ga_trackingId));

			mTracker.enableExceptionReporting(true);

			// When the preference is true, analytics is turned off; when it is missing, tracking
			// stays on. The listener below keeps this setting in step with later changes.
			analytics.setAppOptOut(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(TRACKING_PREF_KEY, false));
			trackingListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
				@Override
				public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

					if (key.equals(TRACKING_PREF_KEY)) {
						analytics.setAppOptOut(sharedPreferences.getBoolean(key, false));
					}
				}
			};
			PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(trackingListener);
        }
        return mTracker;

    }

}
