/*
 * Common base of the app's screens: each time a screen resumes, it reports the screen its subclass
 * names in getScreen, and it hands subclasses the shared settings instance for their Application.
 */
package se.velrivik.forzanews;

import android.support.v7.app.AppCompatActivity;

import se.velrivik.forzanews.misc.AmazonHelper;
import se.velrivik.forzanews.misc.AppSettings;

/**
 * Base of every screen. Each screen names itself through getScreen, which is reported to analytics
 * every time the screen is shown.
 */
public abstract class BaseActivity extends AppCompatActivity {

	protected abstract AmazonHelper.Screen getScreen();

	public AppSettings getSettings() {
		return AppSettings.getInstance(getApplication());
	}

	@Override protected void onResume() {
		super.onResume();
		AmazonHelper.sendScreenView(this, getScreen());
	}
}
