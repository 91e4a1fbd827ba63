/*
 * Stand-in for i-mobile's ad SDK banner, which no registry serves here: a plain View
 * with the two members the plug-in calls. It fetches and shows no ad; once started it
 * fills its place with one solid colour, so that the banner's place is seen.
 */
package jp.co.imobile.android;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

	private AdView(Activity activity) {
		super(activity);
	}

	public static AdView create(Activity activity, int publisherId, int mediaId) {
		return new AdView(activity);
	}

	public void start() {
		setBackgroundColor(Color.rgb(255, 160, 0));
	}
}
