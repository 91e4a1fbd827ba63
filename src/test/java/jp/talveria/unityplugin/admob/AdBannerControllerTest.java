/*
 * Checks on a 640×480 dp mdpi screen that calling tryCreateBanner twice leaves a single banner.
 * That banner is an AdView that fills the width, sits at the bottom of the content and has been
 * started.
 */
package jp.talveria.unityplugin.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import jp.co.imobile.android.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h480dp-mdpi")
public class AdBannerControllerTest {

	@Test
	public void addsOneStartedBannerAtTheBottomOnce() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AdBannerController.tryCreateBanner(activity, "publisher", "testDevice");
		AdBannerController.tryCreateBanner(activity, "publisher", "testDevice");
		// Runs any work the two calls posted to the main looper before the views are checked.
		shadowOf(Looper.getMainLooper()).idle();

		ViewGroup content = activity.findViewById(android.R.id.content);
		// One child after two calls shows that the second call added nothing.
		assertEquals(1, content.getChildCount());
		View banner = activity.findViewById(AdBannerController.bannerViewId);
		assertTrue(banner instanceof AdView);
		assertEquals(640, banner.getWidth());
		assertEquals(100, banner.getHeight());
		// The banner's bottom edge equals the height of its container, so it sits at the bottom.
		assertEquals(content.getChildAt(0).getHeight(), banner.getBottom());
		// AdView.start sets a solid colour, so a ColorDrawable background shows that start was
		// called.
		assertTrue(banner.getBackground() instanceof ColorDrawable);
	}
}
