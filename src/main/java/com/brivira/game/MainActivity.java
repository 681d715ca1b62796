package com.brivira.game;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/** Écran unique : la WebView du jeu, avec le pont natif sous le nom "Android". */
public class MainActivity extends Activity {

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    WebView web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    web.addJavascriptInterface(new AndroidBridge(this, web), "Android");
    web.loadUrl("file:///android_asset/index.html");
    setContentView(web);
  }
}
