/*
 * Runs one Robolectric test that brings the whole app up against the stub API server and leaves
 * output to inspect instead of asserting anything. The server must be running, and its URL set as
 * a system property, before the activity starts. The spice service binding must also be registered
 * before MainActivity binds to it. After five seconds of driving the main looper, the test prints
 * the app's log and the server's received requests, then renders the window to a PNG.
 */
package se.velrivik.forzanews;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

import se.velrivik.forzanews.remote.ForzaNewsSpiceService;
import se.velrivik.forzanews.stub.NewsApiServer;

/**
 * The app's start under Robolectric, the host here (README: mvn test -Dtest=AppStart): starts the
 * news API stand-in, points the app at it, binds the spice service as Android would, starts
 * MainActivity as the launcher does, prints the log and saves the screen to target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test public void start() throws Exception {
		NewsApiServer server = NewsApiServer.start();
		System.setProperty("forzanews.api.url", server.getBaseUrl());
		Application app = RuntimeEnvironment.getApplication();
		ForzaNewsSpiceService service = Robolectric.setupService(ForzaNewsSpiceService.class);
		// Registers the service's binder with the shadow application, so a bindService call for
		// this component connects to this instance.
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForzaNewsSpiceService.class),
				service.onBind(new Intent(app, ForzaNewsSpiceService.class)));

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		// Runs for a fixed five seconds rather than until some condition holds, idling the main
		// looper every 50 ms so results posted by background threads get delivered.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		// The spice library's own lines are tagged with its source paths and left out.
		ShadowLog.getLogs().stream().filter(log -> !log.tag.startsWith("/")).forEach(log -> System.out.println(log.tag + ": " + log.msg));
		server.getRequests().forEach(System.out::println);

		View root = controller.get().getWindow().getDecorView();
		// The decor view is measured and laid out by hand at exactly 480 by 800 pixels, so it has
		// a size matching the bitmap it is drawn into.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// Throws FileNotFoundException if the target directory does not exist.
		try (FileOutputStream out = new FileOutputStream(new File("target/app-start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}
}
