/*
 * Robolectric tests of MainActivity: the microphone permission request and the dialogs after a
 * refusal, recording into the view's ring buffer, and releasing the record on leaving. They also
 * cover applying stored settings, the reset, info, mail and settings buttons and menu items, and
 * the back-key confirmation. start() runs setup, and tearDown destroys whatever m_Controller last
 * held and clears the audio source.
 */
package jp.gr.java_conf.ensoftware;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> m_Controller;

	MainActivity start() {
		m_Controller = Robolectric.buildActivity(MainActivity.class).setup();
		return m_Controller.get();
	}

	@After
	public void tearDown() {
		m_Controller.pause().stop().destroy();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void startAsksForTheMicrophoneAndRecordsWhenAllowed() throws Exception {
		MainActivity a = start();
		assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO},
				shadowOf(a).getLastRequestedPermission().requestedPermissions);
		// The first activity was refused the permission by default; it is ended before the source
		// and permission are set, so the second start is the one that records.
		m_Controller.pause().stop().destroy();

		// Every read fills its range with 1234, so recorded data is told apart from the zeros of
		// an empty ring.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1234);
				return sizeInShorts;
			}
		});
		// Once the permission is granted, the activity asks for nothing at start.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a = start();
		assertNull(shadowOf(a).getLastRequestedPermission());
		short[] last = new short[4];
		// Polls for up to 500 times 10 ms; GetLastData pads with zeros, so a nonzero first value
		// means samples have arrived.
		for (int i = 0; i < 500 && last[0] == 0; i++) {
			Thread.sleep(10);
			a.m_View.m_Ring.GetLastData(last.length, last);
		}
		assertArrayEquals(new short[] {1234, 1234, 1234, 1234}, last);
		assertTrue(0 < a.m_View.m_nCount);
	}

	@Test
	public void leavingAndReturningReleasesTheEarlierRecord() throws Exception {
		MainActivity a = start();
		AudioRecord first = a.audioRec;
		// Leaving and coming back must create a new AudioRecord.
		m_Controller.pause().stop().restart().resume();
		assertNotSame(first, a.audioRec);
		// The old record is polled, for up to 5 s, until it reports STATE_UNINITIALIZED, since its
		// release may come after resume returns.
		for (int i = 0; i < 500 && first.getState() != AudioRecord.STATE_UNINITIALIZED; i++)
			Thread.sleep(10);
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
		assertEquals(AudioRecord.STATE_INITIALIZED, a.audioRec.getState());
	}

	@Test
	public void startAppliesTheStoredSettings() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("list_key", "44100").putString("fft_point_key", "1024").commit();
		MainActivity a = start();
		assertEquals(44100, a.m_View.m_nSamplingRate);
		assertEquals(1024, a.m_View.m_nFFTPoint);
		// 1024 FFT points give 512 held bins.
		assertEquals(512, a.m_View.m_hold.length);
	}

	@Test
	public void resetButtonAndMenuClearTheHeldAndAveragedSpectra() {
		MainActivity a = start();
		// Index 5 gets marker values; a reset sets held values to -1000 and averages to 0, first
		// through the button and then through the menu.
		a.m_View.m_hold[5] = 60.0;
		a.m_View.m_ave[5] = 40.0;
		a.findViewById(R.id.reset).performClick();
		assertEquals(-1000.0, a.m_View.m_hold[5], 0.0);
		assertEquals(0.0, a.m_View.m_ave[5], 0.0);

		a.m_View.m_hold[5] = 60.0;
		a.m_View.m_ave[5] = 40.0;
		shadowOf(a).clickMenuItem(R.id.reset);
		assertEquals(-1000.0, a.m_View.m_hold[5], 0.0);
		assertEquals(0.0, a.m_View.m_ave[5], 0.0);
	}

	@Test
	public void buttonsAndMenuStartInfoMailAndSettings() {
		MainActivity a = start();
		ShadowActivity s = shadowOf(a);
		a.findViewById(R.id.info_button).performClick();
		s.clickMenuItem(R.id.info_button);
		// The button and the menu item each start one VIEW intent, so two are read.
		for (int i = 0; i < 2; i++) {
			Intent intent = s.getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://apps.example/info.html", intent.getDataString());
		}

		s.clickMenuItem(R.id.e_mail_button);
		Intent intent = s.getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, intent.getAction());
		assertEquals("mailto", intent.getData().getScheme());

		a.findViewById(R.id.settings).performClick();
		s.clickMenuItem(R.id.action_settings);
		// The settings button and the menu item each start Settings.
		for (int i = 0; i < 2; i++)
			assertEquals(Settings.class.getName(), s.getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backAsksBeforeEnding() {
		MainActivity a = start();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.is_end), shadowOf(dialog).getMessage());
		// The main looper is idled so that work posted by the dialog runs before isFinishing is
		// checked.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(a.isFinishing());

		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
		assertTrue(a.isFinishing());
	}

	/** Refuses the microphone and presses the dialog's button; returns the dialog's message. */
	CharSequence refuse(MainActivity a, boolean bRationale, int nButton) {
		shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, bRationale);
		// Sends a denied result for RECORD_AUDIO, as the system would after the user refuses.
		a.onRequestPermissionsResult(101, new String[] {Manifest.permission.RECORD_AUDIO},
				new int[] {PackageManager.PERMISSION_DENIED});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(nButton).performClick();
		shadowOf(getMainLooper()).idle();
		return shadowOf(dialog).getMessage();
	}

	@Test
	public void refusalWithRationaleOffersRetryOrCancel() {
		MainActivity a = start();
		ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
		// With a rationale, the message is permission_ALL; the positive button asks again, giving
		// a new request, and the negative one finishes the activity.
		assertEquals(a.getString(R.string.permission_ALL), refuse(a, true, DialogInterface.BUTTON_POSITIVE));
		assertNotSame(first, shadowOf(a).getLastRequestedPermission());
		assertFalse(a.isFinishing());

		refuse(a, true, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void refusalWithoutRationaleOnlyExplains() {
		MainActivity a = start();
		ShadowActivity.PermissionsRequest first = shadowOf(a).getLastRequestedPermission();
		// Without a rationale, the message is permission_permissions and the positive button makes
		// no new request.
		assertEquals(a.getString(R.string.permission_permissions), refuse(a, false, DialogInterface.BUTTON_POSITIVE));
		assertSame(first, shadowOf(a).getLastRequestedPermission());
		assertFalse(a.isFinishing());
	}
}
