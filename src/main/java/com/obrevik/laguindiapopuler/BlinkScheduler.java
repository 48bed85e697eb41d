/*
 * Repeats a runnable on the main looper every 500 ms: the wrapping task runs it and then reposts
 * itself, but only while isRunning holds, so clearing the flag or removing the callback ends the
 * chain.
 */
package com.obrevik.laguindiapopuler;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every interval ms on the main thread while isRunning. The owner starts it by
 * posting task once with handler.postDelayed(task, interval) and setting isRunning; task then
 * posts itself again after each run. stop() ends it.
 */
public class BlinkScheduler {
	final Handler handler = new Handler(Looper.getMainLooper());
	final long interval = 500;
	boolean isRunning;
	final Runnable task;

	public BlinkScheduler(final Runnable runnable) {
		task = new Runnable() {
			@Override
			public void run() {
				if (isRunning) {
					runnable.run();
					// Reposting this wrapper rather than runnable means isRunning is checked again
					// before every later run.
					handler.postDelayed(this, interval);
				}
			}
		};
	}

	/**
	 * Removes the posted task, so the runnable does not run again until the owner posts it anew.
	 */
	public void stop() {
		isRunning = false;
		handler.removeCallbacks(task);
	}
}
