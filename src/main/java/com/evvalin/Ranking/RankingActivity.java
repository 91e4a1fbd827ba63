/*
 * Shows a full-screen leaderboard page in a WebView, with a nickname field and a button that
 * submits the high score passed in through the Intent. onCreate builds the ranking URL from the
 * Intent's "url" extra plus the language code and a per-install id, then lays out the page, the
 * field and the button. Pressing the button with a nickname shows a spinner and starts a worker
 * thread (run) that sends the score by HTTP GET. run records the outcome in network and
 * responseText and posts a message to handler, which on the main thread closes the spinner, saves
 * the nickname on success and shows an alert whose OK button reloads the ranking page.
 */
package com.evvalin.Ranking;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class RankingActivity extends Activity implements OnClickListener, Runnable {

  private WebView webView;
  private EditText nicknameField;
  private SharedPreferences preferences;

  /**
   * Language code, 0 for a Japanese default locale and 1 otherwise; set in onCreate, then sent as
   * the "l" parameter in both the page URL and the score request.
   */
  private static int language = 1;

  private ProgressDialog waitDialog;
  /**
   * Written by run on the worker thread and read by handler after its message arrives; false means
   * some step of the request or the body read failed.
   */
  private boolean network = true;
  private String responseText = null;
  private Thread thread;
  private String rankingUrl;
  private String highScore;
  private String userId;

  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Locale.JAPAN is ja_JP, and equals compares language, country and variant, so a default of
    // plain Japanese with no country takes the English branch.
    if (Locale.JAPAN.equals(Locale.getDefault())) {
      setTitle("ランキング");
      language = 0;
    } else {
      setTitle("LeaderBoard");
      language = 1;
    }

    Intent i = getIntent();
    rankingUrl = i.getStringExtra("url");
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    String nickname = preferences.getString("nickname", "");
    highScore = i.getStringExtra("saveHighScore");
    
    userId = id(this);
    rankingUrl = rankingUrl + "?l=" + language + "&d=" + userId;

    LinearLayout layout = new LinearLayout(this);
    layout.setBackgroundColor(Color.WHITE);
    layout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.FILL_PARENT));
    layout.setOrientation(LinearLayout.VERTICAL);

    webView = new WebView(this);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setVerticalScrollbarOverlay(true);
    webView.setWebViewClient(new WebViewClient() {
      // Any navigation from inside the page is handed to an external viewer through ACTION_VIEW,
      // and returning true stops the WebView from loading it itself.
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        final Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
        return true;
      }
    });
    webView.loadUrl(rankingUrl);
    // Weight 1.0 gives the WebView all the height left after the nickname field and the button.
    layout.addView(webView, new LinearLayout.LayoutParams(
        LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));

    nicknameField = new EditText(this);
    nicknameField.setTextColor(Color.DKGRAY);
    nicknameField.setInputType(InputType.TYPE_CLASS_TEXT);
    if (nickname == "") {
      if (language == 0) {
        nicknameField.setHint("ニックネーム");
      } else {
        nicknameField.setHint("nickname");
      }
    } else {
      nicknameField.setText(nickname);
    }
    layout.addView(nicknameField, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT));

    Button button = new Button(this);
    button.setBackgroundColor(Color.argb(255, 51, 153, 255));
    button.setTextColor(Color.WHITE);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    button.setOnClickListener(this);
    if (language == 0) {
      button.setText("ハイスコアを送信");
    } else {
      button.setText("Send highscore");
    }
    layout.addView(button, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT,
        LayoutParams.WRAP_CONTENT));

    setContentView(layout);

  }

  public void onClick(View v) {
    // An empty field only shows a warning and sends nothing; text made only of spaces still counts
    // as a nickname.
    if (nicknameField.getText().toString().length() < 1) {
      if (language == 0) {
        alertDialog("ニックネームを入力してください");
      } else {
        alertDialog("You must specify nickname");
      }
    } else {
      setWait();
    }
  }

  static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
  private static String uniqueID = null;

  /**
   * Returns a per-install id, reading it from a private preferences file the first time and, if
   * none is stored, generating a random UUID and committing it there. The result is cached in the
   * static field, and the method is synchronized, so every caller in the process gets the same
   * value.
   */
  synchronized public static String id(Context context) {
      if (uniqueID == null) {
          SharedPreferences sharedPrefs = context.getSharedPreferences(
                  PREF_UNIQUE_ID, Context.MODE_PRIVATE);
          uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null);
          if (uniqueID == null) {
              uniqueID = UUID.randomUUID().toString();
              SharedPreferences.Editor editor = sharedPrefs.edit();
              editor.putString(PREF_UNIQUE_ID, uniqueID);
              editor.commit();
          }
      }
      return uniqueID;
  }

  /**
   * Built with no Looper argument while the activity is constructed on the main thread, so
   * handleMessage runs there and may touch dialogs and views.
   */
  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      // A message arriving after the activity has gone is dropped, so no dialog is shown on a dead
      // window.
      if (isDestroyed()) {
        return;
      }
      waitDialog.dismiss();
      waitDialog = null;
      if (!network) {
        alertDialog("Internet connection not available.");
      } else {
        // The nickname is stored only after a successful submit, which is what prefills the field
        // on the next onCreate.
        preferences.edit().putString("nickname", nicknameField.getText().toString()).commit();
        
        // The server's response body becomes the alert title.
        alertDialog(responseText);
      }
    }
  };

  /**
   * The spinner stays up until handler dismisses it; each call starts a fresh worker thread.
   */
  private void setWait() {
    waitDialog = new ProgressDialog(this);
    waitDialog.setMessage("loading...");
    waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    waitDialog.show();
    thread = new Thread(this);
    thread.start();
  }

  public void run() {
    // Reset first so a failure from an earlier submit does not carry over.
    network = true;
    try {
      Thread.sleep(1);

      Uri.Builder uriBuilder = new Uri.Builder();
      uriBuilder.scheme("http");
      uriBuilder.authority(Uri.parse(rankingUrl).getAuthority());
      uriBuilder.path("/pooldive/ranking/sendScore.php");
      uriBuilder.appendQueryParameter("l", "" + language);
      uriBuilder.appendQueryParameter("d", userId);
      uriBuilder.appendQueryParameter("s", "" + highScore);
      uriBuilder.appendQueryParameter("n", nicknameField.getText().toString());
      String uri = uriBuilder.toString();
      
      HttpClient httpClient = new DefaultHttpClient();
      HttpParams params = httpClient.getParams();
      // Ten-second limits on connecting and on waiting for data, so a stalled server ends as a
      // failure and the spinner is closed.
      HttpConnectionParams.setConnectionTimeout(params, 10000);
      HttpConnectionParams.setSoTimeout(params, 10000);
      HttpUriRequest httpRequest = new HttpGet(uri);
      HttpResponse httpResponse = null;
      try {
        httpResponse = httpClient.execute(httpRequest);
      } catch (ClientProtocolException exception) {
        network = false;
      } catch (IOException exception) {
        network = false;
      }

      // Only status 200 counts as success; no response or any other status sets network false, so
      // handler shows the connection message instead of responseText.
      if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
        HttpEntity httpEntity = httpResponse.getEntity();
        try {

          responseText = EntityUtils.toString(httpEntity);

        } catch (ParseException | IllegalArgumentException exception) {
          network = false;
        } catch (IOException exception) {
          network = false;
        } finally {
          try {
            // Releases the entity's stream; an IOException here also marks the submit as failed
            // even when the text was already read.
            httpEntity.consumeContent();
          } catch (IOException exception) {
            network = false;
          }
        }
      } else {
        network = false;
      }

      // Each submit creates its own client, so its connections are closed here.
      httpClient.getConnectionManager().shutdown();

    } catch (InterruptedException e) {
    }
    // Sent after every attempt, successful or not; it is the only thing that closes the spinner.
    handler.sendEmptyMessage(0);
  }

  /**
   * Shows the message as the title of a dialog that cannot be cancelled, so only OK closes it, and
   * OK reloads the ranking page so a new score becomes visible.
   */
  public void alertDialog(String message) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
    alertDialogBuilder.setTitle(message);
    alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        webView.loadUrl(rankingUrl);
      }
    });
    alertDialogBuilder.setCancelable(false);
    final AlertDialog alertDialog = alertDialogBuilder.create();
    alertDialog.show();
  }

}
