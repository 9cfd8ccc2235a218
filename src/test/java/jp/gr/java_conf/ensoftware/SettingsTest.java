/*
 * Robolectric test of Settings: three list values are stored, the screen is opened, and each
 * summary must show its label resource followed by the stored value. The sampling-rate key is left
 * unset so its default appears, and then it is changed on the open screen to check that the
 * summary follows.
 */
package jp.gr.java_conf.ensoftware;

import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void summariesShowTheStoredValuesAndFollowChanges() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("window_func_key", "2").putString("frequency_axis_key", "1")
				.putString("coupling_key", "1").commit();
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings s = controller.get();
		// Window value "2" is shown as BLACKMAN after the label.
		assertEquals(s.getString(R.string.window_function2) + " BLACKMAN", summary(s, "window_func_key"));
		assertEquals(s.getString(R.string.frequency_axis2) + " " + s.getString(R.string.linear_scale),
				summary(s, "frequency_axis_key"));
		assertEquals(s.getString(R.string.dc_coupling), summary(s, "coupling_key"));
		// list_key was not stored, so the summary shows 11025Hz.
		assertEquals(s.getString(R.string.sampling_rate2) + " 11025Hz", summary(s, "list_key"));

		((ListPreference) s.getPreferenceScreen().findPreference("list_key")).setValue("44100");
		assertEquals(s.getString(R.string.sampling_rate2) + " 44100Hz", summary(s, "list_key"));
		controller.pause().stop().destroy();
	}

	String summary(Settings s, String strKey) {
		return s.getPreferenceScreen().findPreference(strKey).getSummary().toString();
	}
}
