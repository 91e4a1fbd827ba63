/* Example: the game's own Activity, which Unity runs, calling the plug-in as the game's scripts do. */
package game;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.evvalin.Ranking.RankingController;

import jp.talveria.unityplugin.admob.AdBannerController;

public class GameActivity extends Activity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new View(this));
    AdBannerController.tryCreateBanner(this, "publisher", "testDevice");
  }

  public void showLeaderboard(String highscore) {
    RankingController.showRanking(this, highscore);
  }
}
