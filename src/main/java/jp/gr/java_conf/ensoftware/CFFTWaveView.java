/*
 * Draws a live audio waveform and its spectrum on a SurfaceView, using a background thread that
 * surfaceCreated starts and surfaceDestroyed stops. Whenever m_nCount changes, the thread reads
 * the latest samples from m_Ring and can remove the DC offset. It draws the waveform, runs the FFT
 * through m_fft, converts the result to dB, updates the peak-hold and running-average spectra, and
 * draws them with optional peak labels. While drawing, each plot stores its rectangle in
 * m_sx..m_ey and its linear value-to-pixel map in m_ax..m_by. The touch methods read these back to
 * turn pinch and drag gestures in the m_z* fields into new visible ranges, which the Check*
 * methods then clamp. InitObj must have allocated the buffers before any frame is drawn.
 */
package jp.gr.java_conf.ensoftware;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

// FFTと波形を描くためのクラス
class CFFTWaveView extends SurfaceView implements Runnable, SurfaceHolder.Callback
{
	/**
	 * Holds the bin indexes of peaks found by PeakFind; its 100 slots match m_nMaxPeak, which caps
	 * how many indexes PeakFind stores.
	 */
	int [] m_nPeakPos = new int[100];			// ピークを求めるとき使う
	/**
	 * Parallel to m_nPeakPos: slot i holds the spectrum value at m_nPeakPos[i], so both sorts swap
	 * the two arrays together.
	 */
	double [] m_dPeakValue = new double[100];	// ピークを求めるとき使う

	/**
	 * Declared volatile so the run loop sees surfaceDestroyed setting it to null and leaves its
	 * loop.
	 */
	volatile Thread	thread;					// 描画 Thread
	Paint m_wavePaint = new Paint();		// 波形描画用
	Paint m_fftPaint = new Paint();		// FFTグラフ描画用
	Paint m_winPaint = new Paint();		// 背景塗りつぶし用
	Paint m_frPaint = new Paint();			// 枠描画用
	Paint m_memPaint = new Paint();		// 修正メモリグラフ描画用
	Paint m_bkPaint = new Paint();			// 背景描画用
	Paint m_pkPaint = new Paint();			// ピーク表示用
	Paint m_pkPaint2 = new Paint();		// ピーク表示用
	Paint m_avePaint = new Paint();		// 平均FFTグラフ描画用

	int [] m_GlobalPos = new int[2];
	/**
	 * The constructor replaces both text sizes with the longer display side divided by 70 and by
	 * 45; a 1920-pixel side gives 27 and 42, the same as these defaults.
	 */
	int m_nCharSize = 27;
	int m_nCharSize2 = 42;
	/**
	 * Converts bin indexes to Hz and sample indexes to seconds; FreqToPoint falls back to 44100
	 * when this is zero.
	 */
	int m_nSamplingRate = 44100;
	int m_nWindowFunc = 0;
	int m_nFrequencyAxis = 0;		// 0:対数 1:線形
	/**
	 * InitObj sizes m_spec from this value, and run caps the FFT length at it.
	 */
	int m_nFFTPoint = 2048;			// FFTポイント数
	int m_nGraphFlg = 0;			// 0:波形とFFT 1:波形のみ 2:FFTのみ
	/**
	 * When both spectrum flags are set, the hold curve is drawn first together with the frame, the
	 * average is overlaid on it, and the current spectrum goes on top.
	 */
	boolean m_nHoldSpecFlg = true;
	boolean m_nAveSpecFlg = true;
	int m_nCouplingFlg = 0;			// 0のときオフセットを取り除く
	/**
	 * Number of peak labels to show; 0 makes DrawPeakInfo return at once.
	 */
	int m_nNoOfPeakPick = 1;
	/**
	 * Each source uses its own PeakFind threshold: 30 dB for the current spectrum, 20 for hold and
	 * 10 for average.
	 */
	int m_nPeakPickFlg = 1;			// 0:現在 1:ホールド 2:平均
	Handler m_handler = new Handler();
	RingBuffer m_Ring;

	int m_nOneData;					// 1回分のデータ数
	/**
	 * Counts frames drawn after the warm-up and serves as the averaging count, capped at 30;
	 * InitSpec resets it.
	 */
	int m_nDrawCount;
	/**
	 * Inclusive range of visible sample indexes, kept within 0..m_nDataSize-1 by CheckWavePos.
	 */
	int m_nWaveStaPos, m_nWaveEndPos;
	/**
	 * Visible amplitude range; CheckWaveScale keeps it symmetric around zero.
	 */
	int m_nWaveMin, m_nWaveMax;
	/**
	 * Inclusive range of visible FFT bins; under the log axis the start is forced to at least 1.
	 */
	int m_nFFTStaPos, m_nFFTEndPos;
	/**
	 * Visible dB range, kept within -100..200 by CheckFFTScale.
	 */
	double m_dFFTMax, m_dFFTMin;
	double m_fStaFreq, m_fEndFreq;

	SurfaceHolder surfaceHolder;			// サーフェスホルダー
	/**
	 * The m_nCount value at the last drawn frame; run redraws only when m_nCount differs from it.
	 */
	int m_nOldCount;
	int m_nCount;			// サウンドコールバックルーチンが呼ばれた回数を格納する
	CalcFFT m_fft;			//FFT用インスタンス
	int m_nDataSize;		// 波形データ数(m_nFFTPoint以上になるよう倍にするのでonedataと等しくないことがある)
	/**
	 * run overwrites this with the return value of CalcFFTExe, and that sets how many bins are
	 * converted, held, averaged and drawn.
	 */
	int m_nNoOfFFT;			// m_nFFTPoint/2
	short [] m_buf2;		// m_nOneDataのサイズを持っている
	short [] m_buf4;		// m_nDataSizeのサイズを持っている
	double [] m_wave;		// 波形のデータを格納dataSizeだけとる
	double [] m_spec;		// FFT結果(m_nFFTPointのサイズ)
	/**
	 * InitSpec starts every entry at -1000 so that the first dB value always replaces it.
	 */
	double [] m_hold;		// ホールドメモリ(ノーマルインデックス)
	double [] m_ave;		// 平均FFT

	/**
	 * The holder comes from sv, not from this view, so the surface callbacks and the drawing both
	 * go to sv's surface. The cast in getDisplaySize requires context to be an Activity.
	 */
	public CFFTWaveView(Context context, SurfaceView sv) {
		super(context);
		setWillNotDraw(false);
		surfaceHolder = sv.getHolder();
		surfaceHolder.addCallback(this);
		m_nOldCount = 0;
		m_nCount   = 0;

		m_fft  = new CalcFFT();
		m_Ring = new RingBuffer();
		m_Ring.AllocBuffer(16384);

		// Each two-slot array uses index 0 for the waveform plot and index 1 for the FFT plot.
		m_ax=new double[2];
		m_bx=new double[2];
		m_ay=new double[2];
		m_by=new double[2];
		m_sx=new int[2];
		m_ex=new int[2];
		m_sy=new int[2];
		m_ey=new int[2];

		// Text size scales with the longer display side, so portrait and landscape use the same
		// size.
		Point	disp = getDisplaySize((Activity) context);
		int	dmax;
		if (disp.x<disp.y) dmax = disp.y;
		else			   dmax = disp.x;

		m_nCharSize  = dmax/70;
		m_nCharSize2 = dmax/45;

		//Paint
		m_winPaint.setStyle(Paint.Style.FILL);
		m_winPaint.setColor(Color.rgb(64, 128, 128));
		m_memPaint.setColor(Color.GRAY);
		m_frPaint.setColor(Color.WHITE);
		m_frPaint.setTextSize(m_nCharSize-1);
		m_wavePaint.setColor(Color.RED);
		m_fftPaint.setColor(Color.GREEN);
		m_bkPaint.setStyle(Paint.Style.FILL);
		m_bkPaint.setColor(Color.BLACK);
		m_pkPaint.setColor(Color.YELLOW);
		m_pkPaint2.setColor(Color.YELLOW);
		m_pkPaint2.setTextSize(m_nCharSize2-1);
		m_pkPaint.setStrokeWidth(4);
		m_avePaint.setColor(Color.MAGENTA);
	}

	// システムの画面サイズを返す
	public static Point getDisplaySize(Activity activity) {
		// Reads the size of the activity's default display through its WindowManager.
		Display		disp = activity.getWindowManager().getDefaultDisplay();
		Point dispSize = new Point();
		disp.getSize(dispSize);
		return dispSize;
	}

	// FFTのインスタンスなど設定する
	public void InitObj(int nLen)
	{
		// m_nOneData is half of nLen, and m_nDataSize doubles from it until it reaches
		// m_nFFTPoint. For example, nLen 2048 gives 1024, which doubles to 2048, while nLen 8192
		// gives 4096 and stays unchanged.
		m_nDataSize = m_nOneData = nLen/2;
		// m_nFFTPoint以上になるまで倍にする
		while (m_nDataSize < m_nFFTPoint)
			m_nDataSize *= 2;

		m_buf2 = new short[m_nOneData];
		m_buf4 = new short[m_nDataSize];
		m_wave = new double[m_nDataSize];
		m_spec = new double[m_nFFTPoint];
		m_nNoOfFFT = m_nFFTPoint/2;
		m_hold = new double[m_nNoOfFFT];
		m_ave = new double[m_nNoOfFFT];

		int i;
		for (i=0; i<m_nOneData; i++)
			m_buf2[i] = 0;
		for (i=0; i<m_nDataSize; i++)
		{
			m_buf4[i] = 0;
			m_wave[i] = 0;
		}

		m_nWaveStaPos = 0;			// 波形描画開始位置
		m_nWaveEndPos = m_nDataSize-1;			// 波形描画終了位置
		m_nFFTStaPos = 0;				// FFT描画開始位置
		m_nFFTEndPos = m_nFFTPoint/2-1;				// FFT描画終了位置(nFFTPoint/2-1より大きいと1/2サンプリング周波数より上を描画する）

		m_fStaFreq = 0.0;
		m_fEndFreq = m_nSamplingRate/2.0;

		// 波形グラフ修正値
		m_nWaveMin = -32768;						// 波形最小値
		m_nWaveMax = 32767;							// 波形最大値

		// FFTグラフの修正値
		m_dFFTMax = 80.0;						// 最大値
		m_dFFTMin = -20.0;							// 最小値

		// Hold and average were just allocated; InitSpec fills them and clears the counters.
		InitSpec();
	}

	// スペクトルデータの初期化(リスタート時など）
	public void InitSpec()
	{
		// Clearing m_nCount also makes run treat the next frames as warm-up, so hold and average
		// restart from fresh data.
		for (int i=0; i<m_nNoOfFFT; i++)
		{
			m_hold[i] = -1000.0;
			m_ave[i] = 0.0;
		}
		m_nDrawCount = 0;
		m_nCount = 0;
	}

	/**
	 * Polls every 10 ms and draws only when m_nCount has changed since the last frame. Each frame
	 * locks the canvas once, draws every plot and posts it. Any exception thrown during a frame is
	 * caught, and the loop goes on until thread becomes null.
	 */
	public void run() {
		int		i;
		boolean bSleep = false;
		int nSleepCount = 0;
		while(thread != null) {
			try{
				if(m_nCount == m_nOldCount){
					Thread.sleep(10);
					nSleepCount ++;
					if(100<nSleepCount && bSleep==false){
						bSleep = true;
						continue;
					}
					continue;
				}
				nSleepCount = 0;

				m_nOldCount = m_nCount;
				Canvas canvas = surfaceHolder.lockCanvas();	// キャンバスを取得
				// m_buf4 receives m_nDataSize samples, which can be more than one callback's
				// worth, since m_nDataSize was doubled to reach m_nFFTPoint.
				m_Ring.GetLastData(m_nDataSize, m_buf4);
				for (i=0; i<m_nDataSize; i++)
					m_wave[i] = m_buf4[i];

				// Subtracting the mean before both the drawing and the FFT centres the trace and
				// keeps a DC offset out of bin 0.
				if(m_nCouplingFlg==0){
					OffsetCorrect(m_nDataSize, m_wave);
				}
				if (m_nGraphFlg == 0 || m_nGraphFlg == 1)
				{
					DrawWave(canvas, m_wave, m_nDataSize);
				}	
				if (m_nGraphFlg == 0 || m_nGraphFlg == 2)
				{
					// The length comes from m_nDataSize through m_fft and is capped at
					// m_nFFTPoint, so the copy into m_spec stays within its size.
					i = m_fft.GetPowerIndex(m_nDataSize);
					i = m_fft.Get2Power(i);
					if (m_nFFTPoint < i) i = m_nFFTPoint;
					for (int j=0; j<i; j++)
						m_spec[j] = m_wave[j];
					m_nNoOfFFT = m_fft.CalcFFTExe(m_spec, i, m_nWindowFunc, 0, 1);

					boolean b;
					// Hold and average are updated only after more than 10 callbacks since
					// InitSpec; before that, only the current spectrum is drawn, with the frame.
					if (10<m_nCount)
					{
						m_nDrawCount++;
						int n = m_nDrawCount;	// 平均をとる回数(30回まで)
						if (30<=n) n=30;
						for (i=0; i<m_nNoOfFFT; i++)
						{
							// A zero magnitude maps to -100 dB because log10(0) is negative
							// infinity; otherwise the value is 20*log10, so a magnitude of 1000
							// gives 60 dB.
							if (m_spec[i] == 0) m_spec[i] = -100;
							else                m_spec[i] = 20*Math.log10(m_spec[i]);
							if (m_hold[i] < m_spec[i]) m_hold[i] = m_spec[i];
							// Running mean: while n is below 30 it is the exact mean of the frames
							// so far; from then on each new frame weighs 1/30. For example, old 40
							// and new 70 give (40*29+70)/30 = 41.
							m_ave[i] = (m_ave[i]*(n-1)+m_spec[i])/n;
						}
						// b tells DrawFFT to paint the background, frame and axes and to rebuild
						// the mapping; only the first spectrum drawn gets it, so the later ones
						// overlay.
						b = true;
						if (m_nHoldSpecFlg)
						{
							DrawFFT(canvas, m_wavePaint, m_hold, m_nNoOfFFT, true);
							if (m_nPeakPickFlg == 1) DrawPeakInfo(canvas, m_hold, 20.0);
							b = false;
						}
						if (m_nAveSpecFlg)
						{
							DrawFFT(canvas, m_avePaint, m_ave, m_nNoOfFFT, b); 
							if (m_nPeakPickFlg == 2) DrawPeakInfo(canvas, m_ave, 10.0);
							b = false;
						}
					}else{
						b = true;
					}
					DrawFFT(canvas, m_fftPaint, m_spec, m_nNoOfFFT, b);
					if (m_nPeakPickFlg == 0) DrawPeakInfo(canvas, m_spec, 30.0);
				}
				surfaceHolder.unlockCanvasAndPost(canvas);
				Thread.sleep(10);
			}catch(Exception ex){
			}
		}
	}

	int [] m_sx;
	int [] m_ex;
	int [] m_sy;
	int [] m_ey;
	float m_zsx1,m_zsx2,m_zsy1,m_zsy2;	// タッチ開始点
	float m_zex1,m_zex2,m_zey1,m_zey2;	// タッチ終了点

	/**
	 * Must not exceed the 100 slots of m_nPeakPos and m_dPeakValue.
	 */
	int m_nMaxPeak = 100;	// ピークはm_nMaxPeak個までみつける

	/**
	 * Finds peaks in the visible bin range using a threshold of flstdn dB and keeps the
	 * m_nNoOfPeakPick highest. It then reorders them by bin so that label row 0 is the lowest
	 * frequency. It needs the FFT mapping from the DrawFFT call just before it.
	 */
	public void DrawPeakInfo(Canvas canvas, double pa[], double flstdn)
	{
		int nPeak = 0;
		if (m_nNoOfPeakPick == 0) return;		// ピークを表示しない
		nPeak = PeakFind(pa, m_nFFTStaPos, m_nFFTEndPos, m_nMaxPeak, m_nPeakPos, flstdn);
		if (nPeak == 0) return;

		int i;
		for (i=0; i<nPeak; i++)
		{
			m_dPeakValue[i] = pa[m_nPeakPos[i]];
		}
		SortPeakValue(nPeak);

		// 大きい順に表示と検索をしたいが、多い場合は周波数順に表示したい
		if (m_nNoOfPeakPick < nPeak) nPeak = m_nNoOfPeakPick;
		SortPeakPos(nPeak);

		for (i=0; i<nPeak; i++)
		{
			DrawPeakInfoSub(canvas, m_nPeakPos[i], i, pa);
		}
	}

	/**
	 * Exchange sort by value, descending, repeating full passes until one makes no swap; positions
	 * move with their values. For example, 3,9,5 becomes 9,5,3.
	 */
	public void SortPeakValue(int nPeak)
	{
		int		i, j;
		boolean	b=true;
		while(b)
		{
			b = false;
			for (i=0; i<nPeak-1; i++)
				for (j=i+1; j<nPeak; j++)
				{
					if (m_dPeakValue[i] < m_dPeakValue[j])
					{
						double t = m_dPeakValue[j];
						m_dPeakValue[j] = m_dPeakValue[i];
						m_dPeakValue[i] = t;
						int k = m_nPeakPos[j];
						m_nPeakPos[j] = m_nPeakPos[i];
						m_nPeakPos[i] = k;
						b = true;
					}
			}
		}
	}

	/**
	 * The same exchange sort, ascending by bin index, applied only to the entries kept after
	 * trimming.
	 */
	public void SortPeakPos(int nPeak)
	{
		int		i, j;
		boolean	b=true;
		while(b)
		{
			b = false;
			for (i=0; i<nPeak-1; i++)
				for (j=i+1; j<nPeak; j++)
				{
					if (m_nPeakPos[j] < m_nPeakPos[i])
					{
						double t = m_dPeakValue[j];
						m_dPeakValue[j] = m_dPeakValue[i];
						m_dPeakValue[i] = t;
						int k = m_nPeakPos[j];
						m_nPeakPos[j] = m_nPeakPos[i];
						m_nPeakPos[i] = k;
						b = true;
					}
			}
		}
	}

	/**
	 * x comes from the bin (its log score under the log axis) and y from its value, both through
	 * the FFT mapping and clamped to the plot. A 10-pixel tick marks the peak, and a line runs
	 * from the peak down to a label on row nRow.
	 */
	public void DrawPeakInfoSub(Canvas canvas, int nIndex, int nRow, double [] spec)
	{
		// Example: bin 100 with 1024 bins at 44100 Hz gives 100*44100/2048, about 2153.3 Hz, shown
		// as "2153.3Hz".
		double	fFreq  = PointToFreq(nIndex);
		double  fValue = spec[nIndex];

        int x;
		int y;
		double fPos = nIndex;
		if (m_nFrequencyAxis == 0) fPos = PointToScore(nIndex);

    	x = (int)(fPos * m_ax[1] + m_bx[1]);
		if (x< m_sx[1]) x = m_sx[1];
		if (m_ex[1]< x) x = m_ex[1];
		y = (int)(fValue * m_ay[1] + m_by[1]);
		if (y< m_sy[1]) y = m_sy[1];
		if (m_ey[1]< y) y = m_ey[1];
		
		canvas.drawLine(x, y-5, x, y+5, m_pkPaint);

		String	strList = "";
		strList = String.format("%.1fHz", fFreq);

        int n = strList.length();

		// The label width is estimated as half a character size per character; if the text would
		// pass the right edge, it is right-aligned so it ends at x.
		if (m_ex[1] < x + (n*m_nCharSize2)/2)
			m_pkPaint2.setTextAlign(Paint.Align.RIGHT);
		else
			m_pkPaint2.setTextAlign(Paint.Align.LEFT);
		// Rows stack down from the top, one m_nCharSize2 apart, so row 2 sits at sy +
		// 3*m_nCharSize2; rows that fall outside the plot clamp to its edge.
		int p = m_sy[1] + (nRow+1)*m_nCharSize2;
		if (m_sy[1]<=p && p<=m_ey[1]) {}	// pはそのまま
		else
		{
			if (p<m_sy[1]) p = m_sy[1];
			if (m_ey[1]<p) p = m_ey[1];
		}
		canvas.drawLine(x, y, x, p, m_pkPaint2);
		canvas.drawText(strList, x, p, m_pkPaint2);
	}

	/**
	 * Subtracts the mean of the first nLen values in place; for example, 1,3,5 has mean 3 and
	 * becomes -2,0,2. An nLen of 0 leaves the data unchanged.
	 */
	public void OffsetCorrect(int nLen, double []p)
	{
		int i;
		double d = 0;
		if(nLen == 0) return;
		for (i=0; i<nLen; i++)
			d += p[i];
		if (nLen != 0) d /= nLen;
		for (i=0; i<nLen; i++)
			p[i] -= d;
	}

	// FFTグラフ　ポイントを周波数に変換して返す
	public double PointToFreq(double nPoint)  // nPoint Zero Base
	{
		// Bins are spaced rate/(2*m_nNoOfFFT) apart; when m_nNoOfFFT is 0, it returns 0 instead of
		// dividing by zero.
		int	i;
		if (0!=m_nNoOfFFT)	i = m_nNoOfFFT*2;
		else				return 0.0;
		return nPoint*m_nSamplingRate/i;
	}

	/**
	 * Returns log10 of the bin's frequency, which is the x value under the log axis; bin 0 is
	 * treated as bin 1 since 0 Hz has no logarithm.
	 */
	public double PointToScore(double nPoint)	// 対数表示時の変換
	{
	   if (nPoint == 0) nPoint = 1.0;
	   double dFreq = PointToFreq(nPoint);
	   return Math.log10(dFreq);
	}

	/**
	 * Inverse of PointToScore: turns 10^score Hz back into a fractional bin when a gesture on the
	 * log axis yields scores.
	 */
	public double ScoreToPoint(double fVal)
	{
	   double dPoint = Math.pow(10.0, fVal);
	   return FreqToPoint(dPoint);
	}

	/**
	 * Example: 1000 Hz with 1024 bins at 44100 Hz gives 1000*2048/44100, about 46.4.
	 */
	double FreqToPoint(double dFreq)
	{
		int nRate = m_nSamplingRate;
		if(nRate==0) nRate = 44100;
		double dPoint = dFreq*m_nNoOfFFT*2/nRate;
		return dPoint;
	}

	/**
	 * The stored size drives the plot layout from the next frame on.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	m_nWidth = width;
    	m_nHeight = height;
	}

	/**
	 * Every surface creation starts a new draw thread running run.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Setting thread to null makes run leave its loop at the next check; the thread is not joined
	 * here.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		thread = null;
	}

	// 波形グラフを描画
	public void DrawWave(Canvas canvas, double [] wadt, int nDataSize)
	{
		// Lays out plot 0 over the full height when only the waveform is shown, or the top half
		// when both plots are shown. It paints the background and frame, builds the mapping, then
		// draws the grid, the trace and the level text.
		int nBottom;
		m_sy[0] = m_nCharSize;
		m_sx[0] = m_nCharSize*4;
		m_ex[0] = m_nWidth - m_nCharSize*2;
		if (m_nGraphFlg == 0)
			nBottom = m_nHeight/2;
		else
			nBottom = m_nHeight;
		m_ey[0] = nBottom - m_nCharSize*2;

		canvas.drawRect(0, 0, m_nWidth, nBottom, m_winPaint); // 背景
		canvas.drawRect(m_sx[0], m_sy[0], m_ex[0], m_ey[0], m_bkPaint); // 背景

		canvas.drawLine(m_sx[0], m_sy[0], m_ex[0], m_sy[0], m_frPaint); // ↑
		canvas.drawLine(m_ex[0], m_ey[0], m_sx[0], m_ey[0], m_frPaint); // ↓
		canvas.drawLine(m_ex[0], m_sy[0], m_ex[0], m_ey[0], m_frPaint); // →
		canvas.drawLine(m_sx[0], m_ey[0], m_sx[0], m_sy[0], m_frPaint); // ←

		// With fewer than 2 samples, only the empty frame is drawn.
		if (nDataSize < 2) return;

		double dMax = m_nWaveMax;
		if(dMax == m_nWaveMin) dMax += 1.0;
		if(m_nWaveEndPos == m_nWaveStaPos) return;

    	// x = ax*index + bx puts the first visible sample at sx and the last at ex; ay is negative
    	// because screen y grows downward, so m_nWaveMin lands on ey and dMax on sy. A 1000-pixel
    	// plot over samples 0..2047 gives ax of about 0.4885.
    	m_ax[0] = (double)(m_ex[0] - m_sx[0])/(double)(m_nWaveEndPos - m_nWaveStaPos);
		m_bx[0] = (double)m_sx[0] - m_ax[0] * m_nWaveStaPos;
		m_ay[0] = (double)(m_sy[0] - m_ey[0])/(dMax - m_nWaveMin);
		m_by[0] = (double)m_ey[0] - m_ay[0] * m_nWaveMin;

		int nGraph = 0;
		DrawXMemory(nGraph, canvas, m_memPaint, m_frPaint);
		DrawYMemory(nGraph, canvas, m_memPaint, m_frPaint, dMax, m_nWaveMin);
		DrawGraphSub(canvas, m_wavePaint, 0, m_nWaveStaPos, m_nWaveEndPos, wadt);
		DrawWaveValue2(canvas, wadt, nDataSize);
	}

	/**
	 * The level is the mean absolute sample value over all nDataSize samples, in dB relative to 1;
	 * a mean of 1000 gives "60.0dB". An all-zero buffer takes log10 of 0, which is negative
	 * infinity.
	 */
	public void DrawWaveValue2(Canvas canvas, double [] pNo, int nDataSize)	// 音量を表示する
	{
		int i;
		double r;

		if (nDataSize == 0) return;
		double d = 0;
		for (i=0; i<nDataSize; i++)
			d += Math.abs(pNo[i]);
		r = d/nDataSize;
		r = 20.0*Math.log10(r);
		m_StrDB = String.format("%.1fdB", r);

		m_pkPaint2.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(m_StrDB, m_sx[0]+m_nCharSize2/4, m_sy[0]+m_nCharSize2, m_pkPaint2);
	}

	/**
	 * The last level text, kept between frames.
	 */
	String m_StrDB;

  	/**
  	 * Picks a round tick step and a first tick for the range botV..topV, swapping them if
  	 * reversed. It scales the range into 1..10 with an exponent j limited to ±10, then chooses
  	 * 0.2, 0.5, 1 or 2 times 10^j, halved when bHalf is set. For example, 80 and -20 give a range
  	 * of 100, which becomes 10 with j=1, so the step is 2, halved to 1, times 10, giving 10; the
  	 * first tick is -20.
  	 */
  	void GetMemoryStep1(double topV, double botV, double step[], double start[], boolean bHalf)
  	{
  		int		j;
  		// Values beyond ±1e10 return without writing step or start.
  		if (topV<-1e10 || 1e10<topV || botV<-1e10 || 1e10<botV)
  			return;

   		if(topV < botV)
  		{
   			double d = topV;
  			topV = botV;
  			botV = d;
  		}
  		double dRange = topV - botV;
  		if(dRange == 0)
  		{
  			step[0] = 1.0;
  			start[0] = botV;
  			return;
  		}

  		j = 0;
  		while(dRange < 1.0)
  		{
			dRange *= 10;
  			--j;
			
  			if(-10 <= j) continue;
  			dRange = 10;
   			break;
  		}
  		while(10 < dRange)
  		{
  			dRange /= 10;
  			++j;
  			if(j <= 10) continue;
  			dRange = 10;
  			break;
  		}

  		double d = 1.0;	// 目盛
  		if(dRange < 1.9) d = 0.2;
  		else if(dRange < 3.9) d = 0.5;
  		else if(!(dRange < 6.9)) d = 2.0;

		if(bHalf) d /= 2.0; // メモリ幅を半分にする
   		d *= Math.pow(10.0, j);

		step[0] = d;
		start[0] = botV;

		// 最初のメモリ位置(dの倍数)を求める
		double dFirst = 0.0;
  		// For a negative bottom, it steps down from 0 by d until it passes botV, then takes the
  		// multiple just above: botV -25 with d 10 visits 0, -10, -20, -30 and picks -20. For a
  		// bottom of zero or more, it steps up from 0 to the first multiple at or above botV.
  		if(botV < 0)
  		{
			for (double dPos = 0.0; botV - d <= dPos; dPos -= d)
			{
				if (dPos < botV)
				{
					dFirst = dPos + d;
					break;
				}
			}
		}else{
			for (double dPos = 0.0; dPos < topV; dPos += d)
			{
				if (botV <= dPos)
				{
					dFirst = dPos;
					break;
				}
			}
		}
		start[0] = dFirst;
		step[0] = d;
	}

	/**
	 * For the waveform, values are converted to percent of full scale (32767 is 100) before the
	 * ticks are chosen, and each tick is multiplied back by dUnit before it is mapped to pixels.
	 * For the FFT, dB values are used directly. The tick step is halved, and labels are
	 * right-aligned left of the plot.
	 */
	private void DrawYMemory(int axisinfo, Canvas canvas,
      						 Paint dpen, Paint fpen, double npv, double npi)
  	{
  		String  strText;
  		double  dStep[]  = new double[1];
  		double  dStart[] = new double[1];
   		int     fPos;
  		int     y, ys;

  		double dUnit;
		if (axisinfo == 0) dUnit = 32767.0/100.0;
		else               dUnit = 1.0;

		npv /= dUnit;
		npi /= dUnit;
  		double  d = npv;

  		// パラメータのステップ数を取得
		GetMemoryStep1(npv, npi, dStep, dStart, true);  // 半分にする

  		// スケール情報を右づめにする
  		fpen.setTextAlign(Paint.Align.RIGHT);
  		// Any tick lower than ys draws its label at ys, which keeps labels near the bottom edge
  		// from dropping below the frame.
  		ys = m_ey[axisinfo]-m_nCharSize/2;

		for (; dStart[0] <= d; dStart[0] += dStep[0])
		{
  			strText = String.format("%.0f", dStart[0]);
  			y = (int)(dStart[0]*m_ay[axisinfo]*dUnit+m_by[axisinfo]);
  			canvas.drawLine(m_sx[axisinfo], y, m_ex[axisinfo], y, dpen);
   			fPos = (ys < y) ? ys : y;
  			canvas.drawText(strText, m_sx[axisinfo]-m_nCharSize/4, fPos+m_nCharSize/2, fpen);
  		}
		
		// 単位
		String strUnit = (axisinfo == 0) ? "%" : "dB";
		int x = m_sx[axisinfo]-(int)(2.5*m_nCharSize);
		canvas.drawText(strUnit, x, (m_sy[axisinfo]+m_ey[axisinfo])/2, fpen);
  	}

	/**
	 * Draws linear x ticks: seconds (index/rate) for the waveform and Hz for the linear FFT. Each
	 * tick is converted back to a sample index or bin before m_ax and m_bx apply. For example,
	 * samples 0..2047 at 44100 Hz span about 0..0.0464 s, giving ticks every 0.01 s from 0.00 to
	 * 0.04.
	 */
	private void DrawXMemory(int axisinfo, Canvas canvas,
			Paint dpen, Paint fpen)
  	{
  		String  strText;
 		double  dStep[]  = new double[1];
  		double  dStart[] = new double[1];
  		double  npv, npi;

		if (axisinfo == 0)  // 時間軸メモリのとき
		{
			if(m_nSamplingRate!=0)
			{
				npv = m_nWaveEndPos/(double)m_nSamplingRate;
				npi = m_nWaveStaPos/(double)m_nSamplingRate;
			}else{
				npv = 1.0;
				npi = 0.0;
			}
		}else if(axisinfo == 1){
			npv = PointToFreq(m_nFFTEndPos);
			npi = PointToFreq(m_nFFTStaPos);
		}else{
			npv = 1.0;
			npi = 0.0;
		}
 		
		double d = npv;
		GetMemoryStep1(npv, npi, dStep, dStart, false);
		fpen.setTextAlign(Paint.Align.CENTER);
    	
		double fVal;
		int    x;
		while (dStart[0] <= d)
		{
			if (axisinfo == 0)	// 時間軸のとき
   				fVal = m_nSamplingRate*dStart[0];
			else				// 周波数軸のとき
   				fVal = FreqToPoint(dStart[0]);
  			strText = String.format("%.2f", dStart[0]);
   			x = (int)(fVal*m_ax[axisinfo]+m_bx[axisinfo]);
   			canvas.drawLine(x, m_sy[axisinfo], x, m_ey[axisinfo], dpen);
  			canvas.drawText(strText, x, m_ey[axisinfo]+m_nCharSize, fpen);
   			dStart[0] += dStep[0];
  		}
  		
		x = (m_sx[axisinfo]+m_ex[axisinfo])/2;
		canvas.drawText((axisinfo == 0) ? "sec" : "Hz", x, m_ey[axisinfo]+m_nCharSize*2, fpen);
  	}

	// FFTグラフを描画(bFrameがtrueのときは枠とメモリも描く)
	public void DrawFFT(Canvas canvas, Paint pen, double [] spec, int nNoOfFFT, boolean bFrame)
	{
		// Only when bFrame is set are the layout, background, frame and mapping rebuilt; overlay
		// calls reuse the mapping from the previous framed call. With both plots shown, the FFT
		// takes the lower half.
		if (bFrame)
		{
			int nTop;
			m_sx[1] = m_nCharSize*4;
			m_ex[1] = m_nWidth - m_nCharSize*2;
			if (m_nGraphFlg == 0)
				nTop = m_nHeight/2;
			else
				nTop = 0;
			m_sy[1] = nTop + m_nCharSize;
			m_ey[1] = m_nHeight - m_nCharSize*2;

			canvas.drawRect(0, nTop, m_nWidth, m_nHeight, m_winPaint); // 背景
			canvas.drawRect(m_sx[1], m_sy[1], m_ex[1], m_ey[1], m_bkPaint); // 背景

			canvas.drawLine(m_sx[1], m_sy[1], m_ex[1], m_sy[1], m_frPaint); // ↑
			canvas.drawLine(m_ex[1], m_ey[1], m_sx[1], m_ey[1], m_frPaint); // ↓
			canvas.drawLine(m_ex[1], m_sy[1], m_ex[1], m_ey[1], m_frPaint); // →
			canvas.drawLine(m_sx[1], m_ey[1], m_sx[1], m_sy[1], m_frPaint); // ←

			// A collapsed bin range is reset to the full span before the mapping is built, since
			// equal ends would divide by zero.
			if (m_nFFTEndPos == m_nFFTStaPos)
			{
				m_nFFTStaPos = 0;
				m_nFFTEndPos = m_nNoOfFFT-1;
				m_fStaFreq = 0.0;
				m_fEndFreq = m_nSamplingRate/2.0;
			}
		}
		if (nNoOfFFT < 2) return;

		double dMin = m_dFFTMin;
		double dMax = m_dFFTMax;
		if (dMax == dMin) dMax += 1.0;
		if (m_nFrequencyAxis == 0)
			DrawFFTLog(canvas, pen, spec, nNoOfFFT, m_sx[1], m_sy[1], m_ex[1], m_ey[1], dMax, dMin, bFrame);
		else
			DrawFFTLinear(canvas, pen, spec, nNoOfFFT, m_sx[1], m_sy[1], m_ex[1], m_ey[1], dMax, dMin, bFrame);
	}

	// 周波数軸を線形で描画
	public void DrawFFTLinear(Canvas canvas, Paint pen, double [] spec, int nNoOfFFT,
			int sx, int sy, int ex, int ey, double dMax, double dMin, boolean bFrame)
	{
		// Puts back to 0 a start of 1 left by log mode, then maps linearly with x = ax*bin + bx.
		if (bFrame)
		{
			if (m_nFFTStaPos == 1) m_nFFTStaPos = 0;
			m_ax[1] = (double)(ex - sx)/(double)(m_nFFTEndPos - m_nFFTStaPos);
			m_bx[1] = (double)sx - m_ax[1] * m_nFFTStaPos;
			m_ay[1] = (double)(sy - ey)/(dMax - dMin);
			m_by[1] = (double)ey - m_ay[1] * dMin;
			DrawXMemory(1, canvas, m_memPaint, m_frPaint);
			DrawYMemory(1, canvas, m_memPaint, m_frPaint, dMax, dMin);
		}
		DrawGraphSub(canvas, pen, 1, m_nFFTStaPos, m_nFFTEndPos, spec);
	}

	// 周波数軸を対数で描画
	public void DrawFFTLog(Canvas canvas, Paint pen, double [] spec, int nNoOfFFT,
			int sx, int sy, int ex, int ey, double dMax, double dMin, boolean bFrame)
	{
		// Under the log axis, x is log10 Hz, and the mapping sends the start bin's score to sx and
		// the end bin's score to ex. The start is forced to bin 1 even on overlay calls.
		if (m_nFFTStaPos == 0) m_nFFTStaPos = 1;	// log(0)を避ける
		double dSta = PointToScore(m_nFFTStaPos);
		double dEnd = PointToScore(m_nFFTEndPos);
		if (bFrame)
		{
			m_ax[1] = (double)(ex - sx)/(dEnd - dSta);
			m_bx[1] = (double)sx - dSta * m_ax[1];
			m_ay[1] = (double)(sy - ey)/(dMax - dMin);
			m_by[1] = (double)ey - m_ay[1] * dMin;
			DrawXMemoryLog(canvas, m_memPaint, m_frPaint);
			DrawYMemory(1, canvas, m_memPaint, m_frPaint, dMax, dMin);
		}
		DrawGraphSub(canvas, pen, 1, m_nFFTStaPos, m_nFFTEndPos, spec);
	}

	/**
	 * Draws major lines at each power of ten between the start and end frequencies, labelled by
	 * MakeMemString. It then draws minor lines at 2..9 times each decade, labelled only when they
	 * sit more than three character widths right of the last minor label. Here d and npi hold
	 * log10 of the start and end frequencies, with 0 Hz treated as 0.001.
	 */
	void DrawXMemoryLog(Canvas canvas,	Paint dpen, Paint fpen)
	{
 		double d;
 		int i, j;
		d = PointToFreq(m_nFFTStaPos);
		double npi = PointToFreq(m_nFFTEndPos);
 		if(d == 0) d = 0.001;
 		if(npi == 0) npi = 0.001;
 		d = Math.log10(d);
		npi = Math.log10(npi);

		double dStart[] = new double[16];

		dStart[0] = 0.0000001;
		dStart[1] = 0.000001;
		dStart[2] = 0.00001;
		dStart[3] = 0.0001;

		dStart[4] = 0.001;
		dStart[5] = 0.01;
		dStart[6] = 0.1;
		dStart[7] = 1.0;
		dStart[8] = 10.0;
		dStart[9] = 100.0;

		dStart[10] = 1000.0;
		dStart[11] = 10000.0;
		dStart[12] = 100000.0;
		dStart[13] = 1000000.0;

		String [] dumm = new String[1];

		fpen.setTextAlign(Paint.Align.CENTER);

		double dLog;
  		// The 14 filled slots run from 1e-7 to 1e6; any slot outside the visible log range is
  		// skipped.
  		for (i=0; i<14; i++)
  		{
  			dLog = Math.log10(MakeMemString(dStart[i], dumm , 0));

			if(dLog < d) continue;
			if(npi < dLog) continue;

			int x = (int)(dLog*m_ax[1]+m_bx[1]+0.5);
			int y = m_sy[1];
			int z = m_ey[1];

			canvas.drawLine(x,y,x,z,dpen);
			canvas.drawText(dumm[0], x, m_ey[1]+m_nCharSize, fpen);
  		}
 		// 各桁の2～9倍の位置に補助線を引く
 		dLog = Math.log10(0.001);
  		int nPreX = m_sx[1];
  		double dDecade = 0.01;
  		double dStep = 0;
  		// Example: for 21.5..22050 Hz, minor lines fall at 30..90, 200..900, 2000..9000 and 20000,
  		// and the loop ends when 30000 passes the end.
  		while (dStep < 100000.0)
  		{
  			for (j=2; j<10; j++)
  			{
 				dStep = dDecade*j;
  				dLog = Math.log10(dStep);
  
  				if(dLog <= d) continue;
  				if(npi <= dLog) break;
										
  				int x = (int)(dLog*m_ax[1]+m_bx[1]+0.5);
				int y = m_sy[1];
				int z = m_ey[1];

				canvas.drawLine(x,y,x,z,dpen);
  				if (m_nCharSize*3 < x - nPreX)
  				{
  					MakeMemString(dStep, dumm, 0);
					canvas.drawText(dumm[0], x, m_ey[1]+m_nCharSize, fpen);
					nPreX = x;
  				}
   			}
   			if(npi <= dLog) break;
   			dDecade *= 10.0;
		}

 		dumm[0] = "Hz";
		canvas.drawText(dumm[0], (m_sx[1]+m_ex[1])/2, m_ey[1]+m_nCharSize*2, fpen);
	}

 	/**
 	 * Truncates dVal to its leading digit within its decade and formats it, using K for thousands
 	 * and M for millions. For example, 2500 becomes 2000 as "2K", 0.037 becomes 0.03 as "0.03",
 	 * and 150000 becomes 100000 as "100K". It returns the truncated number and puts the text in
 	 * strText[0]; results of zero or less become 0.01, and a nonzero nFmt pads the text with
 	 * spaces.
 	 */
 	double MakeMemString(double dVal, String [] strText, int nFmt)
	{
   		int    i;
		double d = dVal;

		// 周波数軸のとき
		if (d<0.0000001)
		{
			i = (int)(d*100000000);
			d =(double)i/100000000.0;
			strText[0] = String.format("%.8f", d);
		}else if(d<0.000001) {
			i = (int)(d*10000000);
			d =(double)i/10000000.0;
			strText[0] = String.format("%.7f", d);
		}else if(d<0.00001) {
			i = (int)(d*1000000);
			d =(double)i/1000000.0;
			strText[0] = String.format("%.6f", d);
		}else if(d<0.0001) {
			i = (int)(d*100000);
			d =(double)i/100000.0;
			strText[0] = String.format("%.5f", d);
		}else if(d<0.001) {
			i = (int)(d*10000);
			d =(double)i/10000.0;
			strText[0] = String.format("%.4f", d);
		}else if(d<0.01) {
			i = (int)(d*1000);
			d =(double)i/1000.0;
			strText[0] = String.format("%.3f", d);
		}else if(d<0.1) {
			i = (int)(d*100);
			d =(double)i/100.0;
			strText[0] = String.format("%.2f", d);
		}else if(d<1)	{
			i = (int)(d*10);
			d =(double)i/10.0;
			strText[0] = String.format("%.1f", d);
		}else if(d<10)	{
			i = (int)d;
			d =(double)i/1.0;
			strText[0] = String.format("%1.0f", d);
		}else if(d<100)	{
			i = (int)(d/10.0);
			i *= 10;
			d = (double)i;
			strText[0] = String.format("%2.0f", d);
		}else if(d<1000)	{
			i = (int)(d/100.0);
			i *= 100;
			d = (double)i;
			strText[0] = String.format("%3.0f", d);
		}else if(d<10000)	{
			i = (int)(d/1000.0);
			i *= 1000;
			d = (double)i;
			strText[0] = String.format("%1.0fK", d/1000.0);
		}else if(d<100000)	{
			i = (int)(d/10000.0);
			i *= 10000;
			d = (double)i;
			strText[0] = String.format("%2.0fK", d/1000.0);
		}else if(d<1e6)	{	
			i = (int)(d/100000.0);
			i *= 100000;
			d = (double)i;
			strText[0] = String.format("%3.0fK", d/1000.0);
		}else	{
			i = (int)(d/1000000.0);
			i *= 1000000;
			d = (double)i;
			strText[0] = String.format("%1.0fM", d/1000000.0);
		}

 		if (d<=0.0) d = 0.01;
 		if (nFmt!=0) strText[0] = " " + strText[0] + " ";
		return d;
	}

	/**
	 * Surface size in pixels, set by surfaceChanged and zero before its first call.
	 */
	int m_nWidth;
	int m_nHeight;

	// ピンチ操作で拡大・縮小する
	public void TouchAction()
	{
		int nSelectObj = CheckPoint();
		if (nSelectObj == -1) return;

		float fDx = Math.abs(m_zsx1 - m_zex1) + Math.abs(m_zsx2 - m_zex2);
		float fDy = Math.abs(m_zsy1 - m_zey1) + Math.abs(m_zsy2 - m_zey2);
		if (fDy < fDx)
		{
			if ((m_zex1<m_zsx1 && m_zsx1<m_zsx2 && m_zsx2<m_zex2)
					|| (m_zex2<m_zsx2 && m_zsx2<m_zsx1 && m_zsx1<m_zex1))
				ZoomInX(nSelectObj);
			else if ((m_zsx1<m_zex1 && m_zex1<m_zex2 && m_zex2<m_zsx2)
					|| (m_zsx2<m_zex2 && m_zex2<m_zex1 && m_zex1<m_zsx1))
				ZoomOutX(nSelectObj);
		}
		else
		{
			if ((m_zey1<m_zsy1 && m_zsy1<m_zsy2 && m_zsy2<m_zey2)
					|| (m_zey2<m_zsy2 && m_zsy2<m_zsy1 && m_zsy1<m_zey1))
				ZoomInY(nSelectObj);
			else if ((m_zsy1<m_zey1 && m_zey1<m_zey2 && m_zey2<m_zsy2)
					|| (m_zsy2<m_zey2 && m_zey2<m_zey1 && m_zey1<m_zsy1))
				ZoomOutY(nSelectObj);
		}
	}

	// タッチされた点が波形描画画面かFFT画面かを判定する
	public int CheckPoint()
	{
		// Returns 0 for the waveform, 1 for the FFT, or -1, testing only the plots that
		// m_nGraphFlg shows; when both plots are shown and both qualify, the waveform wins.
		int nRet = -1;
		if (m_nGraphFlg == 0)
		{
			nRet = CheckPointSub(0);
			if (nRet == -1) nRet = CheckPointSub(1);
		}else if (m_nGraphFlg == 1) {
			nRet = CheckPointSub(0);
		}else{
			nRet = CheckPointSub(1);
		}
		return nRet;
	}

	// nSelectObj : 0=波形 1=FFT
	public int CheckPointSub(int nSelectObj)
	{
		// At least two of the four touch points must lie strictly inside the rectangle from the
		// plot's last drawing.
		int nRet = 0;
		if (m_sx[nSelectObj] < m_zex1 && m_zex1 < m_ex[nSelectObj] && m_sy[nSelectObj] < m_zey1 && m_zey1 < m_ey[nSelectObj])
			nRet++;
		if (m_sx[nSelectObj] < m_zsx1 && m_zsx1 < m_ex[nSelectObj] && m_sy[nSelectObj] < m_zsy1 && m_zsy1 < m_ey[nSelectObj])
			nRet++;
		if (m_sx[nSelectObj] < m_zsx2 && m_zsx2 < m_ex[nSelectObj] && m_sy[nSelectObj] < m_zsy2 && m_zsy2 < m_ey[nSelectObj])
			nRet++;
		if (m_sx[nSelectObj] < m_zex2 && m_zex2 < m_ex[nSelectObj] && m_sy[nSelectObj] < m_zey2 && m_zey2 < m_ey[nSelectObj])
			nRet++;

		if (1 < nRet)
			return nSelectObj;
		else
			return -1;
	}
	// グラフ軸の座標変換は次のようにした。
	//x=m_ax[m_nSel]*nMem + m_bx[m_nSel];
	//y=m_ay[m_nSel]*nMem + m_by[m_nSel];
	//nMem = (y- m_by[m_nSel])/m_ay[m_nSel];

	double [] m_ax;
	/**
	 * Written by DrawWave and DrawFFT*, and read by the touch methods to turn pixels back into
	 * data values; under the log axis, FFT x values are log10 Hz.
	 */
	double [] m_bx;

	double [] m_ay;
	double [] m_by;

	// X方向に拡大する
	public void ZoomInX(int nSelectObj)
	{
		// Builds a new inverse map that places the data values under the two start points under
		// the two end points, then evaluates it at sx and ex to get the new range. For example,
		// with x = index on a 0..1000 plot, fingers spreading from 400,600 to 300,700 give dA 0.5,
		// dB 250 and a range of 250..750.
		double dStaPos = m_sx[nSelectObj];
		double dEndPos = m_ex[nSelectObj];
		double dA;
		if (0.0 == m_ax[nSelectObj]) return;
		double d1 = m_ax[nSelectObj];
		double d3 = m_bx[nSelectObj];

	 	double dZSX1 = 0.0;
    	double dZSX2 = 0.0;
    	double dZEX1 = 0.0;
    	double dZEX2 = 0.0;
		if (m_zex1<m_zsx1 && m_zsx1<m_zsx2 && m_zsx2<m_zex2)
		{
	 		dZSX1 = m_zex1;
	 		dZSX2 = m_zsx1;
	 		dZEX1 = m_zsx2;
	 		dZEX2 = m_zex2;
		}else{
	 		dZSX1 = m_zex2;
	 		dZSX2 = m_zsx2;
	 		dZEX1 = m_zsx1;
	 		dZEX2 = m_zex1;
		}
    	if (dZSX1 == dZEX2) return;

		// d3 and d2 are the data values under the start points; the new map is data = dA*pixel +
		// dB.
		d3 = (dZSX2 - d3)/d1;
		double d2 = (dZEX1 - m_bx[nSelectObj])/d1;
		dA = (d3-d2)/(dZSX1-dZEX2);
		double dB = d3-dZSX1*dA;

		double d_nWaveStaPos = dStaPos*dA+dB;
		double d_nWaveEndPos = dEndPos*dA+dB;

		// オブジェクト毎にきりわける
		if (nSelectObj == 0)
		{
        	m_nWaveStaPos = (int)d_nWaveStaPos;
        	m_nWaveEndPos = (int)d_nWaveEndPos;
        	CheckWavePos();
		}
		else if (nSelectObj == 1)
		{
        	// Under the log axis the new edges are scores, so they are turned into bins before
        	// being stored.
        	if (m_nFrequencyAxis != 1)
        	{
        		d_nWaveStaPos = ScoreToPoint(d_nWaveStaPos);
        		d_nWaveEndPos = ScoreToPoint(d_nWaveEndPos);
        	}
			m_nFFTStaPos = (int)d_nWaveStaPos;
			m_nFFTEndPos = (int)d_nWaveEndPos;
			CheckFFTPos();
		}
	}

	/**
	 * For fingers moving together vertically, this widens the range by the same rule as ZoomInX,
	 * with the new maximum read at the top edge sy and the minimum at the bottom edge ey.
	 */
	public void ZoomOutY(int nSelectObj)
	{
		double dStaPos = m_sy[nSelectObj];
		double dEndPos = m_ey[nSelectObj];
		double dA;
		if (0.0 == m_ay[nSelectObj]) return;
		double d1 = m_ay[nSelectObj];
		double d3 = m_by[nSelectObj];

  		double dZSX1 = 0.0;
    	double dZSX2 = 0.0;
    	double dZEX1 = 0.0;
    	double dZEX2 = 0.0;
		if (m_zsy1<m_zey1 && m_zey1<m_zey2 && m_zey2<m_zsy2)
		{
	 		dZSX1 = m_zsy1;
	 		dZSX2 = m_zey1;
	 		dZEX1 = m_zey2;
	 		dZEX2 = m_zsy2;
		}else{
	 		dZSX1 = m_zsy2;
	 		dZSX2 = m_zey2;
	 		dZEX1 = m_zey1;
	 		dZEX2 = m_zsy1;
		}
    	if (dZSX1 == dZEX2) return;

		d3 = (dZSX1 - d3)/d1;
		double d2 = (dZEX2 - m_by[nSelectObj])/d1;
		dA = (d3-d2)/(dZSX2-dZEX1);
		double dB = d3-dZSX2*dA;
		double d_nWaveMax = dStaPos*dA+dB;
		double d_nWaveMin = dEndPos*dA+dB;

		if (nSelectObj == 0)
		{
        	m_nWaveMin = (int)d_nWaveMin;
        	m_nWaveMax = (int)d_nWaveMax;
        	CheckWaveScale();
		}else if (nSelectObj == 1){
			m_dFFTMin = d_nWaveMin;
			m_dFFTMax = d_nWaveMax;
			CheckFFTScale();
		}
	}

	/**
	 * Mirror of ZoomInX for fingers moving together. For example, with x = index on 0..1000,
	 * starts at 300,700 moving to 400,600 give dA 2, dB -500 and a range of -500..1500, which
	 * CheckWavePos then clamps to the data bounds.
	 */
	public void ZoomOutX(int nSelectObj)
	{
		double dStaPos = m_sx[nSelectObj];
		double dEndPos = m_ex[nSelectObj];
		double dA;
		if (0.0 == m_ax[nSelectObj]) return;
		double d1 = m_ax[nSelectObj];
		double d3 = m_bx[nSelectObj];

	 	double dZSX1 = 0.0;
    	double dZSX2 = 0.0;
    	double dZEX1 = 0.0;
    	double dZEX2 = 0.0;
		if (m_zsx1<m_zex1 && m_zex1<m_zex2 && m_zex2<m_zsx2)
		{
	 		dZSX1 = m_zsx1;
	 		dZSX2 = m_zex1;
	 		dZEX1 = m_zsx2;
	 		dZEX2 = m_zex2;
		}else{
	 		dZSX1 = m_zsx2;
	 		dZSX2 = m_zex2;
	 		dZEX1 = m_zsx1;
	 		dZEX2 = m_zex1;
		}
    	if (dZSX2 == dZEX2) return;

		d3 = (dZSX1 - d3)/d1;
		double d2 = (dZEX1 - m_bx[nSelectObj])/d1;
		dA = (d3-d2)/(dZSX2-dZEX2);
		double dB = d3-dZSX2*dA;
		double d_nWaveStaPos = dStaPos*dA+dB;
		double d_nWaveEndPos = dEndPos*dA+dB;

		// オブジェクト毎にきりわける
		if (nSelectObj == 0)
		{
        	m_nWaveStaPos = (int)d_nWaveStaPos;
        	m_nWaveEndPos = (int)d_nWaveEndPos;
        	CheckWavePos();
		}
		else if (nSelectObj == 1)
		{
        	if (m_nFrequencyAxis != 1)
        	{
        		d_nWaveStaPos = ScoreToPoint(d_nWaveStaPos);
        		d_nWaveEndPos = ScoreToPoint(d_nWaveEndPos);
        	}
			m_nFFTStaPos = (int)d_nWaveStaPos;
			m_nFFTEndPos = (int)d_nWaveEndPos;
			CheckFFTPos();
		}
	}

	/**
	 * Vertical spread using the ZoomInX rule; the top edge gives the new maximum and the bottom
	 * edge the new minimum.
	 */
	public void ZoomInY(int nSelectObj)
	{
		double dStaPos = m_sy[nSelectObj];
		double dEndPos = m_ey[nSelectObj];
		double dA;
		double d1;
		double d3;

		if (0.0 == m_ay[nSelectObj]) return;
		d1 = m_ay[nSelectObj];
		d3 = m_by[nSelectObj];

  		double dZSX1 = 0.0;
    	double dZSX2 = 0.0;
    	double dZEX1 = 0.0;
    	double dZEX2 = 0.0;
		if (m_zey1<m_zsy1 && m_zsy1<m_zsy2 && m_zsy2<m_zey2)
		{
	 		dZSX1 = m_zey1;
	 		dZSX2 = m_zsy1;
	 		dZEX1 = m_zsy2;
	 		dZEX2 = m_zey2;
		}else{
	 		dZSX1 = m_zey2;
	 		dZSX2 = m_zsy2;
	 		dZEX1 = m_zsy1;
	 		dZEX2 = m_zey1;
		}
    	if (dZSX1 == dZEX2) return;

		d3 = (dZSX2 - d3)/d1;
		d1 = (dZEX1 - m_by[nSelectObj])/d1;	// d2の代用
		dA = (d3-d1)/(dZSX1-dZEX2);
		double dB = d3-dZSX1*dA;

		double d_nWaveMax = dStaPos*dA+dB;
		double d_nWaveMin = dEndPos*dA+dB;

		if (nSelectObj == 0)
		{
        	m_nWaveMin = (int)d_nWaveMin;
        	m_nWaveMax = (int)d_nWaveMax;
        	CheckWaveScale();
		}else if (nSelectObj == 1){
			m_dFFTMin = d_nWaveMin;
			m_dFFTMax = d_nWaveMax;
			CheckFFTScale();
		}
	}

	// FFT範囲が適切か調べる
	public void CheckFFTPos()
	{
    	// Swaps reversed ends, widens spans under 10 bins by 5 on each side, and clamps to
    	// 0..m_nNoOfFFT-1; for example, 40..44 becomes 35..49.
    	if (m_nFFTEndPos < m_nFFTStaPos)
		{
			int n = m_nFFTEndPos;
        	m_nFFTEndPos = m_nFFTStaPos;
        	m_nFFTStaPos = n;
		}
    	if (m_nFFTEndPos - m_nFFTStaPos < 10)// 一定の範囲は確保する
		{
        	m_nFFTStaPos -= 5;
        	m_nFFTEndPos += 5;
		}
		if (m_nFFTStaPos < 0) m_nFFTStaPos = 0;
		if (m_nNoOfFFT <= m_nFFTEndPos) m_nFFTEndPos = m_nNoOfFFT-1;
	}

	// 波形範囲が適切か調べる
	public void CheckWavePos()
	{
    	// Applies the same rules against m_nDataSize; with 2048 samples, 2045..2046 becomes
    	// 2040..2051, and the end is then clamped to 2047.
    	if (m_nWaveEndPos < m_nWaveStaPos)
		{
			int n = m_nWaveEndPos;
        	m_nWaveEndPos = m_nWaveStaPos;
        	m_nWaveStaPos = n;
		}

    	if (m_nWaveEndPos - m_nWaveStaPos < 10)// 一定の範囲は確保する
		{
        	m_nWaveStaPos -= 5;
        	m_nWaveEndPos += 5;
		}

		if (m_nWaveStaPos < 0) m_nWaveStaPos = 0;
		if (m_nDataSize <= m_nWaveEndPos) m_nWaveEndPos = m_nDataSize-1;
	}

	// 波形メモリが適切か調べる
	public void CheckWaveScale()
	{
    	// After ordering, widening and clamping to ±32767, the larger magnitude wins so the range
    	// is symmetric around zero; for example, -1000..3000 becomes -3000..3000.
    	if (m_nWaveMax < m_nWaveMin)
		{
			int n = m_nWaveMax;
        	m_nWaveMax = m_nWaveMin;
        	m_nWaveMin = n;
		}
    	if (m_nWaveMax - m_nWaveMin < 10)// 一定の範囲は確保する
		{
        	m_nWaveMin -= 5;
        	m_nWaveMax += 5;
		}
		if (m_nWaveMin<-32767) m_nWaveMin = -32767;
		if (32767<=m_nWaveMax) m_nWaveMax = 32767;

		if (-m_nWaveMin < m_nWaveMax) m_nWaveMin = -m_nWaveMax;  // 0を中心にするため
		else                          m_nWaveMax = -m_nWaveMin;
	}

	// FFTメモリが適切か調べる
	public void CheckFFTScale()
	{
    	// For example, 30..35 becomes 25..40; the result is clamped to -100..200 dB and is not
    	// made symmetric.
    	if (m_dFFTMax < m_dFFTMin)
		{
			double d = m_dFFTMax;
        	m_dFFTMax = m_dFFTMin;
        	m_dFFTMin = d;
		}

    	if (m_dFFTMax - m_dFFTMin < 10.0)// 一定の範囲は確保する
		{
        	m_dFFTMin -= 5.0;
        	m_dFFTMax += 5.0;
		}

		if (m_dFFTMin<-100) m_dFFTMin = -100.0;
		if (200<=m_dFFTMax) m_dFFTMax = 200.0;
	}

	/**
	 * Handles a one-finger drag using start point 1 and end point 1. A move under 20 pixels in
	 * both directions counts as a tap and resets the chosen plot to its full range and default
	 * scale; otherwise the dominant direction picks ShiftX or ShiftY.
	 */
	public void TouchShift()
	{
		int nSelectObj = CheckPoint();
		if (nSelectObj == -1) return;

		float fDx = Math.abs(m_zsx1 - m_zex1);
		float fDy = Math.abs(m_zsy1 - m_zey1);
		final float fC = 20.0f;  // 点にも少しゆとりが必要
		if (fDx < fC && fDy < fC)  // 近くタッチしたときはスケールは初期値にする
		{
			if (nSelectObj == 0)
			{
				m_nWaveStaPos = 0;
				m_nWaveEndPos = m_nDataSize-1;
				m_nWaveMax = 32767;
				m_nWaveMin = -32767;
			}else{
				m_nFFTStaPos = 0;
				m_nFFTEndPos = m_nNoOfFFT-1;
				m_dFFTMax = 80.0;
				m_dFFTMin = -20.0;
			}
			return;
		}
		if (fDy < fDx)
		{
			ShiftX(nSelectObj);
		}
		else
		{
			ShiftY(nSelectObj);
		}
	}

	/**
	 * Keeps the scale and changes only the offset so that the value under the start y moves to the
	 * end y, then reads the new maximum at sy and the minimum at ey; the content follows the
	 * finger.
	 */
	public void ShiftY(int nSelectObj)
	{
		double dStaPos = m_sy[nSelectObj];
		double dEndPos = m_ey[nSelectObj];
		double dA;
		double d1 = m_ay[nSelectObj];	// ゼロ割にならない
		if (0.0 == d1) return;

		// dA first holds the data value under the start point, then is reused as the new offset.
		dA = (m_zsy1 - m_by[nSelectObj])/d1;
		dA = m_zey1 - dA*d1;
		double d_nWaveMax = (dStaPos-dA)/d1;
		double d_nWaveMin = (dEndPos-dA)/d1;

		if (nSelectObj == 0)
		{
        	m_nWaveMax = (int)d_nWaveMax;
        	m_nWaveMin = (int)d_nWaveMin;
        	CheckWaveScale();
		}else if (nSelectObj == 1){
			m_dFFTMax = d_nWaveMax;
			m_dFFTMin = d_nWaveMin;
			CheckFFTScale();
		}
	}

	/**
	 * Same as ShiftY along x; for the FFT under the log axis, the new edges are scores and are
	 * converted back to bins.
	 */
	public void ShiftX(int nSelectObj)
	{
		double dStaPos = m_sx[nSelectObj];
		double dEndPos = m_ex[nSelectObj];
		double dA;
		double d1 = m_ax[nSelectObj];
		if (0.0 == d1) return;

		dA = (m_zsx1 - m_bx[nSelectObj])/d1;
		dA = m_zex1 - dA*d1;
		double d_nWaveStaPos = (dStaPos-dA)/d1;
		double d_nWaveEndPos = (dEndPos-dA)/d1;

		if (nSelectObj == 0)
		{
        	m_nWaveStaPos = (int)d_nWaveStaPos;
        	m_nWaveEndPos = (int)d_nWaveEndPos;
        	CheckWavePos();
		}else if (nSelectObj == 1){

        	if (m_nFrequencyAxis != 1)
        	{
        		d_nWaveStaPos = ScoreToPoint(d_nWaveStaPos);
        		d_nWaveEndPos = ScoreToPoint(d_nWaveEndPos);
        	}

			m_nFFTStaPos = (int)d_nWaveStaPos;
			m_nFFTEndPos = (int)d_nWaveEndPos;
			CheckFFTPos();
		}
	}

	/**
	 * Draws a polyline from nStart to nEnd inclusive, using the mapping set by the last framed
	 * draw, with each y clamped into the plot and x left unclamped. For the FFT under the log
	 * axis, x comes from log10 of the bin frequency.
	 */
	public void DrawGraphSub(Canvas canvas,
 			Paint pen, int axis, int nStart, int nEnd, double [] pWave)
	{
		int  x, y;
		double d;

		if (1 == axis)
		{
			if (m_nFrequencyAxis == 0)
			{
        		d = PointToScore(nStart);
				x = (int)(d*m_ax[axis]+m_bx[axis]);
			}else{
        		d = nStart*m_ax[axis];
				x = (int)(d+m_bx[axis]);
			}
		} else {
        	d = nStart*m_ax[axis];
			x = (int)(d+m_bx[axis]);
		}

        d = pWave[nStart]*m_ay[axis];
		y = (int)(d+m_by[axis]);
		if(y<m_sy[axis]) y = m_sy[axis];
		if(m_ey[axis]<y) y = m_ey[axis];

		for (int i=nStart+1; i<=nEnd; i++)
		{
			int xn, yn;
			if (1 == axis)
			{
				if (m_nFrequencyAxis == 0)
				{
					d = PointToScore(i);
					xn = (int)(d*m_ax[axis]+m_bx[axis]);
				}else{
					d = i*m_ax[axis];
					xn = (int)(d+m_bx[axis]);
				}
			} else {
				d = i*m_ax[axis];
				xn = (int)(d+m_bx[axis]);
			}

   			d = pWave[i]*m_ay[axis];
   			yn = (int)(d+m_by[axis]);
   			if(yn<m_sy[axis]) yn = m_sy[axis];
   			if(m_ey[axis]<yn) yn = m_ey[axis];
   			canvas.drawLine(x,y,xn,yn,pen);

   			x = xn; y=yn;
		}
		
		return;
	}

	// ピークを検出してnPeakに位置を格納し、その個数を返す
	public int PeakFind(double  []pa, int nPos, int nPosEnd, int nMaxPeak, int [] nPeak, double flstdn)
 	{
		// Two-state scan from nPos+1 to nPosEnd. State 0 tracks the lowest value and switches once
		// the running maximum after it rises more than flstdn above it. State 1 tracks the lowest
		// value after the peak and records the peak once the curve falls more than flstdn below
		// it, then restarts from that sample. For example, with flstdn 10, the values 0, 15, 2
		// enter state 1 at 15 (a rise of 15) and record the 15 at 2 (a fall of 13).
		int nCount = 0; // 検出したピークの数
		int nMode = 0;  // ピークの検出状況
 		double std1 = pa[nPos]; // 谷の値
 		double max = -Double.MAX_VALUE; // 現在のピーク値
		double min = Double.MAX_VALUE;	// 現在の谷の値
		int nPeakPos = 0;
		int nDipPos = 0;

		int    i   = nPos+1;  // サンプルデータ採取ポインタ
		double p;

		for (; i<=nPosEnd; i++)
		{
			p = pa[i];
			if (max < p)	// サンプル値がピーク値を超えた
			{
				max = p;
				nPeakPos = i;
				// Resetting min to the new maximum means a dip is measured only after the latest
				// peak.
				min = max;	// ピーク値をノーカウントとする
				nDipPos = nPeakPos;
			}
			if (nMode == 0)	// 谷点を、ピーク点を検出
			{
				// 新しい値が今までの値を下回ったら値を切り替え
				if (p < std1)
				{
					std1 = p;
					nPos = i;
					nPeakPos = nPos;
					nDipPos = nPeakPos;
					min = std1;
					max = std1;
				}
				// ピーク値が正当値を越えたら、
				if ((flstdn < max - std1) && nPos < nPeakPos)
					nMode = 1;	// ピーク値を求めるモードへ遷移
			}
			else
			{
				// 新しい値が一番小さい値なら
				if (p < min)
				{
					nDipPos = i;
					min = p;
				}
				// ピーク値が正当値を越えたら、
				if ((flstdn < max - min) && nPeakPos < nDipPos)
				{
					nPeak[nCount] = nPeakPos;
					// Returns as soon as nMaxPeak peaks are stored, so nPeak must hold at least
					// nMaxPeak entries.
					if (nMaxPeak <= ++nCount) return nCount;
					max = -Double.MAX_VALUE;
					min = Double.MAX_VALUE;
					std1 = p;
					nPos = i;
					nPeakPos = nPos;
					nDipPos = nPeakPos;
					nMode = 0;
				}
			}
		}
		return nCount;
	}
	
}
