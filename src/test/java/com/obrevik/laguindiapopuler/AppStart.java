/*
 * Runs as a test: the rule starts the host, launch() builds and settles the player, then the
 * looper clock moves 3 s and the host settles again before the screen is read. Rows, labels and
 * visible buttons are printed, and the decor view is drawn into a bitmap saved as PNG.
 */
package com.obrevik.laguindiapopuler;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start (see README): launches the player as Android would, lets it load its playlist and
 * play, then prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
	@Rule
	public final TestRule host = AppHost.rule();

	@Test
	public void start() throws Exception {
		Audio612426 activity = AppHost.launch(null).get();
		// Moves the main looper's clock 3 s, so work posted with delays up to that long runs
		// before anything is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		AppHost.settle();
		System.out.println("Title: " + activity.getSupportActionBar().getTitle());
		RecyclerView recycler = activity.findViewById(R.id.recycler);
		// Only the rows the RecyclerView has laid out are printed.
		for (int i = 0; i < recycler.getChildCount(); i++) {
			System.out.println("Row " + i + ": " + texts(recycler.getChildAt(i)));
		}
		System.out.println("Now playing: " + text(activity, R.id.track_title));
		System.out.println("Time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
		StringBuilder shown = new StringBuilder();
		for (String name : new String[] {"indicator_shuffle", "prev", "play", "pause", "next", "indicator_repeat"}) {
			// Ids are looked up by name; a name with no view, or a hidden view, is left out.
			View button = activity.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName()));
			if (button != null && button.getVisibility() == View.VISIBLE) {
				shown.append(name).append(' ');
			}
		}
		System.out.println("Buttons shown: " + shown.toString().trim());
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's current size; NATIVE graphics mode makes draw() write
		// real pixels into it.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder must exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	private static String text(Audio612426 activity, int id) {
		// The id must belong to a TextView, or the cast fails.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Walks the tree depth first and joins non-empty texts with a bar, so a row holding Song, an
	 * empty label and 0:10 gives Song | 0:10.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = texts(((ViewGroup) view).getChildAt(i));
				if (text.length() > 0) {
					all.append(all.length() > 0 ? " | " : "").append(text);
				}
			}
		}
		return all.toString();
	}
}
