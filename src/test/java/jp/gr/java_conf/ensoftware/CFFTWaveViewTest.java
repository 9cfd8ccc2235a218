package jp.gr.java_conf.ensoftware;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceDisplay.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CFFTWaveViewTest {
	ActivityController<MainActivity> m_Controller;
	CFFTWaveView m_View;
	Bitmap m_Bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
	Canvas m_Canvas = new Canvas(m_Bitmap);

	@Before
	public void setUp() {
		m_Controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_View = m_Controller.get().m_View;
		m_View.surfaceChanged(null, 0, m_Bitmap.getWidth(), m_Bitmap.getHeight());
	}

	@After
	public void tearDown() {
		m_Controller.pause().stop().destroy();
	}

	@Test
	public void shiftedWaveStartsAtItsFirstShownSample() {
		// Sample 0 is at full scale, the shown range 100..200 is silent: no segment may rise
		// above the middle line.
		double[] wave = new double[m_View.m_nDataSize];
		wave[0] = 32767;
		m_View.m_nWaveStaPos = 100;
		m_View.m_nWaveEndPos = 200;
		m_View.DrawWave(m_Canvas, wave, wave.length);
		int nMid = (m_View.m_sy[0] + m_View.m_ey[0]) / 2;
		for (int x = m_View.m_sx[0]; x < m_View.m_sx[0] + m_View.m_ax[0]; x++)
			for (int y = m_View.m_sy[0] + 1; y < nMid - 2; y++)
				assertNotEquals(x + "," + y, Color.RED, m_Bitmap.getPixel(x, y));
	}
}
