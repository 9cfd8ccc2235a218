/*
 * Tests the view that draws the waveform and spectrum, under Robolectric with native graphics and
 * a SurfaceView shadow that records posted frames and their texts. start() builds MainActivity
 * through setup, takes its view and gives it the 400x600 size of the test bitmap. Most tests then
 * call the view's drawing, range, scale, step, peak and label methods directly on that bitmap's
 * Canvas. The touch tests send events through the activity instead. tearDown reads m_Controller,
 * so every test must call start() first.
 */
package jp.gr.java_conf.ensoftware;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceDisplay.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CFFTWaveViewTest {
	ActivityController<MainActivity> m_Controller;
	MainActivity m_Activity;
	CFFTWaveView m_View;
	/**
	 * Drawing calls in these tests land here, so pixels can be read back with getPixel.
	 */
	Bitmap m_Bitmap = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
	Canvas m_Canvas = new Canvas(m_Bitmap);

	void start() {
		m_Controller = Robolectric.buildActivity(MainActivity.class).setup();
		m_Activity = m_Controller.get();
		m_View = m_Activity.m_View;
		// The holder argument is null; the call only hands the view the bitmap's width and height.
		m_View.surfaceChanged(null, 0, m_Bitmap.getWidth(), m_Bitmap.getHeight());
	}

	@After
	public void tearDown() {
		m_Controller.pause().stop().destroy();
		// Clears the microphone source so a WAV set by one test is not read by the next.
		ShadowAudioRecord.clearSource();
	}

	void drawFFT() {
		// Draws with the view's own paint, spectrum and bin count; the touch and panel tests draw
		// first, so the panels they touch have been drawn.
		m_View.DrawFFT(m_Canvas, m_View.m_fftPaint, m_View.m_spec, m_View.m_nNoOfFFT, true);
	}

	@Test
	public void liveToneIsLabelledHeldAndAveraged() throws Exception {
		// Turns averaging on before start so m_ave is filled while the tone plays.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("ave_spec_key", true).commit();
		ShadowAudioRecord.setSource(new WavMicrophone("stubs/tone.wav"));
		start();
		SurfaceView sv = m_Activity.findViewById(R.id.surfaceView1);
		SurfaceDisplay.FrameHolder holder = ((SurfaceDisplay) Shadow.extract(sv)).m_Holder;
		// Fires surfaceCreated and then surfaceChanged on the view's callbacks, as a real surface
		// would; frames posted from then on are what getLastTexts returns.
		holder.create(m_Bitmap.getWidth(), m_Bitmap.getHeight());
		String strPeak = null;
		// Polls for up to 1000 times 10 ms for a label made of digits and a dot followed by "Hz".
		for (int i = 0; i < 1000 && strPeak == null; i++) {
			Thread.sleep(10);
			for (String strText : holder.getLastTexts())
				if (strText.matches("[0-9.]+Hz"))
					strPeak = strText;
		}
		// The thread is taken before destroy so that join can wait for it to end, and the arrays
		// below are read only once drawing has stopped.
		Thread draw = m_View.thread;
		holder.destroy();
		draw.join();

		assertNotNull(strPeak);
		// The tolerance is 11025 / 4096, about 2.7 Hz, the bin spacing of a 4096-point transform
		// at 11025 Hz.
		assertEquals(1000.0, Double.parseDouble(strPeak.replace("Hz", "")), 11025.0 / 4096);
		for (int i = 0; i < m_View.m_nNoOfFFT; i++)
			assertTrue(m_View.m_spec[i] <= m_View.m_hold[i]);
		// FreqToPoint(1000.0) gives the bin index that is read from the averaged spectrum.
		assertTrue(60.0 < m_View.m_ave[(int) m_View.FreqToPoint(1000.0)]);
	}

	/**
	 * xy holds x,y pairs relative to the surface view, one pair per pointer, with ids 0, 1 and so
	 * on; adding the view's on-screen position gives the coordinates that onTouchEvent receives.
	 */
	void touch(int nAction, float... xy) {
		int[] pos = new int[2];
		m_Activity.m_surfaceView.getLocationOnScreen(pos);
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i] + pos[0];
			coords[i].y = xy[2 * i + 1] + pos[1];
		}
		// Both times are 0, the meta, button, device, edge, source and flag values are 0, and the
		// x and y precision are 1.
		m_Activity.onTouchEvent(MotionEvent.obtain(0, 0, nAction, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Drags two fingers at y 450 in the spectrum panel from x1,x2 to ex1,ex2; the shifted 1 marks
	 * pointer index 1 as the second finger to go down and to lift.
	 */
	void pinch(float x1, float x2, float ex1, float ex2) {
		touch(MotionEvent.ACTION_DOWN, x1, 450);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1, 450, x2, 450);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), ex1, 450, ex2, 450);
		touch(MotionEvent.ACTION_UP, ex1, 450);
		drawFFT();
	}

	@Test
	public void touchShiftsZoomsAndResetsTheSpectrum() {
		start();
		drawFFT();
		// Spreading the fingers from 100 px apart to 200 px apart zooms in: the shown bins shrink
		// to about half the total.
		pinch(150, 250, 100, 300);
		int nSta = m_View.m_nFFTStaPos, nWidth = m_View.m_nFFTEndPos - nSta;
		assertTrue(nWidth < m_View.m_nNoOfFFT / 2 + 10);

		// A one-finger drag 100 px to the right moves the range toward lower bins by more than 100
		// and keeps its width within 1.
		touch(MotionEvent.ACTION_DOWN, 200, 450);
		touch(MotionEvent.ACTION_UP, 300, 450);
		assertTrue(m_View.m_nFFTStaPos < nSta - 100);
		assertEquals(nWidth, m_View.m_nFFTEndPos - m_View.m_nFFTStaPos, 1);

		drawFFT();
		// Bringing the fingers from 200 px apart to 100 px apart zooms out: the range grows past
		// 1.5 times the zoomed width.
		pinch(100, 300, 150, 250);
		assertTrue(nWidth * 3 / 2 < m_View.m_nFFTEndPos - m_View.m_nFFTStaPos);

		// A vertical drag of 100 px moves the dB scale, so the top leaves 80.
		touch(MotionEvent.ACTION_DOWN, 200, 400);
		touch(MotionEvent.ACTION_UP, 200, 500);
		assertNotEquals(80.0, m_View.m_dFFTMax, 1.0);
		// A touch that moves only 5 px each way resets both axes: all bins, and -20 to 80 dB.
		touch(MotionEvent.ACTION_DOWN, 200, 450);
		touch(MotionEvent.ACTION_UP, 205, 455);
		assertEquals(0, m_View.m_nFFTStaPos);
		assertEquals(m_View.m_nNoOfFFT - 1, m_View.m_nFFTEndPos);
		assertEquals(80.0, m_View.m_dFFTMax, 0.0);
		assertEquals(-20.0, m_View.m_dFFTMin, 0.0);
	}

	@Test
	public void shiftedWaveStartsAtItsFirstShownSample() {
		start();
		// Sample 0 is at full scale, the shown range 100..200 is silent: no segment may rise
		// above the middle line.
		double[] wave = new double[m_View.m_nDataSize];
		wave[0] = 32767;
		m_View.m_nWaveStaPos = 100;
		m_View.m_nWaveEndPos = 200;
		m_View.DrawWave(m_Canvas, wave, wave.length);
		int nMid = (m_View.m_sy[0] + m_View.m_ey[0]) / 2;
		// Index 0 of m_sx, m_sy, m_ey and m_ax is the wave panel; the scan covers its width, from
		// just below its top to 2 px above its middle.
		for (int x = m_View.m_sx[0]; x < m_View.m_sx[0] + m_View.m_ax[0]; x++)
			for (int y = m_View.m_sy[0] + 1; y < nMid - 2; y++)
				assertNotEquals(x + "," + y, Color.RED, m_Bitmap.getPixel(x, y));
	}

	void assertStep(double top, double bot, boolean bHalf, double step, double first) {
		// Both outputs start at -1, so a case where GetMemoryStep1 writes nothing shows as -1,-1,
		// as in the 1e11 case.
		double[] dStep = {-1}, dStart = {-1};
		m_View.GetMemoryStep1(top, bot, dStep, dStart, bHalf);
		assertEquals(step, dStep[0], 1e-9);
		assertEquals(first, dStart[0], 1e-9);
	}

	@Test
	public void memoryStepIsRoundAndFirstTickIsItsMultiple() {
		start();
		assertStep(80, -20, true, 10, -20);
		// Top may be below bottom: for -0.12..0.37 the step is 0.1 and the first tick is -0.1; for
		// 5.5..1.3 a step of 1 gives a first tick of 2, the first multiple not below 1.3.
		assertStep(-0.12, 0.37, false, 0.1, -0.1);
		assertStep(5.5, 1.3, false, 1, 2);
		assertStep(1.5, 0, false, 0.2, 0);
		assertStep(25, 0, false, 5, 0);
		assertStep(8, 0, false, 2, 0);
		// An empty range of 3..3 still gets a step of 1, with the first tick at 3.
		assertStep(3, 3, false, 1, 3);
		assertStep(1e11, 0, false, -1, -1);
	}

	@Test
	public void rangesAndScalesAreOrderedWidenedAndClamped() {
		start();
		m_View.m_nFFTStaPos = 104;
		m_View.m_nFFTEndPos = 100;
		m_View.CheckFFTPos();
		// A reversed range of 104..100 is swapped and widened about its centre, 102, to 95..109;
		// the next case clamps to 0 and the last bin.
		assertArrayEquals(new int[] {95, 109}, new int[] {m_View.m_nFFTStaPos, m_View.m_nFFTEndPos});
		m_View.m_nFFTStaPos = -30;
		m_View.m_nFFTEndPos = 5000;
		m_View.CheckFFTPos();
		assertArrayEquals(new int[] {0, m_View.m_nNoOfFFT - 1}, new int[] {m_View.m_nFFTStaPos, m_View.m_nFFTEndPos});

		m_View.m_nWaveStaPos = 3;
		m_View.m_nWaveEndPos = 0;
		m_View.CheckWavePos();
		// Wave positions 3..0 become 0..8; an end past the data clamps to m_nDataSize - 1.
		assertArrayEquals(new int[] {0, 8}, new int[] {m_View.m_nWaveStaPos, m_View.m_nWaveEndPos});
		m_View.m_nWaveEndPos = 100000;
		m_View.CheckWavePos();
		assertEquals(m_View.m_nDataSize - 1, m_View.m_nWaveEndPos);

		m_View.m_nWaveMin = 3000;
		m_View.m_nWaveMax = -1000;
		m_View.CheckWaveScale();
		// The wave scale is made symmetric about zero using the larger magnitude: 3000 and -1000
		// give ±3000, -40000 is held at ±32767, and 100..100 widens to ±105.
		assertArrayEquals(new int[] {-3000, 3000}, new int[] {m_View.m_nWaveMin, m_View.m_nWaveMax});
		m_View.m_nWaveMin = -40000;
		m_View.m_nWaveMax = 100;
		m_View.CheckWaveScale();
		assertArrayEquals(new int[] {-32767, 32767}, new int[] {m_View.m_nWaveMin, m_View.m_nWaveMax});
		m_View.m_nWaveMin = m_View.m_nWaveMax = 100;
		m_View.CheckWaveScale();
		assertArrayEquals(new int[] {-105, 105}, new int[] {m_View.m_nWaveMin, m_View.m_nWaveMax});

		m_View.m_dFFTMin = 12;
		m_View.m_dFFTMax = 10;
		m_View.CheckFFTScale();
		// The dB range 12..10 is swapped and widened about 11 to 5..17; -300..500 is clamped to
		// -100..200.
		assertArrayEquals(new double[] {5, 17}, new double[] {m_View.m_dFFTMin, m_View.m_dFFTMax}, 0.0);
		m_View.m_dFFTMin = -300;
		m_View.m_dFFTMax = 500;
		m_View.CheckFFTScale();
		assertArrayEquals(new double[] {-100, 200}, new double[] {m_View.m_dFFTMin, m_View.m_dFFTMax}, 0.0);
	}

	@Test
	public void peakFindNeedsRiseAndFallAboveTheThresholdAndStopsAtItsLimit() {
		start();
		int[] nPeak = new int[3];
		double[] pa = {0, 50, 0, 25, 0, 40, 0};
		// The values 50, 25 and 40 stand at indexes 1, 3 and 5; 25 rises only 25 from 0, less than
		// 30, so two peaks are found.
		assertEquals(2, m_View.PeakFind(pa, 0, 6, 3, nPeak, 30.0));
		assertArrayEquals(new int[] {1, 5}, new int[] {nPeak[0], nPeak[1]});
		// The dip from 50 to 30 is only 20, so 50 does not count and only 60 at index 3 does.
		assertEquals(1, m_View.PeakFind(new double[] {0, 50, 30, 60, 0}, 0, 4, 3, nPeak, 30.0));
		assertEquals(3, nPeak[0]);
		// With a limit of 1 the search stops after the first peak.
		assertEquals(1, m_View.PeakFind(pa, 0, 6, 1, nPeak, 30.0));
		assertEquals(1, nPeak[0]);
	}

	void assertMem(double dVal, double dRounded, String strLabel) {
		String[] strText = new String[1];
		// MakeMemString returns the rounded value and writes the label into strText[0].
		assertEquals(dRounded, m_View.MakeMemString(dVal, strText, 0), 1e-12);
		assertEquals(strLabel, strText[0]);
	}

	@Test
	public void memoryLabelsKeepTheLeadingDigit() {
		start();
		// Rounding keeps only the leading digit and cuts the rest: 2500 gives 2000, labelled 2K,
		// and 0.057 gives 0.05.
		assertMem(2500, 2000, "2K");
		assertMem(150, 100, "100");
		assertMem(0.057, 0.05, "0.05");
		assertMem(3.2e6, 3e6, "3M");
		assertMem(0, 0.01, "0.00000000");
		String[] strText = new String[1];
		// Mode 1 pads the label with a space on each side.
		m_View.MakeMemString(25000, strText, 1);
		assertEquals(" 20K ", strText[0]);
	}

	void touchAt(float x, float y) {
		// Sets both fingers' start and end to one point, so CheckPoint sees a touch that has not
		// moved.
		m_View.m_zsx1 = m_View.m_zsx2 = m_View.m_zex1 = m_View.m_zex2 = x;
		m_View.m_zsy1 = m_View.m_zsy2 = m_View.m_zey1 = m_View.m_zey2 = y;
	}

	@Test
	public void checkPointChoosesThePanelUnderTheFingers() {
		start();
		m_View.DrawWave(m_Canvas, m_View.m_wave, m_View.m_nDataSize);
		drawFFT();
		touchAt(200, 150);
		// y 150 lies in the upper, wave panel (0) and y 450 in the spectrum panel (1); x 5 is left
		// of both panels (-1).
		assertEquals(0, m_View.CheckPoint());
		touchAt(200, 450);
		assertEquals(1, m_View.CheckPoint());
		touchAt(5, 450);
		assertEquals(-1, m_View.CheckPoint());
		// With m_nGraphFlg set to 2, a point in the upper half no longer finds a panel.
		m_View.m_nGraphFlg = 2;
		touchAt(200, 150);
		assertEquals(-1, m_View.CheckPoint());
	}
}
