package my.family.nest;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private static final String BASE = "https://appassets.androidplatform.net/assets/www/";

  @Test
  public void startServesTheBundledPageOnly() {
    Host host = Host.launch();
    assertEquals(Host.START_URL, host.web.getLastLoadedUrl());
    WebViewClient client = host.web.getWebViewClient();
    WebResourceResponse page = client.shouldInterceptRequest(host.webView, Host.request(Host.START_URL, "GET", true));
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    assertTrue(page.getResponseHeaders().get("Content-Security-Policy").contains("script-src 'self'"));
    assertEquals(403, client.shouldInterceptRequest(host.webView,
      Host.request("https://appassets.androidplatform.net/assets/other.html", "GET", true)).getStatusCode());
    assertEquals(403, client.shouldInterceptRequest(host.webView, Host.request(Host.START_URL, "POST", true)).getStatusCode());
    assertTrue(client.shouldOverrideUrlLoading(host.webView, Host.request("https://example.com/", "GET", true)));
    assertFalse(client.shouldOverrideUrlLoading(host.webView, Host.request(Host.START_URL, "GET", true)));
  }

  @Test
  public void assetPathsOutsideTheRulesAreRefused() {
    Host host = Host.launch();
    assertEquals(200, status(host, BASE + "app.js"));
    String[] forbidden = {BASE + "%2e%2e/x.js", BASE + "a\\b.js", BASE + "a//b.js",
      BASE + "../www/app.js", BASE, BASE + "app.js?v=1",
      "https://appassets.androidplatform.net:8443/assets/www/app.js"};
    for (String url : forbidden) assertEquals(url, 403, status(host, url));
    assertEquals(404, status(host, BASE + "notes.txt"));
    assertEquals(404, status(host, BASE + "missing.js"));
  }

  private static int status(Host host, String url) {
    return host.web.getWebViewClient().shouldInterceptRequest(host.webView, url).getStatusCode();
  }

  @Test
  public void exportCsvWritesTheDocumentAndReportsSuccess() throws Exception {
    Host host = Host.ready();
    String csv = "date,category,amount,note\r\n2026-12-01,Food,4.50,\"bread, milk\"\r\n";
    host.bridge("saveFile", csv, "text/csv", "nest-expenses-2026-12-01.csv");
    ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("text/csv", picker.intent.getType());
    assertEquals("nest-expenses-2026-12-01.csv", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

    Uri document = Uri.parse("content://documents/export.csv");
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    shadowOf(host.activity.getContentResolver()).registerOutputStream(document, written);
    shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(document));
    awaitScript(host, "nest:export-result");
    assertArrayEquals(csv.getBytes(StandardCharsets.UTF_8), written.toByteArray());
    assertTrue(host.lastScript().contains("success:true"));

    host.bridge("saveFile", "a,b\n1\n", "text/csv", "ragged.csv");
    assertTrue(host.lastScript().contains("success:false"));
    assertTrue(host.lastScript().contains("The export is not valid CSV."));
    assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
  }

  /** Runs the main looper until the writer thread's result reaches the page. */
  private static void awaitScript(Host host, String event) throws InterruptedException {
    for (int tries = 0; tries < 200; tries += 1) {
      shadowOf(Looper.getMainLooper()).idle();
      if (host.lastScript() != null && host.lastScript().contains(event)) return;
      Thread.sleep(10);
    }
    throw new AssertionError("No " + event + " event reached the page");
  }

  @Test
  public void downloadBackupAcceptsJsonOnly() throws Exception {
    Host host = Host.ready();
    host.bridge("saveFile", "{\"version\":1,\"categories\":[],\"expenses\":[]}", "application/json", "nest-backup.json");
    Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals("application/json", picker.getType());
    assertEquals("nest-backup.json", picker.getStringExtra(Intent.EXTRA_TITLE));
    shadowOf(host.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertTrue(host.lastScript().contains("Export cancelled."));

    host.bridge("saveFile", "{version:1}", "application/json", "nest-backup.json");
    assertTrue(host.lastScript().contains("The backup is not valid JSON."));
    assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
  }

  /** Sends one export through the bridge: the picker's title when it opens (then cancelled), else the refusal. */
  private static String export(Host host, String content, String mime, String name) throws Exception {
    host.bridge("saveFile", content, mime, name);
    ShadowActivity.IntentForResult picker = shadowOf(host.activity).getNextStartedActivityForResult();
    if (picker == null) return host.lastScript().replaceAll(".*message:\"(.*)\"}.*", "$1");
    shadowOf(host.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
    return "picker " + picker.intent.getType() + " " + picker.intent.getStringExtra(Intent.EXTRA_TITLE);
  }

  @Test
  public void exportValidationRules() throws Exception {
    Host host = Host.ready();
    String unsupported = "Only UTF-8 CSV and JSON exports are supported.";
    assertEquals("picker text/csv a.csv", export(host, "a\n", " TEXT/CSV; Charset=UTF-8", "a.csv"));
    assertEquals("picker application/json a.json", export(host, "[]", "application/json;charset=\"utf-8\"", "a.json"));
    assertEquals(unsupported, export(host, "a\n", "text/csv;charset=latin1", "a.csv"));
    assertEquals(unsupported, export(host, "a\n", "text/plain", "a.csv"));
    assertEquals("The export must contain plain text.", export(host, "a\u0001\n", "text/csv", "a.csv"));
    assertEquals("The export contains invalid text.", export(host, "a\ud800\n", "text/csv", "a.csv"));
    assertEquals("picker text/csv a.csv", export(host, "\ufeffa,\"b\"\"c\r\nd\"\r\n1,2\r\n", "text/csv", "a.csv"));
    assertEquals("The export is not valid CSV.", export(host, "a\"b,c\n", "text/csv", "a.csv"));
    assertEquals("The export is not valid CSV.", export(host, "\"a\"b,c\n", "text/csv", "a.csv"));
    assertEquals("The export is not valid CSV.", export(host, "\"a,b\n", "text/csv", "a.csv"));
    assertEquals("The backup is not valid JSON.", export(host, "\"text\"", "application/json", "a.json"));
    assertEquals("picker application/json a.json", export(host, "[".repeat(128) + "]".repeat(128), "application/json", "a.json"));
    assertEquals("The backup is not valid JSON.", export(host, "[".repeat(129) + "]".repeat(129), "application/json", "a.json"));
    assertEquals("The export is empty or exceeds the 10 MB limit.", export(host, "", "text/csv", "a.csv"));
    assertEquals("picker text/csv _My report.v2.csv", export(host, "a\n", "text/csv", "../My report.v2.csv"));
    assertEquals("picker application/json nest-export.json", export(host, "{}", "application/json", "..."));
  }

  @Test
  public void restoreBackupHandsTheChosenDocumentToThePage() {
    Host host = Host.ready();
    AtomicReference<Uri[]> chosen = new AtomicReference<>();
    ValueCallback<Uri[]> callback = chosen::set;
    assertTrue(host.web.getWebChromeClient().onShowFileChooser(host.webView, callback, null));
    Intent picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    assertEquals("application/json", picker.getType());
    Uri backup = Uri.parse("content://documents/nest-backup.json");
    shadowOf(host.activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(backup));
    assertArrayEquals(new Uri[] {backup}, chosen.get());

    chosen.set(new Uri[0]);
    host.web.getWebChromeClient().onShowFileChooser(host.webView, callback, null);
    picker = shadowOf(host.activity).getNextStartedActivityForResult().intent;
    shadowOf(host.activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
    assertNull(chosen.get());
  }

  @Test
  public void notificationSettingsOpenForThisApp() throws Exception {
    Host host = Host.ready();
    host.bridge("openReminderSettings");
    Intent settings = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals("my.family.nest", settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void backIsConsumedOnlyWhenThePageSaysSo() {
    Host host = Host.ready();
    host.activity.onBackPressed();
    assertTrue(host.lastScript().contains("confirm-dialog"));
    host.web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
    assertFalse(host.activity.isFinishing());
    host.activity.onBackPressed();
    host.web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void interruptedExportIsReportedAfterRecreation() throws Exception {
    Host host = Host.ready();
    host.bridge("saveFile", "a,b\n", "text/csv", "a.csv");
    Host recreated = host.recreate();
    assertNull(ShadowToast.getTextOfLatestToast());
    recreated.finishPage();
    assertEquals("The app restarted before the export finished. Please export again.",
      ShadowToast.getTextOfLatestToast());
  }

  @Test
  @Config(qualifiers = "night")
  public void darkModeTakesTheNightChromeColours() {
    MainActivity activity = Host.launch().activity;
    assertEquals(0xFF161A18, activity.getWindow().getStatusBarColor());
    int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
    assertEquals(0, flags & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
  }

  @Test
  public void lostWebViewIsReplacedByTheErrorText() {
    Host host = Host.ready();
    assertTrue(host.web.getWebViewClient().onRenderProcessGone(host.webView, null));
    View shown = Host.root(host.activity).getChildAt(0);
    assertTrue(shown instanceof TextView);
    assertTrue(((TextView) shown).getText().toString().startsWith("Android System WebView stopped."));
    assertTrue(host.web.wasDestroyCalled());
  }
}
