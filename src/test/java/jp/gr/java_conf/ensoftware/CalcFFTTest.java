/*
 * Plain JUnit tests of CalcFFT. They cover the power-of-two length check, a tone landing in its
 * bin under each window, the same result from a reused instance and a fresh one, and where zero
 * filling places the data.
 */
package jp.gr.java_conf.ensoftware;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class CalcFFTTest {
	CalcFFT m_fft = new CalcFFT();

	@Test
	public void lengthThatIsNotAPowerOfTwoGivesZero() {
		// 1000 is not a power of two, so CalcFFTExe returns 0.
		assertEquals(0, m_fft.CalcFFTExe(new double[1000], 1000, CalcFFT.HANNING, 0, 1));
	}

	@Test
	public void toneLandsInItsBinWithEveryWindow() {
		// Runs every window constant from HANNING to BOX.
		for (int nWindow = CalcFFT.HANNING; nWindow <= CalcFFT.BOX; nWindow++) {
			double[] data = new double[4096];
			for (int i = 0; i < data.length; i++)
				data[i] = 10000 * Math.sin(2 * Math.PI * 1000 * i / 11025.0);
			// 4096 points give 2048 bins, read back from the front of data; 1000 Hz × 4096 / 11025
			// ≈ 371.5, so bin 372 should peak.
			assertEquals(2048, m_fft.CalcFFTExe(data, 4096, nWindow, 0, 1));
			int nMax = 0;
			for (int i = 0; i < 2048; i++)
				if (data[nMax] < data[i])
					nMax = i;
			assertEquals("window " + nWindow, 372, nMax);
		}
	}

	@Test
	public void oneInstanceTurnsBothWaysLikeAFreshOne() {
		double[] re = {1, 2, 3, 4, 0, 0, 0, 0}, im = new double[8];
		double[] re2 = re.clone(), im2 = new double[8];
		new CalcFFT().FFTTrans(re, im, 3, 1);
		// A direction-0 call on other data comes first, so any state the instance keeps must not
		// change the next direction-1 result.
		m_fft.FFTTrans(new double[8], new double[8], 3, 0);
		m_fft.FFTTrans(re2, im2, 3, 1);
		assertArrayEquals(re, re2, 1e-9);
		assertArrayEquals(im, im2, 1e-9);
	}

	/** Fills the first nLen values with 1, zero fills, and checks where the ones now stand. */
	void assertZeroFill(int nLen, int nMode, int nNewLen, int nFirst) {
		// In the cases below, mode 1 doubles the length and mode 2 quadruples it, centring the
		// data: 1024 in mode 2 gives 4096 with the ones from (4096 - 1024) / 2 = 1536.
		double[] data = new double[CalcFFT.MAX_POINT];
		java.util.Arrays.fill(data, 0, nLen, 1.0);
		assertEquals(nNewLen, m_fft.Zerofiling(data, nLen, nMode));
		for (int i = 0; i < nNewLen; i++)
			assertEquals("index " + i, (nFirst <= i && i < nFirst + nLen) ? 1.0 : 0.0, data[i], 0.0);
	}

	@Test
	public void zeroFillingCentresTheDataAndFallsBackAtTheTop() {
		assertZeroFill(1024, 2, 4096, 1536);
		assertZeroFill(1024, 1, 2048, 512);
		// When the length would pass MAX_POINT it stays at MAX_POINT: half of it is centred at a
		// quarter, and a full buffer stays at 0.
		assertZeroFill(CalcFFT.MAX_POINT / 2, 2, CalcFFT.MAX_POINT, CalcFFT.MAX_POINT / 4);
		assertZeroFill(CalcFFT.MAX_POINT, 2, CalcFFT.MAX_POINT, 0);
	}
}
