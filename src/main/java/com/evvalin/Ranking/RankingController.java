/*
 * Opens RankingActivity on the UI thread, passing the high score and a leaderboard URL whose host
 * comes from the "ranking.server" system property, with a default when the property is unset.
 */
package com.evvalin.Ranking;

import android.app.Activity;
import android.content.Intent;

public class RankingController {

  public static void showRanking(final Activity activity, 
      final String highscore) {
    activity.runOnUiThread(new Runnable() {
      public void run() {
        Intent i = new Intent(activity, RankingActivity.class);
        i.putExtra("saveHighScore", highscore);
        i.putExtra("url", "http://" + System.getProperty("ranking.server", "scores.example") + "/pooldive/ranking/");
        activity.startActivity(i);
      }
    });
  }
}
