package jp.gr.java_conf.ensoftware;

import android.Manifest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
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
		m_Controller.pause().stop().destroy();

		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				Arrays.fill(audioData, offsetInShorts, offsetInShorts + sizeInShorts, (short) 1234);
				return sizeInShorts;
			}
		});
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		a = start();
		assertNull(shadowOf(a).getLastRequestedPermission());
		short[] last = new short[4];
		for (int i = 0; i < 500 && last[0] == 0; i++) {
			Thread.sleep(10);
			a.m_View.m_Ring.GetLastData(last.length, last);
		}
		assertArrayEquals(new short[] {1234, 1234, 1234, 1234}, last);
		assertTrue(0 < a.m_View.m_nCount);
	}
}
