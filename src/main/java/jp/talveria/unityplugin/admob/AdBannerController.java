/*
 * Adds one ad banner at the bottom centre of an activity, with the work posted to the UI thread.
 * Before creating anything it looks up a view with the fixed id, so repeated calls create at most
 * one banner. The banner sits in a full-screen RelativeLayout laid over the existing content, and
 * its height is 50 scaled by the display width divided by 320.
 */
package jp.talveria.unityplugin.admob;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import jp.co.imobile.android.AdView;

public class AdBannerController {

	  static final int bannerViewId = 0x661AD306;
	  private static RelativeLayout layout;

	  public static void tryCreateBanner(final Activity activity, final String publisher, final String testDevice) {
		    activity.runOnUiThread(new Runnable() {
		        public void run() {
		          AdView adBanner = activity.findViewById(bannerViewId);
		          if (adBanner == null) {
					  adBanner = AdView.create(activity, 69511, 136754);
						
		            final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		            Display dp = wm.getDefaultDisplay();
		            // For example, a display 1080 pixels wide gives 3.375, and the banner height
		            // becomes (int)(50 * 3.375) = 168 pixels.
		            float screenPer =(float)dp.getWidth() / 320;

		            layout = new RelativeLayout(activity);
		            activity.addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		            layout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		            // Setting the id is what lets the findViewById check above find this banner on
		            // later calls.
		            adBanner.setId(bannerViewId);
		            layout.addView(adBanner, new LayoutParams(LayoutParams.FILL_PARENT, (int) (50 *  screenPer)));

		            adBanner.start();
		          }
		        }
		      });
		  }
}
