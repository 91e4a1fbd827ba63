package com.evvalin.Ranking;

import android.webkit.WebViewClient;

public class WebViewClientLinkSet extends WebViewClient {
}
