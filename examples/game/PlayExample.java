/*
 * Runs the example under Robolectric, Android's stand-in, playing Android's and the player's
 * part (see the README). It is no test: the test command's includes leave it out.
 */
package game;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvalin.Ranking.RankingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayExample {

  @Test
  public void play() throws InterruptedException {
    GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
    // Runs what onCreate posted to the main looper, so a banner added by a posted task is in place
    // before the lookup.
    shadowOf(Looper.getMainLooper()).idle();
    // If no view has this id, findViewById gives null and the print below throws a
    // NullPointerException.
    View banner = game.findViewById(0x661AD306);
    System.out.println("Banner: " + banner.getClass().getName() + ", " + banner.getWidth() + "x" + banner.getHeight()
        + " px, y " + banner.getTop() + " to " + ((View) banner.getParent()).getHeight() + " (bottom)");

    // If the score property is not set, this passes null on.
    game.showLeaderboard(System.getProperty("score"));
    // showLeaderboard only records the Intent on the game's shadow; building RankingActivity from
    // it opens the screen, and the first child of its content view is the layout.
    ViewGroup layout = (ViewGroup) ((ViewGroup) Robolectric.buildActivity(RankingActivity.class, shadowOf(game).getNextStartedActivity())
        .setup().get().findViewById(android.R.id.content)).getChildAt(0);
    // Child 0 is the WebView, 1 the nickname field and 2 the send button.
    TextView nickname = (TextView) layout.getChildAt(1);
    TextView button = (TextView) layout.getChildAt(2);
    System.out.println("WebView loads: " + shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
    System.out.println("Nickname field: text \"" + nickname.getText() + "\", hint \"" + nickname.getHint() + "\"");
    System.out.println("Button: " + button.getText());

    nickname.setText(System.getProperty("nickname", ""));
    button.performClick();
    // Polls up to 300 × 50 ms, about 15 s, while a progress dialog is the latest, idling the
    // looper so the reply's result runs; if time runs out, the AlertDialog cast below fails.
    for (int tries = 0; tries < 300 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; tries++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    System.out.println("Alert: " + shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
  }
}
