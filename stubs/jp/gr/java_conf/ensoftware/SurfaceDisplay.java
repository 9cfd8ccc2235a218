// Stand-in for the display, not part of the app: a Robolectric shadow of SurfaceView whose holder
// hands out a Bitmap-backed Canvas (Robolectric native graphics) and keeps the last whole frame,
// the one between the last two unlockCanvasAndPost calls, with the texts drawn on it.
package jp.gr.java_conf.ensoftware;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

@Implements(SurfaceView.class)
public class SurfaceDisplay extends ShadowSurfaceView {
	public final FrameHolder m_Holder = new FrameHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return m_Holder;
	}

	public static class FrameHolder extends ShadowSurfaceView.FakeSurfaceHolder {
		private final Rect m_Frame = new Rect();
		private TextCanvas m_Canvas;
		private Bitmap m_LastFrame;
		private List<String> m_LastTexts = new ArrayList<>();

		/** As the system does when the surface appears: surfaceCreated, then surfaceChanged. */
		public void create(int nWidth, int nHeight) {
			m_Frame.set(0, 0, nWidth, nHeight);
			m_Canvas = new TextCanvas(Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888));
			for (SurfaceHolder.Callback c : getCallbacks())
				c.surfaceCreated(this);
			emitSurfaceChanged(PixelFormat.RGBA_8888, nWidth, nHeight);
		}

		/** As the system does when the surface goes away. */
		public void destroy() {
			for (SurfaceHolder.Callback c : getCallbacks())
				c.surfaceDestroyed(this);
		}

		@Override
		public Canvas lockCanvas() {
			if (m_Canvas != null)
				m_Canvas.m_Texts.clear();
			return m_Canvas;
		}

		@Override
		public synchronized void unlockCanvasAndPost(Canvas canvas) {
			m_LastFrame = m_Canvas.m_Bitmap.copy(Bitmap.Config.ARGB_8888, false);
			m_LastTexts = new ArrayList<>(m_Canvas.m_Texts);
		}

		@Override
		public Rect getSurfaceFrame() {
			return m_Frame;
		}

		public synchronized Bitmap getLastFrame() {
			return m_LastFrame;
		}

		public synchronized List<String> getLastTexts() {
			return m_LastTexts;
		}
	}

	static class TextCanvas extends Canvas {
		final Bitmap m_Bitmap;
		final List<String> m_Texts = new ArrayList<>();

		TextCanvas(Bitmap bitmap) {
			super(bitmap);
			m_Bitmap = bitmap;
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			m_Texts.add(text);
			super.drawText(text, x, y, paint);
		}
	}
}
