/*
 * Each case builds a view from attributes and a drawable of known intrinsic size, measures it with
 * chosen specs and checks the measured size; the drawable's width-to-height ratio drives every
 * expected number.
 */
package com.obrevik.laguindiapopuler;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The header image's measuring rules: fit the width, the height, both, and the cap by an ancestor.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * fit takes the attribute's flag names; heightRatio also points ratioViewId at audio_root, the
	 * ancestor that caps the height.
	 */
	private static AspectRatioImageView view(String fit, String heightRatio, int drawableWidth, int drawableHeight) {
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit);
		if (heightRatio != null) {
			builder.addAttribute(R.attr.heightRatio, heightRatio).addAttribute(R.attr.ratioViewId, "@id/audio_root");
		}
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(), attrs);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		return view;
	}

	private static void measure(View view, int width, int widthMode, int height, int heightMode) {
		view.measure(MeasureSpec.makeMeasureSpec(width, widthMode), MeasureSpec.makeMeasureSpec(height, heightMode));
	}

	@Test
	public void fitsWidthHeightOrBoth() {
		AspectRatioImageView width = view("width", null, 200, 100);
		// A 2:1 drawable across an exact 300 px width gives a height of 150.
		measure(width, 300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED);
		assertEquals(300, width.getMeasuredWidth());
		assertEquals(150, width.getMeasuredHeight());

		AspectRatioImageView height = view("height", null, 200, 100);
		// An exact height of 50 with the same 2:1 ratio gives a width of 100.
		measure(height, 0, MeasureSpec.UNSPECIFIED, 50, MeasureSpec.EXACTLY);
		assertEquals(100, height.getMeasuredWidth());
		assertEquals(50, height.getMeasuredHeight());

		AspectRatioImageView both = view("width|height", null, 100, 50);
		// The 100 by 50 drawable could scale by 300/100 = 3 or 200/50 = 4; the smaller factor 3
		// keeps it inside both, giving 300 by 150.
		measure(both, 300, MeasureSpec.AT_MOST, 200, MeasureSpec.AT_MOST);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
	}

	@Test
	public void ancestorCapsTheSize() {
		FrameLayout root = new FrameLayout(RuntimeEnvironment.getApplication());
		root.setId(R.id.audio_root);
		root.setLayoutParams(new ViewGroup.LayoutParams(300, 400));
		AspectRatioImageView capped = view("width|height", "0.25", 100, 50);
		// Added to the root so the view finds an ancestor with the ratio view id.
		root.addView(capped);
		measure(capped, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST);
		// A quarter of 400 caps the height at 100, so the drawable scales by 2, not 3.
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());

		// In a window with no ancestor of that id, nothing caps the size.
		AspectRatioImageView uncapped = view("width|height", "0.25", 100, 50);
		// A plain activity's view tree has no view with the audio_root id.
		Robolectric.buildActivity(Activity.class).setup().get().setContentView(uncapped);
		measure(uncapped, 300, MeasureSpec.AT_MOST, 400, MeasureSpec.AT_MOST);
		// Without the cap the factor is min(300/100, 400/50) = 3, as in the plain case.
		assertEquals(300, uncapped.getMeasuredWidth());
		assertEquals(150, uncapped.getMeasuredHeight());
	}
}
