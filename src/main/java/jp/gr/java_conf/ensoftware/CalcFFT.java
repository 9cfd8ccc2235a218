/*
 * Turns a block of real samples into a magnitude spectrum. CalcFFTExe checks for a power-of-two
 * length, windows the samples in place with Apodization, may centre them in a zero-padded block
 * with Zerofiling, then passes real and imaginary copies to FFTTrans. It writes the magnitudes of
 * the lower half back into the caller's array. FFTTrans takes its twiddle factors from the arrays
 * that SetSineTable fills.
 */
package jp.gr.java_conf.ensoftware;

/**
 * Keeps the twiddle tables between calls; they are rebuilt only when the transform size or
 * direction changes.
 */
public class CalcFFT {

    /**
     * For inputs up to this length, zero filling never grows a block past it: 2048 points in 4x
     * mode are only doubled, to 4096.
     */
    static final public int MAX_POINT = 4096;
	/**
	 * Window codes for Apodization; BOX, like any code it does not match, leaves the samples
	 * unchanged.
	 */
	static final public int HANNING = 0;
	static final public int HAMMING = 1;
	static final public int BLACKMAN = 2;
	static final public int TRIANGLE = 3;
	static final public int BOX = 4;
	/**
	 * Size of the cached twiddle tables, not a data count; starting at 0 makes the first
	 * SetSineTable call build them.
	 */
	private int m_nNoOfData = 0;
	private double[] m_cosarray;
	private double[] m_sinarray;
	private double m_dsin = 0;

	/**
	 * wdata must be long enough for the zero-filled length. Returns half the transformed length,
	 * or 0 when nNoOfData is not a power of two: 1000 gives index 9, and 2^9 = 512.
	 */
	public int CalcFFTExe(double wdata[],int nNoOfData,int nWindow,int nZeroMode,int nFlg)
	{
		int nNoOfFFT;
		int i;
		double doutre[],  doutim[];

		// check 2 power
		if (nNoOfData != Get2Power(GetPowerIndex(nNoOfData)))
			return 0;

		// apodization
		Apodization(wdata, nNoOfData, nWindow);

		//zero filling
		nNoOfData = Zerofiling(wdata, nNoOfData, nZeroMode);

		nNoOfFFT = GetPowerIndex(nNoOfData);
		doutim = new double[nNoOfData];
		doutre = new double[nNoOfData];

		for (i = 0; i < nNoOfData; i++)
		{
			doutim[i] = 0;
			doutre[i] = wdata[i];
		}
		
		// FFT
		FFTTrans(doutre, doutim, nNoOfFFT, nFlg);

		// magnitude of the first half of the spectrum
		nNoOfData /= 2;
		for (i = 0; i < nNoOfData; i++)
			wdata[i] = Math.sqrt(doutre[i] * doutre[i] + doutim[i] * doutim[i]);
		return nNoOfData;
	}

	/**
	 * The window is symmetric about the centre: step i scales samples nHalf - i and nHalf + i - 1
	 * by w(i), and then both end samples are zeroed. E.g. N = 8 Hanning: angl = π/4, weights
	 * 0.854, 0.5, 0.146 for i = 1..3.
	 */
	public int Apodization(double[] wdata,int nNoOfData,int nWindow)
	{
		int i;
		double angl = 0.1;

		int nHalf = nNoOfData / 2;
		if (nNoOfData != 0)
			angl = 2 * Math.PI / nNoOfData;
		//Hanning
		if (nWindow == HANNING)
		{
			for (i = 1; i < nHalf; i++)
			{
				float ftmp = (float)(0.5+0.5*Math.cos(angl*i));
				wdata[nHalf - i] *= ftmp;
				wdata[nHalf + i - 1] *= ftmp;
			}
			wdata[nNoOfData-1] = 0;
			wdata[0] = 0;
		}
		//Blackman
		else if (nWindow == BLACKMAN)
		{
			for (i = 1; i < nHalf; i++)
			{
				double dtmp = 0.42 + 0.5*Math.cos(angl*i) + 0.08*Math.cos(angl *2* i);
				wdata[nHalf - i] *= dtmp;
				wdata[nHalf + i - 1] *= dtmp;
			}
			wdata[nNoOfData-1] = 0;
			wdata[0] = 0;
		}
		//Hamming
		else if (nWindow == HAMMING)
		{
			for (i = 1; i < nHalf; i++)
			{
				double dtmp = 0.54 + 0.46*Math.cos(angl *i);
				wdata[nHalf - i] *= dtmp;
				wdata[nHalf + i - 1] *= dtmp;
			}
			wdata[nNoOfData-1] = 0;
			wdata[0] = 0;
		}
		//triangle
		else if (nWindow == TRIANGLE)
		{
			if (nNoOfData != 0)
				angl = 2.0 / nNoOfData;
			for (i = 1; i < nNoOfData / 2; i++)
			{
				double dtmp = 1 - angl * i;
				wdata[nHalf - i] *= dtmp;
				wdata[nHalf + i - 1] *= dtmp;
			}
			wdata[nNoOfData-1] = 0;
			wdata[0] = 0;
		}
		return 1;
	}

	/**
	 * Gives floor(log2 n) for positive n: 1024 gives 10, 1000 gives 9, and 0 gives -1.
	 */
	public int GetPowerIndex(int nNoOfData)
	{
		int i;
		int nIndex = -1;

		for (i = nNoOfData; i != 0; i /= 2)
			nIndex++;
		return nIndex;
	}

	/**
	 * In-place radix-2 transform of 2^nNoOfFFT points. Butterfly stages run from block size base/2
	 * down to 1, and a bit-reversal pass then puts the results in natural order. A nonzero nFlg
	 * flips the sign of the sine table and divides the results by base/2.
	 */
	void FFTTrans(double fcosdat[], double fsindat[], int nNoOfFFT, int nFlg )
	{
		int i, j, k;
		int n, base, size, base2;
		int dx;
		int ix;
		double	dcos, dsin;
		double	addr, addi;
		double	n2;

		dsin = 1;				/* 方向を符号に焼き付け */
		if( nFlg != 0 )
			dsin *= -1;
		base = Get2Power( nNoOfFFT );
		base2 = base / 2;
		SetSineTable( base, dsin );	/* 適応三角関数テーブル作成 */
		size = base2;			/* 分割区間の１区画の大きさ */

		while( 1 <= size )
		{
			for( k = 0, dx = 0 ; k < base ; k += size * 2 )
			{
				ix = base / 4;
				dcos = m_cosarray[dx];
				dsin = m_sinarray[dx];
				for( j = k, n = j + size ; j < k + size ; j++, n++ )
				{
					addr = fcosdat[n] * dcos - fsindat[n] * dsin;
					addi = fsindat[n] * dcos + fcosdat[n] * dsin;
					fcosdat[n] = fcosdat[j] - addr;
					fsindat[n] = fsindat[j] - addi;
					fcosdat[j] = fcosdat[j] + addr;
					fsindat[j] = fsindat[j] + addi;
				}
				// Reverse-carry step that moves dx to the next twiddle index in bit-reversed
				// order; for base = 8, the blocks of a stage use 0, 2, 1, 3.
				while( ix <= dx )					/* 三角関数作成 */
				{
					dx -= ix;
					ix = ix / 2;
					if( ix == 0 )
						break;
				}
				dx += ix;
			}
			size = size / 2;
		}												
		
		j = 0;
		for( i = 0 ; i < base-1 ; i++ )				/* ビットの入れ替え */
		{
			// j is the bit reverse of i; swapping only when i <= j moves each pair once.
			if( i <= j )
			{
				addr = fcosdat[i];
				fcosdat[i] = fcosdat[j];
				fcosdat[j] = addr;
				addr = fsindat[i];
				fsindat[i] = fsindat[j];
				fsindat[j] = addr;
			}
			k = base2;
			while( k <= j )
			{
				j = j - k;
				k = k / 2;
			}
			j = j + k;
		}
		if( nFlg != 0 )				/* 逆フーリエ変換の場合正規化 */
		{
			n2 = base2;
			for( i = 0 ; i < base ; i++ )
			{
				fcosdat[i] /= n2;
				fsindat[i] /= n2;
			}
		}
	}

	/**
	 * Centres the samples in a block twice (mode 1) or four times (mode 2) as long, with zeros on
	 * both sides, and returns the new length. Otherwise it returns nNoOfData unchanged.
	 */
	public int Zerofiling(double[] wdata,int nNoOfData,int nZeroMode)
	{
		int i;
		int nAddData;
		int nZeroFlg = 0;

		nAddData = nNoOfData;
		if (nZeroMode == 2)
		{
			// zero fill to 4x length
			if (nNoOfData == MAX_POINT)
			{
				nZeroMode = 0;
				nAddData = nNoOfData;
			}
			else if (nNoOfData == MAX_POINT / 2)
			{
				// only 2x fits, fall back to 2x zero filling
				nZeroMode = 1;
				nAddData = nNoOfData;
			}
			else
			{
				nAddData = nNoOfData * 4;
				int nZeroAddPoint = nNoOfData * 3 / 2;
				// The shift runs from the end so that no sample is overwritten before it moves.
				// E.g. N = 1024: the data lands in 1536..2559, and the rest of 0..4095 is zeroed.
				for (i = nNoOfData - 1; i >= 0; i--)
				{
					wdata[i + nZeroAddPoint] = wdata[i];
				}
				for (i = 0; i < nZeroAddPoint; i++)
				{
					wdata[i] = 0;
					wdata[nAddData - i - 1] = 0;
				}
				nZeroFlg = 1;
			}
		}
		if (nZeroMode == 1)
		{
			// zero fill to 2x length
			if (nNoOfData != MAX_POINT)
			{
				nAddData = nNoOfData * 2;
				int nZeroAddPoint = nNoOfData / 2;
				for (i = nNoOfData - 1; i >= 0; i--)
					wdata[i + nZeroAddPoint] = wdata[i];
				for (i = 0; i < nZeroAddPoint; i++)
				{
					wdata[i] = 0;
					wdata[nAddData - i - 1] = 0;
				}
				nZeroFlg = 1;
			}
		}
		if (nZeroFlg != 0)
			nNoOfData = nAddData;
		return nNoOfData;
	}
	
	public int Get2Power(int nNoOfData)
	{
		int nRtnData = 1;
		
		for (int i = nNoOfData; i != 0; i--)
		{
			nRtnData *= 2;
		}
		return nRtnData;
	}
	/**
	 * Fills only the first m/2 entries, which is as far as the twiddle index in FFTTrans reaches.
	 */
	public void SetSineTable(int m, double dsin)
	{
		int i;
		int n, n2;
		double angl;

		if (m == m_nNoOfData && dsin == m_dsin)
			return;

		m_nNoOfData = m;
		m_dsin = dsin;
		m_sinarray = new double[m];
		m_cosarray = new double[m];
		n = m;
		n2 = n / 2;
		if (n != 0)
			angl = 2 * Math.PI / n;
		else
			angl = 1;

		for (i = 0; i < n2; i++)
		{
			m_cosarray[i] = Math.cos(angl * i);
			m_sinarray[i] = Math.sin(dsin * angl * i);
		}
	}
}
