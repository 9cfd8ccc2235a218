/*
 * Plain JUnit tests of RingBuffer with room for 8 samples, allocated in the instance initializer,
 * so each test gets an empty ring. add stores ints as shorts, and assertLast checks both the
 * returned count and the whole array.
 */
package jp.gr.java_conf.ensoftware;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class RingBufferTest {
	RingBuffer m_Ring = new RingBuffer();

	{
		m_Ring.AllocBuffer(8);
	}

	void add(int... n) {
		short[] w = new short[n.length];
		for (int i = 0; i < n.length; i++)
			w[i] = (short) n[i];
		m_Ring.AddBuffer(w.length, w);
	}

	void assertLast(int nCount, int nReturned, int... n) {
		short[] w = new short[nCount];
		assertEquals(nReturned, m_Ring.GetLastData(nCount, w));
		short[] expected = new short[n.length];
		for (int i = 0; i < n.length; i++)
			expected[i] = (short) n[i];
		assertArrayEquals(expected, w);
	}

	@Test
	public void wrappedDataComesBackOldestFirst() {
		add(1, 2, 3, 4, 5);
		add(6, 7, 8, 9, 10);
		// Ten samples in eight slots: the last six come back oldest first.
		assertLast(6, 6, 5, 6, 7, 8, 9, 10);
		short[] w = new short[4];
		// Positions count from the first sample ever added, so 6..9 inclusive are the values 7 to
		// 10.
		assertEquals(4, m_Ring.GetRangeData(6, 9, w));
		assertArrayEquals(new short[] {7, 8, 9, 10}, w);
	}

	@Test
	public void askingForMoreThanItHoldsPadsWithZeros() {
		add(1, 2, 3);
		// Asking for 5 with 3 stored returns 3, and the zeros go in front.
		assertLast(5, 3, 0, 0, 1, 2, 3);
		add(4, 5, 6, 7, 8, 9, 10);
		// Ten added so far, but only 8 are kept, so a request for 10 returns 8 with 2 leading
		// zeros.
		assertLast(10, 8, 0, 0, 3, 4, 5, 6, 7, 8, 9, 10);
	}

	@Test
	public void chunkLargerThanTheRingKeepsItsEnd() {
		// A chunk of 10 keeps its last 8 values, and the next sample follows them.
		add(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		assertLast(8, 8, 3, 4, 5, 6, 7, 8, 9, 10);
		add(11);
		assertLast(3, 3, 9, 10, 11);
	}
}
