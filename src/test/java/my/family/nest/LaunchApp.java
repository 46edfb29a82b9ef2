/*
 * Prints the status, reason and title of the response that the activity's WebViewClient serves for
 * the URL it loaded, then prints the script sent to the page once loading is reported finished.
 */
package my.family.nest;

import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app, for `mvn -q test -Dtest=LaunchApp`; Robolectric stands in for the device and its
 * WebView runs no page script. It launches MainActivity as the manifest declares it, then plays
 * WebView's part: it asks the activity's WebViewClient for the page the activity loaded, tells the
 * client that the page finished, and prints the script the activity dispatched to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
  @Test
  public void start() throws IOException {
    Host host = Host.launch();
    String url = host.web.getLastLoadedUrl();
    // The client itself is asked, as WebView would ask it, so the printed response is exactly what
    // the interception returns; a null response would fail on the next line.
    WebResourceResponse response = host.web.getWebViewClient()
      .shouldInterceptRequest(host.webView, Host.request(url, "GET", true));
    String page;
    try (InputStream data = response.getData()) {
      page = new String(data.readAllBytes(), StandardCharsets.UTF_8);
    }
    // DOTALL lets the title span lines, and the lazy group stops at the first closing tag; a page
    // with no title prints (none).
    Matcher title = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(page);
    System.out.println("GET " + url + " -> " + response.getStatusCode() + " "
      + response.getReasonPhrase() + ", title: " + (title.find() ? title.group(1).trim() : "(none)"));
    host.finishPage();
    System.out.println("Dispatched to the page: " + host.lastScript());
  }
}
