/*
 * Checks that TimeFormat.format turns milliseconds into m:ss or h:mm:ss, and that a BlinkScheduler
 * whose task is posted once keeps firing once per interval on the main looper until stop().
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The time labels' format and the paused label's blink timer.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeAndBlinkTest {
	@Test
	public void formatsMinutesAndHours() {
		assertEquals("0:00", TimeFormat.format(0));
		// 59999 ms gives 0:59, so leftover milliseconds are cut off, not rounded.
		assertEquals("0:59", TimeFormat.format(59999));
		assertEquals("1:05", TimeFormat.format(65000));
		assertEquals("59:59", TimeFormat.format(3599000));
		assertEquals("1:02:05", TimeFormat.format(3725000));
	}

	@Test
	public void singlePostRunsOncePerIntervalUntilStopped() {
		int[] runs = {0};
		BlinkScheduler blink = new BlinkScheduler(() -> runs[0]++);
		// There is only one post, so three runs in three intervals mean the task posts itself
		// again each time.
		blink.handler.postDelayed(blink.task, blink.interval);
		blink.isRunning = true;
		idle(blink.interval * 3);
		assertEquals(3, runs[0]);
		blink.stop();
		idle(blink.interval * 3);
		assertEquals(3, runs[0]);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
