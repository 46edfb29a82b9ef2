/*
 * Test helper that drives MainActivity under Robolectric the way Android and WebView would. Each
 * Host wraps one ActivityController and caches that activity, its WebView and the WebView's
 * shadow, so recreating the activity yields a new Host. Tests launch or ready a Host, then call
 * the bridge, read the last evaluated script, or feed fake requests to the WebViewClient.
 */
package my.family.nest;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the Android host's part for MainActivity under Robolectric, whose WebView runs no page
 * script: it starts the activity, finishes the page load and calls the NestAndroid bridge as the
 * page would.
 */
final class Host {
  static final String START_URL = "https://appassets.androidplatform.net/assets/www/index.html";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView webView;
  final ShadowWebView web;

  private Host(ActivityController<MainActivity> controller) {
    this.controller = controller;
    activity = controller.get();
    // Expects the content root's first child to be a ViewGroup whose own first child is the
    // WebView; the cast fails if the layout changes.
    webView = (WebView) root(activity).getChildAt(0);
    web = shadowOf(webView);
  }

  /** Creates, starts and resumes MainActivity, as Android does at launch. */
  static Host launch() {
    return new Host(Robolectric.buildActivity(MainActivity.class).create().start().resume());
  }

  /** Launches the app and tells its WebViewClient that the page finished loading. */
  static Host ready() {
    return launch().finishPage();
  }

  /** Recreates the activity, as Android does after a process or configuration restart. */
  Host recreate() {
    return new Host(controller.recreate());
  }

  Host finishPage() {
    // Called by hand because the shadow WebView never loads the page itself, so any behaviour that
    // waits for page readiness starts only here.
    web.getWebViewClient().onPageFinished(webView, START_URL);
    return this;
  }

  static ViewGroup root(MainActivity activity) {
    return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
  }

  /** Calls a NestAndroid method the way WebView does, through the registered object. */
  Object bridge(String name, Object... arguments) throws Exception {
    Object bridge = web.getJavascriptInterface("NestAndroid");
    // Matches by name only, so the first declared method with that name is invoked, and the
    // arguments must fit its parameters or invoke throws.
    for (Method method : bridge.getClass().getDeclaredMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(bridge, arguments);
      }
    }
    throw new NoSuchMethodException(name);
  }

  String lastScript() {
    return web.getLastEvaluatedJavascript();
  }

  /**
   * Minimal request with no headers, no redirect and no gesture, enough for shouldInterceptRequest
   * and shouldOverrideUrlLoading.
   */
  static WebResourceRequest request(String url, String method, boolean mainFrame) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return mainFrame; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return false; }
      public String getMethod() { return method; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }
}
