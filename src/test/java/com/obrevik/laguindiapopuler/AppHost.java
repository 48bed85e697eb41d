/*
 * start() brings up the media server, the environment and the two bindings; launch() builds
 * activities, and settle() or settleUntil() run the main looper and hand queued service starts to
 * the live services until work stops or a condition holds. The static fields carry this state
 * between calls, so start() must run before launch() and stop() after each test, which rule()
 * arranges. Services are created once per class and reused until stop() clears them.
 */
package com.obrevik.laguindiapopuler;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.obrevik.laguindiapopuler.stubs.MediaServer;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does Android's part for the app under Robolectric, for the start (AppStart) and the tests: runs the
 * media server stand-in, hands each started service intent to the real service (one instance per
 * class, created on first use), answers each bind with the real service's binder, and gives
 * MediaPlayer 10 s of media info for every data source.
 */
public final class AppHost {
	/**
	 * Every data source reports this length in milliseconds.
	 */
	public static final int TRACK_MS = 10000;
	/**
	 * Public so tests can slow its chunks; null between stop() and the next start().
	 */
	public static MediaServer server;
	/**
	 * Insertion order, so stop() destroys services in the order they were created.
	 */
	private static final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private static final List<ActivityController<Audio612426>> activities = new ArrayList<>();
	/**
	 * Never reset, so each delivered start gets a higher id than the last, across tests too.
	 */
	private static int startId;

	private AppHost() {
	}

	public static void start() throws Exception {
		// Another run on this machine may hold the port for a while.
		for (long deadline = System.currentTimeMillis() + 60000; server == null; Thread.sleep(200)) {
			try {
				server = new MediaServer(new File("stubs/media"));
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
			}
		}
		// A new process starts without the static cache table, and the device has its storage.
		AudioCacheService.registerCache("audio_cache.dat", null);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The 0 is the preparation delay, so prepare completes without waiting.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
		// The two services the activity binds to get their binders up front, as a bind creates them:
		// the cache service for its START intent, the audio service for every other bind.
		Intent cacheIntent = new Intent("com.obrevik.laguindiapopuler.AudioCache.action.START", null,
				application(), AudioCacheService.class);
		// Creating the controller here means the binder comes from the same instance that later
		// started intents reach.
		shadowOf(application()).setComponentNameAndServiceForBindServiceForIntent(cacheIntent,
				cacheIntent.getComponent(), controller(AudioCacheService.class).get().onBind(cacheIntent));
		Intent audioIntent = new Intent(application(), AudioService.class);
		shadowOf(application()).setComponentNameAndServiceForBindService(
				audioIntent.getComponent(), controller(AudioService.class).get().onBind(audioIntent));
	}

	public static void stop() {
		// Activities go first, so they unbind while their services still exist.
		for (ActivityController<Audio612426> controller : activities) {
			controller.pause().stop().destroy();
		}
		activities.clear();
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		services.clear();
		// Runs what the destroy callbacks posted before their started services are cleared.
		shadowOf(Looper.getMainLooper()).idle();
		// Services started while the app shut down (the cache service's last save) die with it; a
		// later start() must not hand them to the new instances.
		shadowOf(application()).clearStartedServices();
		// Checked so stop() still works after a start() that failed before the server came up.
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	/**
	 * Starts the host before each test and stops it after: {@code @Rule public final TestRule host = AppHost.rule();}
	 */
	public static TestRule rule() {
		return new ExternalResource() {
			@Override
			protected void before() throws Exception {
				start();
			}

			@Override
			protected void after() {
				stop();
			}
		};
	}

	/** Launches the player as the launcher would, with the intent's extras if given, and settles. */
	public static ActivityController<Audio612426> launch(Intent extras) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Only the extras of the given intent are copied; its action and component are ignored.
		intent.setClassName(application(), Audio612426.class.getName());
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup() takes the activity up to resumed and visible.
		ActivityController<Audio612426> controller = Robolectric.buildActivity(Audio612426.class, intent).setup();
		activities.add(controller);
		settle();
		return controller;
	}

	/** The running instance of a service, or null. */
	public static <T extends Service> T service(Class<T> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		return controller == null ? null : serviceClass.cast(controller.get());
	}

	/** Runs the main looper and the started services until nothing has happened for 300 ms. */
	public static void settle() {
		// The condition never holds, so this returns after 300 ms without work, or after 10 s in
		// all.
		settleUntil(() -> false, 300);
	}

	/** Settles until the condition holds (true) or 10 s pass (false). */
	public static boolean settleUntil(BooleanSupplier condition) {
		// The quiet window equals the deadline, so only the condition or the 10 s limit ends the
		// wait.
		return settleUntil(condition, 10000);
	}

	private static boolean settleUntil(BooleanSupplier condition, long quietMs) {
		long deadline = System.currentTimeMillis() + 10000;
		long lastWork = System.currentTimeMillis();
		while (System.currentTimeMillis() < deadline) {
			// Read before idle(), so a round counts as work only if something was queued.
			boolean worked = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			// Services are started after the looper runs, since its tasks may start them; anything
			// the services post is seen in the next round.
			worked |= deliverStartedServices();
			if (condition.getAsBoolean()) {
				return true;
			}
			long now = System.currentTimeMillis();
			if (worked) {
				lastWork = now;
			} else if (now - lastWork >= quietMs) {
				return false;
			} else {
				try {
					// Real time must pass for the server and other threads to make progress
					// between rounds.
					Thread.sleep(10);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return false;
				}
			}
		}
		return false;
	}

	private static boolean deliverStartedServices() {
		ShadowApplication shadowApp = shadowOf(application());
		boolean delivered = false;
		Intent intent;
		// getNextStartedService removes each intent it returns, so the queue is drained.
		while ((intent = shadowApp.getNextStartedService()) != null) {
			delivered = true;
			// Robolectric lists each bind's intent with the started ones; the START intents are the
			// binds' own, not starts.
			if (intent.getAction() != null && intent.getAction().endsWith(".action.START")) {
				continue;
			}
			try {
				// Only explicit intents work here: the class comes from the component, and the
				// flags are 0.
				controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
						.withIntent(intent).startCommand(0, ++startId);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		return delivered;
	}

	private static ServiceController<? extends Service> controller(Class<? extends Service> serviceClass) {
		ServiceController<? extends Service> controller = services.get(serviceClass);
		if (controller == null) {
			// create() runs onCreate once; the map then hands back this instance until stop()
			// clears it.
			controller = Robolectric.buildService(serviceClass, new Intent(application(), serviceClass)).create();
			services.put(serviceClass, controller);
		}
		return controller;
	}

	private static Application application() {
		return RuntimeEnvironment.getApplication();
	}
}
