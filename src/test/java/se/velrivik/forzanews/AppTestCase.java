/*
 * Base class for the tests, giving each test method a fresh host. Before each test it starts the
 * stub server, sets its URL as a system property, registers a bindable ForzaNewsSpiceService and
 * clears NewsRepository's cached statements. After each test it waits for traffic to stop and then
 * shuts the server down. The helpers drive Robolectric's main looper by hand, which is how posted
 * work and results from background threads are delivered in these tests.
 */
package se.velrivik.forzanews;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import se.velrivik.forzanews.misc.NewsRepository;
import se.velrivik.forzanews.remote.ForzaNewsSpiceService;
import se.velrivik.forzanews.stub.NewsApiServer;

/**
 * The host's part for the tests: the news API stand-in on a free loopback port, the app pointed at
 * it, ForzaNewsSpiceService bound as Android would bind it, and main-looper waits.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	protected NewsApiServer server;
	protected Application app;

	@Before public void startHost() {
		server = NewsApiServer.start();
		System.setProperty("forzanews.api.url", server.getBaseUrl());
		app = RuntimeEnvironment.getApplication();
		ForzaNewsSpiceService service = Robolectric.setupService(ForzaNewsSpiceService.class);
		Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ForzaNewsSpiceService.class),
				service.onBind(new Intent(app, ForzaNewsSpiceService.class)));
		// As on Android, unbinding does not report a disconnection.
		Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Each test has a new database; statements compiled against the last one are dropped.
		for (String field : new String[] { "popularStatement", "tournamentStatement", "teamStatement" }) {
			// The fields are looked up by name through reflection, so renaming any of them in
			// NewsRepository makes every test fail here.
			ReflectionHelpers.setStaticField(NewsRepository.class, field, null);
		}
	}

	/** Lets the loads that the last steps started finish while the stand-in answers, so that none ends in a later test. */
	@After public void stopHost() throws InterruptedException {
		settle();
		server.stop();
	}

	/** Runs the main looper until the stand-in has had no new request for 300 ms. */
	protected void settle() throws InterruptedException {
		// The body always runs at least once because the count is never -1. Each round reads the
		// count, sleeps 300 ms and idles the looper, and the loop stops when that round brought no
		// new request. For example, with 3 requests, then 5 after the first round and still 5
		// after the second, it makes two rounds.
		for (int seen = -1; seen != server.getRequests().size(); Shadows.shadowOf(Looper.getMainLooper()).idle()) {
			seen = server.getRequests().size();
			Thread.sleep(300);
		}
	}

	/** Starts MainActivity with the intent the launcher sends. */
	protected ActivityController<MainActivity> launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
		return Robolectric.buildActivity(MainActivity.class, launch).setup();
	}

	/** Clicks, then lets the main looper run what the click posted (ButterKnife's debounce among it). */
	protected static void tap(View view) {
		view.performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether an analytics line starting with the text was logged. */
	protected static boolean logged(String line) {
		// Matches by prefix, and only among lines logged under the analytics helper's tag.
		return ShadowLog.getLogsForTag("AmazonHelper").stream().anyMatch(log -> log.msg.startsWith(line));
	}

	/** Runs the main looper until the condition holds, failing after ten seconds. */
	protected static void idleUntil(BooleanSupplier condition) {
		// The condition is checked before each idle, so one that already holds returns at once
		// without running the looper.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			// The 20 ms sleep gives background threads time to post their results; an interrupt is
			// rethrown as AssertionError because the method declares no checked exceptions.
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/** The requests the stand-in received whose first line starts with the given text. */
	protected long requests(String start) {
		// Each request is compared as one string, so the prefix may run past the first line into
		// the body, as NewsTabsTest's report and display checks do.
		return server.getRequests().stream().filter(r -> r.startsWith(start)).count();
	}
}
