/*
 * Keeps the most recent audio samples in a fixed-size circular store. AddBuffer writes at
 * m_nLastPoint and wraps to the start. GetLastData copies the newest samples out oldest first, and
 * GetRangeData copies a span given as absolute sample counts. These three are synchronized on the
 * instance, so a read never interleaves with a write. AllocBuffer sets the size and must come
 * first.
 */
package jp.gr.java_conf.ensoftware;

public class RingBuffer {

	static final public int MAX_STD_POINT = 88200;
	private int m_nAllocSize = 0;		// Ring Buffer size
	private short m_pfData[];			// Ring Buffer
    /**
     * Index where the next sample goes, so the newest sample sits just before it.
     */
    private int m_nLastPoint;			// Last Point
	private int m_nRingFlg;				// 0 : There is no Ring buffer data, 1 <= : there is Ring buffer data 

	public void AllocBuffer(int nStdBufferSize)
	{
		m_pfData = new short[nStdBufferSize * 2];
		m_nAllocSize = nStdBufferSize;
		InitBuffer();
	}
	/**
	 * Both ends are inclusive and taken modulo the size. When they fall in different laps, the
	 * copy runs to the end and then from 0. E.g. size 1000, range 950..1049 copies 50 + 50 = 100
	 * samples.
	 */
	public synchronized int GetRangeData(int nStartPointer, int nEndPointer, short[] wData)
	{
		int i;
		int nDataPointer1;
		int nRingCnt1;
		int nDataPointer2;
		int nRingCnt2;
		int nDataCnt = 0;

		// If the buffer is not allocated, return.
		if (m_nAllocSize == 0)
			return 0;

		nDataPointer1 = nStartPointer % m_nAllocSize;
		nRingCnt1 = nStartPointer / m_nAllocSize;
		nDataPointer2 = nEndPointer % m_nAllocSize;
		nRingCnt2 = nEndPointer / m_nAllocSize;
		if (nRingCnt1 == nRingCnt2)
		{
			for (i = nDataPointer1; i <= nDataPointer2; i += 1)
			{
				wData[nDataCnt] = m_pfData[i];
				nDataCnt++;
			}
		}
		else
		{
			for (i = nDataPointer1; i < m_nAllocSize; i++)
			{
				wData[nDataCnt] = m_pfData[i];
				nDataCnt++;
			}
			for (i = 0; i <= nDataPointer2; i++)
			{
				wData[nDataCnt] = m_pfData[i];
				nDataCnt++;
			}
		}
		return nDataCnt;
	}
	/**
	 * Three cases: the request fits before m_nLastPoint; it reaches back into the tail; or it
	 * exceeds the size, so zeros pad the front of wData and the return count leaves them out. E.g.
	 * size 1000, last 300, 500 requested: copies 800..999 then 0..299, but returns 300 if the
	 * buffer has never wrapped.
	 */
	public synchronized int GetLastData(int nNoOfCount, short[] wData)
	{
		int i;
		int nOldData;
		int nDataCnt = 0;

		if (MAX_STD_POINT < nNoOfCount)
			nNoOfCount = MAX_STD_POINT;
		if (nNoOfCount < m_nLastPoint)
		{
			nOldData = m_nLastPoint - nNoOfCount;
			for (i = nOldData; i < m_nLastPoint; i++)
			{
				wData[nDataCnt] = m_pfData[i];
				nDataCnt++;
			}
		}
		else
		{
			if (nNoOfCount < m_nAllocSize)
			{
				nOldData = m_nAllocSize - (nNoOfCount - m_nLastPoint);

				for (i = nOldData; i < m_nAllocSize; i++)
				{
					wData[nDataCnt] = m_pfData[i];
					nDataCnt++;
				}
				for (i = 0; i < m_nLastPoint; i++)
				{
					wData[nDataCnt] = m_pfData[i];
					nDataCnt++;
				}
				if (m_nRingFlg == 0)
					return m_nLastPoint;
			}
			else
			{
				nOldData = nNoOfCount - m_nAllocSize;
				for (i = 0;i < nOldData; i++)
				{
					wData[nDataCnt] = (short)0;
					nDataCnt++;
				}
				for (i = m_nLastPoint; i < m_nAllocSize; i++)
				{
					wData[nDataCnt] = m_pfData[i];
					nDataCnt++;
				}
				for (i = 0; i < m_nLastPoint; i++)
				{
					wData[nDataCnt] = m_pfData[i];
					nDataCnt++;
				}
				nDataCnt -= nOldData;
			}
		}
		return nDataCnt;
	}

	/**
	 * When given more samples than the size, it keeps only the newest, stores them from 0, and
	 * sets m_nLastPoint back to 0. E.g. size 1000, last 900, adding 300 puts 100 at 900..999 and
	 * 200 at 0..199, leaving last at 200.
	 */
	public synchronized void AddBuffer(int nNoOfCount, short[] wData)
	{
		int i;
		int nOldData;
		int nNewData;
		int nDataCnt;

		nDataCnt = 0;
		nNewData = m_nLastPoint + nNoOfCount;

		if (m_nAllocSize < nNoOfCount)
		{
			nOldData = nNoOfCount - m_nAllocSize;
			nDataCnt = 0;
			for (i = 0; i < m_nAllocSize; i++)
			{
				m_pfData[i] = wData[nOldData + nDataCnt];
				nDataCnt += 1;
			}
			m_nLastPoint = 0;
			m_nRingFlg += 1;
			return;
		}

		if (m_nAllocSize < nNewData)
		{
			m_nRingFlg += 1;
			nDataCnt = 0;
			for (i = m_nLastPoint; i < m_nAllocSize; i++)
			{
				m_pfData[i] = wData[nDataCnt];
				nDataCnt++;
			}
			nNewData -= m_nAllocSize; // Ring Buffer End Address
			for (i = 0; i < nNewData; i++)
			{
				m_pfData[i] = wData[nDataCnt];
				nDataCnt++;
			}
			m_nLastPoint = nNewData;
		}
		else
		{
			nDataCnt = 0;
			for (i = m_nLastPoint; i < nNewData; i++)
			{
				m_pfData[i] = wData[nDataCnt];
				nDataCnt += 1;
			}
			m_nLastPoint = nNewData;
		}
	}
    /**
     * Zeroes the ring and resets both the write position and the wrap count.
     */
    public void InitBuffer()
    {
		int i;

		for (i = 0; i < m_nAllocSize; i++)
			m_pfData[i] = (short)0;
		m_nLastPoint = 0;
		m_nRingFlg = 0;
    	}

}
