// Starts the app as the phone's launcher does, with Robolectric as its host: the microphone plays
// a WAV file (-Dwav=<file>, by default stubs/tone.wav) and the display is a Bitmap. After a few
// seconds it writes the last whole frame to target/screen.png and prints the labelled peaks.
package jp.gr.java_conf.ensoftware;

import android.Manifest;
import android.graphics.Bitmap;
import android.view.SurfaceView;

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

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SurfaceDisplay.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {
	@Test
	public void run() throws Exception {
		ShadowAudioRecord.setSource(new WavMicrophone(System.getProperty("wav", "stubs/tone.wav")));
		// as for a user who allowed the microphone
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		SurfaceView sv = controller.get().findViewById(R.id.surfaceView1);
		SurfaceDisplay.FrameHolder holder = ((SurfaceDisplay) Shadow.extract(sv)).m_Holder;
		holder.create(sv.getWidth(), sv.getHeight());
		Thread.sleep(5000);

		Bitmap frame = holder.getLastFrame();
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/screen.png, " + frame.getWidth() + "x" + frame.getHeight());
		for (String strText : holder.getLastTexts())
			if (strText.matches("[0-9.]+Hz"))
				System.out.println("peak: " + strText);

		holder.destroy();
		controller.pause().stop().destroy();
	}
}
