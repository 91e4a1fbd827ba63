/*
 * Runs the ranking screen under Robolectric against a fresh in-process ScoreServer, started before
 * each test and stopped after, with the ranking.server system property set to its address. launch
 * opens the screen the way a game does, through RankingController.showRanking, and then builds
 * RankingActivity from the recorded Intent. The helpers find the views by position in the first
 * content child: the WebView, the nickname field and the button. awaitTitle waits out the progress
 * dialog, and page fetches the ranking HTML straight from the server to check what it stored.
 */
package com.evvalin.Ranking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import scoreserver.ScoreServer;

@RunWith(RobolectricTestRunner.class)
public class RankingActivityTest {

  private ScoreServer server;
  private String rankingUrl;

  @Before
  public void startServer() throws IOException {
    // Port 0 lets the system pick a free port, which getPort reads back, so the property and
    // rankingUrl both use the real one.
    server = new ScoreServer(0);
    System.setProperty("ranking.server", "127.0.0.1:" + server.getPort());
    // The slash at the end lets a query such as ?l=1&d=id be appended directly.
    rankingUrl = "http://127.0.0.1:" + server.getPort() + "/pooldive/ranking/";
  }

  @After
  public void stopServer() {
    server.stop();
    // Cleared so the address of a stopped server does not carry over into a later test.
    System.clearProperty("ranking.server");
  }

  @Test
  public void showsRankingPageWithKeptDeviceIdAndRefusesEmptyNickname() throws Exception {
    RankingActivity activity = launch("1200");
    String id = RankingActivity.id(activity);
    // The id must be the same from the activity and from the application context, and it must be a
    // canonical UUID: fromString and toString give the same string back only for the lowercase
    // 8-4-4-4-12 form.
    assertEquals(UUID.fromString(id).toString(), RankingActivity.id(activity.getApplicationContext()));
    // l=1 under the default English locale, where the Japanese test expects l=0.
    String query = "?l=1&d=" + id;
    assertEquals(rankingUrl + query, shadowOf(webView(activity)).getLastLoadedUrl());
    assertEquals("nickname", text(activity, 1).getHint().toString());
    assertEquals("Send highscore", text(activity, 2).getText().toString());
    assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

    text(activity, 2).performClick();
    assertEquals("You must specify nickname", awaitTitle());
    // An empty nickname gives an alert and sends nothing, so the server's ranking list still has
    // no entries.
    assertFalse(page(query).contains("<li>"));
    // A second launch loads the same URL, so the device id is kept between launches.
    assertEquals(rankingUrl + query, shadowOf(webView(launch("1200"))).getLastLoadedUrl());
  }

  @Test
  public void sendsScoreShowsReplySavesNicknameAndReloadsOnOk() throws Exception {
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // commit writes the value before launch, so the screen can be checked for showing the saved
    // nickname in the field.
    preferences.edit().putString("nickname", "alice").commit();
    RankingActivity activity = launch("1200");
    assertEquals("alice", text(activity, 1).getText().toString());

    text(activity, 1).setText("bob");
    text(activity, 2).performClick();
    // Checked right after the click, before the looper runs the reply, while the progress dialog
    // is still up.
    assertEquals("loading...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
    assertEquals("bob 1200 points: rank 1 of 1", awaitTitle());
    assertEquals("bob", preferences.getString("nickname", ""));
    String query = "?l=1&d=" + RankingActivity.id(activity);
    // The server marks the entry of the querying device with " *", so this proves the score was
    // stored under this screen's id.
    assertTrue(page(query).contains("<li>bob 1200 *</li>"));

    // Blanking the WebView first means the URL check below can pass only if pressing OK reloaded
    // the ranking page.
    webView(activity).loadUrl("about:blank");
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(rankingUrl + query, shadowOf(webView(activity)).getLastLoadedUrl());
  }

  @Test
  @Config(qualifiers = "ja-rJP")
  public void speaksJapaneseUnderJapaneseLocale() throws Exception {
    RankingActivity activity = launch("300");
    assertEquals(rankingUrl + "?l=0&d=" + RankingActivity.id(activity), shadowOf(webView(activity)).getLastLoadedUrl());
    assertEquals("ニックネーム", text(activity, 1).getHint().toString());
    assertEquals("ハイスコアを送信", text(activity, 2).getText().toString());

    text(activity, 2).performClick();
    assertEquals("ニックネームを入力してください", awaitTitle());
    text(activity, 1).setText("はな");
    text(activity, 2).performClick();
    assertEquals("はな さん 300 点: 1 位 / 1 人", awaitTitle());

    // Changing the default Locale alone switches the next launched screen to English.
    Locale.setDefault(Locale.US);
    assertEquals("Send highscore", text(launch("300"), 2).getText().toString());
  }

  @Test
  public void reportsMissingConnectionThenSendsOnRetry() throws Exception {
    // With the server stopped, the send fails, and the nickname must not be saved.
    server.stop();
    RankingActivity activity = launch("50");
    text(activity, 1).setText("carol");
    text(activity, 2).performClick();
    assertEquals("Internet connection not available.", awaitTitle());
    assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("nickname", ""));

    // A new server on the same port taken from rankingUrl starts with no scores, so the retry
    // ranks 1 of 1.
    server = new ScoreServer(Uri.parse(rankingUrl).getPort());
    text(activity, 2).performClick();
    assertEquals("carol 50 points: rank 1 of 1", awaitTitle());

    // ScoreServer.handle is synchronized on the server, so holding this monitor keeps the reply
    // back while the screen is recreated and its windows are closed; the reply then arrives for a
    // destroyed screen.
    synchronized (server) {
      text(activity, 2).performClick();
      activity.recreate();
      // the reply waits; Android closes a destroyed screen's windows
      WindowManagerGlobal.getInstance().closeAll(activity.getActivityToken(), "", "");
      shadowOf(Looper.getMainLooper()).idle();
    }
    // Waits up to 300 × 50 ms, about 15 s, until the late reply posts work to the main looper,
    // then runs that work; the test passes if it does not throw.
    for (int tries = 0; tries < 300 && shadowOf(Looper.getMainLooper()).isIdle(); tries++) {
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void linksOpenOutsideTheWebView() {
    RankingActivity activity = launch("1");
    // true means the WebView does not load the link itself; the ACTION_VIEW Intent checked below
    // opens it instead.
    assertTrue(shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), "http://example.com/news"));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertEquals(Uri.parse("http://example.com/news"), intent.getData());
  }

  private RankingActivity launch(String highscore) {
    // A bare Activity plays the game's part; it only records the Intent, so the screen is built
    // from that Intent by hand.
    Activity game = Robolectric.buildActivity(Activity.class).setup().get();
    RankingController.showRanking(game, highscore);
    return Robolectric.buildActivity(RankingActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
  }

  private static ViewGroup layout(Activity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  private static WebView webView(Activity activity) {
    return (WebView) layout(activity).getChildAt(0);
  }

  private static TextView text(Activity activity, int index) {
    return (TextView) layout(activity).getChildAt(index);
  }

  private static String awaitTitle() throws InterruptedException {
    // Polls while a progress dialog is the latest one and idles the looper each time so the
    // reply's result runs; if about 15 s pass, the AlertDialog cast below fails.
    for (int tries = 0; tries < 300 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; tries++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString();
  }

  private String page(String query) throws IOException {
    try (InputStream in = new URL(rankingUrl + query).openStream()) {
      // The server writes its body as UTF-8, which the Japanese names need.
      return new String(in.readAllBytes(), "UTF-8");
    }
  }
}
