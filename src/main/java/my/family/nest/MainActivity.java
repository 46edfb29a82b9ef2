/*
 * Hosts a bundled offline web app in a WebView that may load only GET requests for assets under
 * one fixed https origin. Those requests are answered from the APK's assets with strict security
 * headers, and everything else is denied. Page script reaches native code through a bridge object
 * to save CSV or JSON exports through the system save picker, pick a backup through the file
 * chooser, and configure a daily reminder. Native results go back to the page as DOM CustomEvents
 * dispatched with evaluateJavascript. The shared flags pageReady, pickerOpen, writingDocument,
 * pendingExport and importCallback keep document actions from overlapping, and saved-state flags
 * tell a recreated page that an export or import was lost. A fatal error view replaces the WebView
 * when it cannot be created, fails to load, or its renderer dies.
 */
package my.family.nest;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Host of the only origin the page may use; network loads are blocked, so every request to it
     * is answered locally by localResponse.
     */
    private static final String HOST = "appassets.androidplatform.net";
    /**
     * Public path prefix that assetName strips and maps to the asset key "www/…", so
     * "/assets/www/app.js" becomes "www/app.js".
     */
    private static final String ASSET_PREFIX = "/assets/www/";
    /**
     * The one URL that isMainDocument accepts as a main-frame document, because it maps to the
     * asset key "www/index.html".
     */
    private static final String START_URL = "https://" + HOST + "/assets/www/index.html";
    /**
     * 10 * 1024 * 1024 = 10485760. validateExport applies it twice: first to the UTF-16 length,
     * then to the UTF-8 byte count. The second check matters because one char can encode to up to
     * three bytes, so four million such chars pass the first check but fail the second.
     */
    private static final int MAX_EXPORT_BYTES = 10 * 1024 * 1024;
    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell their own
     * results apart.
     */
    private static final int CREATE_DOCUMENT = 4101;
    private static final int OPEN_DOCUMENT = 4102;
    private static final int NOTIFICATION_PERMISSION = 5203;
    /**
     * Sent with every local response by securityHeaders. Scripts, fonts and styles may come only
     * from the same origin, images also from data: URLs, and connect-src 'none' blocks fetch and
     * XHR from the page.
     */
    private static final String CSP =
            "default-src 'self'; script-src 'self'; style-src 'self' 'unsafe-inline'; "
            + "font-src 'self'; connect-src 'none'; img-src 'self' data:; "
            + "form-action 'none'; object-src 'none'; frame-src 'none'; "
            + "frame-ancestors 'none'; base-uri 'none'; worker-src 'none'";

    /**
     * A single thread, so exports are written one at a time and off the UI thread. After shutdown
     * in onDestroy, execute throws RejectedExecutionException, which onActivityResult reports as
     * an interrupted export.
     */
    private final ExecutorService documentWriter = Executors.newSingleThreadExecutor();

    private FrameLayout root;
    private WebView webView;
    /**
     * The validated export waiting for the save picker's result. It is set in beginExport and
     * cleared when the CREATE_DOCUMENT result arrives or the launch fails.
     */
    private PendingExport pendingExport;
    /**
     * The WebView's file chooser callback. finishImport clears it before invoking it, so each
     * callback receives a value only once.
     */
    private ValueCallback<Uri[]> importCallback;
    /**
     * True only after the main document has finished loading. Bridge replies, pickers and back
     * handling all check it first.
     */
    private boolean pageReady;
    /**
     * Set while a system picker activity has been launched and its result has not yet arrived.
     */
    private boolean pickerOpen;
    /**
     * Set on the UI thread before a write is submitted and cleared on the UI thread once
     * writeExport finishes. Both document actions refuse to start while it is set.
     */
    private boolean writingDocument;
    private boolean destroyed;
    /**
     * Drops extra back presses while the page is still answering the previous one.
     */
    private boolean backInProgress;
    /**
     * Restored from saved state. It is reported once, either when the page finishes loading or
     * when a stale picker result arrives.
     */
    private boolean lostExport;
    private boolean lostImport;
    /**
     * Kept so applyChromeColors can recolor the error text after a configuration change.
     */
    private TextView fatalErrorView;
    // Written by Android's permission callback and read by the JavaScript bridge.
    private volatile boolean reminderPermissionPending;

    @SuppressWarnings("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Lets the keyboard resize the window on versions before R; from R on, configureInsets
        // pads the root by the keyboard inset instead.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Contrast enforcement is turned off so the bars show exactly the chrome_background
            // color set in applyChromeColors.
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
        // The root must exist before configureInsets attaches its listener to it.
        // applyChromeColors also colors it here, since it skips only null views.
        root = new FrameLayout(this);
        applyChromeColors();
        setContentView(root);
        configureInsets();

        // Picks up actions that the previous instance had in flight when it was torn down;
        // onSaveInstanceState wrote these keys.
        if (state != null) {
            lostExport = state.getBoolean("export_interrupted", false);
            lostImport = state.getBoolean("import_interrupted", false);
        }

        // Creating a WebView can throw when its provider is missing or disabled, so runtime and
        // linkage errors both lead to the fatal error view instead of a crash.
        try {
            WebView.setWebContentsDebuggingEnabled(false);
            webView = new WebView(this);
            webView.setBackgroundColor(getColor(R.color.chrome_background));

            WebSettings settings = webView.getSettings();
            // JavaScript and DOM storage are on for the page itself. File and content access are
            // off and network loads are blocked, so only responses produced by OfflineClient reach
            // the page.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setAllowUniversalAccessFromFileURLs(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSafeBrowsingEnabled(true);
            settings.setBlockNetworkLoads(true);
            settings.setGeolocationEnabled(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setSupportMultipleWindows(false);
            settings.setMediaPlaybackRequiresUserGesture(true);

            webView.setWebViewClient(new OfflineClient());
            webView.setWebChromeClient(new DocumentChromeClient());
            // Every download attempt is refused with a hint; files leave the app only through the
            // bridge's saveFile.
            webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) ->
                    toast("Use Export CSV or Download backup to save a document."));
            // Exposed to page script as window.NestAndroid. removeJavascriptInterface in
            // disposeWebView detaches it again.
            webView.addJavascriptInterface(new NativeBridge(), "NestAndroid");
            root.addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.loadUrl(START_URL);
        } catch (RuntimeException | LinkageError problem) {
            showFatalError("Android System WebView is unavailable. Enable or update Android System "
                    + "WebView or Chrome in Settings, then reopen Ontet Duit.");
        }
    }

    /**
     * Reads the colors and bar style from the current resources and applies them to the window,
     * the root, the WebView and the error text. It is rerun on configuration changes so a new
     * light_system_bars value takes effect. The null checks are needed because onCreate calls it
     * before the WebView exists and it can run after disposal.
     */
    private void applyChromeColors() {
        // Apply the theme explicitly so the window background matches the chrome colors.
        getTheme().applyStyle(R.style.AppTheme, true);
        int background = getColor(R.color.chrome_background);
        int ink = getColor(R.color.chrome_ink);
        getWindow().setBackgroundDrawableResource(R.color.chrome_background);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        // Reads the existing flags and toggles only the two light-bar bits, so every other
        // visibility flag set on the decor view is kept.
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        boolean lightChrome = getResources().getBoolean(R.bool.light_system_bars);
        if (lightChrome) {
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        } else {
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (root != null) {
            root.setBackgroundColor(background);
        }
        if (webView != null) {
            webView.setBackgroundColor(background);
        }
        if (fatalErrorView != null) {
            fatalErrorView.setTextColor(ink);
        }
    }

    /**
     * From R on, the app draws edge to edge and the root is padded by the system-bar and cutout
     * insets. The bottom padding is the larger of the bar inset and the keyboard inset: for
     * example, a 48 px navigation bar and a 300 px keyboard give 300, and 48 once the keyboard
     * hides. Returning CONSUMED stops the WebView from applying the same insets again. Before R
     * nothing is installed here.
     */
    private void configureInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, keyboard.bottom));
                return WindowInsets.CONSUMED;
            });
            root.requestApplyInsets();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The resources may now be light or dark, so the colors are reapplied. The configuration
        // is forwarded to the WebView, and insets are requested again because the bars may have
        // changed size.
        applyChromeColors();
        if (webView != null) {
            webView.dispatchConfigurationChanged(newConfig);
        }
        if (root != null) {
            root.requestApplyInsets();
        }
    }

    /**
     * Answers every resource request from local assets and allows main-frame navigation only to
     * the local main document.
     */
    private final class OfflineClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // A request with nothing to check is refused rather than allowed through.
            if (request == null) {
                return denied(403);
            }
            return localResponse(request.getUrl(), request.getMethod());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // The legacy overload receives no method, so it is treated as GET; a null URL becomes
            // a null Uri, which localResponse denies.
            return localResponse(url == null ? null : Uri.parse(url), "GET");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning true cancels the navigation. Only a main-frame GET to the main document
            // proceeds, so links to other pages or external URLs do nothing.
            return request == null || !request.isForMainFrame() || !"GET".equals(request.getMethod())
                    || !isMainDocument(request.getUrl());
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The deprecated overload has no method or frame information, so it blocks any URL
            // that is not the main document.
            return url == null || !isMainDocument(Uri.parse(url));
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // pageReady is reset at every load start so bridge calls that arrive mid-load are
            // ignored. A load of any other URL is stopped as soon as it begins.
            pageReady = false;
            if (url == null || !isMainDocument(Uri.parse(url))) {
                view.stopLoading();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the local main document marks the page as ready.
            pageReady = url != null && isMainDocument(Uri.parse(url));
            if (!pageReady) {
                return;
            }
            // Interrupted actions from a previous instance are reported here, the first point at
            // which the page can receive events. Each flag is cleared before reporting, so the
            // loss is shown only once.
            if (lostExport) {
                lostExport = false;
                exportResult(false, "The app restarted before the export finished. Please export again.");
            }
            if (lostImport) {
                lostImport = false;
                toast("The app restarted before the backup was selected. Please restore again.");
            }
            // Sends the first reminder status so the page can render it without polling.
            emitReminderStatus(null);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Certificate errors are always cancelled, never allowed to proceed.
            handler.cancel();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only a failure of the main frame is fatal; a failed subresource leaves the page
            // running.
            if (request != null && request.isForMainFrame()) {
                showFatalError("Ontet Duit could not open its local app. Close and reopen Ontet Duit.");
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
            // For example, a missing index.html yields denied(404) from localResponse and lands
            // here.
            if (request != null && request.isForMainFrame()) {
                showFatalError("Ontet Duit's bundled app could not be opened. Please reinstall Ontet Duit.");
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true keeps the app process alive. The dead WebView must not be used again,
            // and showFatalError destroys it through disposeWebView.
            showFatalError("Android System WebView stopped. Close and reopen Ontet Duit to continue.");
            return true;
        }
    }

    private final class DocumentChromeClient extends WebChromeClient {
        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every camera, microphone or other media permission request from the page is denied.
            request.deny();
        }

        @Override
        public boolean onShowFileChooser(
                WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // While another action is running or the page is not ready, the callback still gets
            // null. The WebView needs an answer before it will open another chooser, and returning
            // true means the callback has been handled.
            if (pickerOpen || writingDocument || !pageReady) {
                callback.onReceiveValue(null);
                toast("Finish the current document action, then try again.");
                return true;
            }
            // Complete any stale callback before replacing it.
            if (importCallback != null) {
                importCallback.onReceiveValue(null);
            }
            importCallback = callback;
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // The picker is limited to JSON documents whatever the page's accept attribute asks
            // for.
            intent.setType("application/json");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Set before the launch; each failure path below clears it and completes the callback
            // with null.
            pickerOpen = true;
            try {
                startActivityForResult(intent, OPEN_DOCUMENT);
            } catch (ActivityNotFoundException | SecurityException problem) {
                pickerOpen = false;
                finishImport(null);
                toast("No document picker is available. Enable the Files app, then try again.");
            } catch (RuntimeException problem) {
                pickerOpen = false;
                finishImport(null);
                toast("The backup picker could not be opened. Please try again.");
            }
            return true;
        }
    }

    /**
     * Its methods are called on the WebView's JavaScript thread, not the UI thread.
     */
    private final class NativeBridge {
        @JavascriptInterface
        public String getReminderStatus() {
            // The volatile flag is read once so the message and the pending value passed to
            // statusJson agree. The status is returned synchronously on the bridge thread.
            boolean pending = reminderPermissionPending;
            return ReminderController.statusJson(MainActivity.this,
                    pending ? "Finish the Android notification permission request." : null, pending);
        }

        @JavascriptInterface
        public void configureDailyReminder(boolean enabled, int hour, int minute) {
            // Work is moved to the UI thread; the time is range-checked there by
            // configureReminder.
            runOnUiThread(() -> configureReminder(enabled, hour, minute));
        }

        @JavascriptInterface
        public void openReminderSettings() {
            runOnUiThread(() -> {
                // Settings may be opened only for the local main document while this activity is
                // alive.
                if (!reminderPageReady()) {
                    return;
                }
                try {
                    startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
                } catch (RuntimeException exception) {
                    emitReminderStatus("Android notification Settings could not be opened.");
                }
            });
        }

        @JavascriptInterface
        public void saveFile(String content, String mimeType, String suggestedName) {
            PendingExport request;
            try {
                // Validation runs here on the bridge thread, so scanning up to 10 MB does not
                // block the UI. A failure is reported through exportResult on the UI thread.
                request = validateExport(content, mimeType, suggestedName);
            } catch (IllegalArgumentException problem) {
                runOnUiThread(() -> exportResult(false, problem.getMessage()));
                return;
            }
            // This method is called on WebView's background JavaScript thread; the picker
            // launch must happen on the UI thread.
            runOnUiThread(() -> beginExport(request));
        }
    }

    /**
     * Checks the ready flag and also the WebView's actual current URL, so a reply goes only to the
     * local main document.
     */
    private boolean reminderPageReady() {
        if (destroyed || isFinishing() || !pageReady || webView == null) {
            return false;
        }
        String url = webView.getUrl();
        return url != null && isMainDocument(Uri.parse(url));
    }

    private void configureReminder(boolean enabled, int hour, int minute) {
        if (!reminderPageReady()) {
            return;
        }
        // Accepts 0–23 and 0–59; for example, 24:00 or 7:60 is rejected with a message and no
        // change.
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            emitReminderStatus("Choose a valid reminder time.");
            return;
        }
        // While the permission prompt is open, further enable requests are refused. A disable
        // request is still honored and clears the pending flag.
        if (reminderPermissionPending && enabled) {
            emitReminderStatus("Finish the Android notification permission request.");
            return;
        }
        if (!enabled) {
            reminderPermissionPending = false;
        }
        try {
            String permission = ReminderController.permission(this);
            // On Android 13 and later with permission "not_requested", the time is saved with the
            // reminder off, the request is recorded and the prompt is shown.
            // onRequestPermissionsResult then turns the reminder on only if the permission is
            // granted.
            if (enabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && "not_requested".equals(permission)) {
                ReminderController.configure(this, false, hour, minute);
                ReminderController.markPermissionAsked(this);
                reminderPermissionPending = true;
                requestPermissions(
                        new String[] {Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFICATION_PERMISSION);
                emitReminderStatus("Allow notifications in the Android prompt to enable your reminder.");
                return;
            }
            ReminderController.configure(this, enabled, hour, minute);
            emitReminderStatus(null);
        } catch (RuntimeException problem) {
            // On failure the pending flag is cleared and the reminder is forced off, so it is
            // never left half enabled.
            reminderPermissionPending = false;
            try {
                ReminderController.configure(this, false, hour, minute);
            } catch (RuntimeException ignored) {
                // The status below reports the failure either way.
            }
            emitReminderStatus("The reminder could not be enabled. Please try again.");
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != NOTIFICATION_PERMISSION) {
            return;
        }
        // The flag is captured and cleared first. If a disable cleared it while the prompt was
        // open, the result only refreshes the status and does not turn the reminder back on.
        boolean completeRequest = reminderPermissionPending;
        reminderPermissionPending = false;
        if (completeRequest) {
            try {
                // The reminder is enabled only when the permission now reads "granted", using the
                // hour and minute read back through ReminderController.
                ReminderController.configure(this, "granted".equals(ReminderController.permission(this)),
                        ReminderController.hour(this), ReminderController.minute(this));
            } catch (RuntimeException problem) {
                emitReminderStatus("The reminder could not be enabled. Please try again.");
                return;
            }
        }
        emitReminderStatus(null);
    }

    /**
     * Sends the reminder status to the page as a nest:reminder-status event. An explicit error
     * message wins, then the pending-prompt message, then no message. The statusJson text is
     * embedded directly as the event's detail object.
     */
    private void emitReminderStatus(String error) {
        if (destroyed || isFinishing() || !pageReady || webView == null) {
            return;
        }
        boolean pending = reminderPermissionPending;
        String message = error != null ? error
                : (pending ? "Finish the Android notification permission request." : null);
        String detail = ReminderController.statusJson(this, message, pending);
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                + "'nest:reminder-status',{detail:" + detail + "}));", null);
    }

    private static PendingExport validateExport(String content, String mimeType, String suggestedName) {
        // The cheap UTF-16 length check runs before any encoding. An empty string is also
        // rejected, which lets validateCsv read the first char without a bounds check.
        if (content == null || content.isEmpty() || content.length() > MAX_EXPORT_BYTES) {
            throw new IllegalArgumentException("The export is empty or exceeds the 10 MB limit.");
        }
        if (mimeType == null || mimeType.length() > 128) {
            throw new IllegalArgumentException("Only UTF-8 CSV and JSON exports are supported.");
        }
        // Accepts, for example, "text/csv", "Application/JSON" or "text/csv; charset=\"utf-8\"".
        // It rejects "text/plain" and any other charset. The 128-char cap runs before the regex.
        String normalizedMime = mimeType.trim().toLowerCase(Locale.ROOT);
        if (!normalizedMime.matches(
                "(text/csv|application/json)(\\s*;\\s*charset\\s*=\\s*(utf-8|\"utf-8\"))?")) {
            throw new IllegalArgumentException("Only UTF-8 CSV and JSON exports are supported.");
        }
        // The stored MIME has its parameters dropped and is one of exactly two values, which also
        // fixes the file extension below.
        final String allowedMime = normalizedMime.startsWith("text/csv")
                ? "text/csv" : "application/json";
        for (int index = 0; index < content.length(); index += 1) {
            char value = content.charAt(index);
            if ((value < 0x20 && value != '\t' && value != '\n' && value != '\r') || value == 0x7f) {
                throw new IllegalArgumentException("The export must contain plain text.");
            }
            if (Character.isHighSurrogate(value)) {
                if (index + 1 == content.length()
                        || !Character.isLowSurrogate(content.charAt(index + 1))) {
                    throw new IllegalArgumentException("The export contains invalid text.");
                }
                index += 1;
            } else if (Character.isLowSurrogate(value)) {
                throw new IllegalArgumentException("The export contains invalid text.");
            }
        }
        // Because the text has no lone surrogates at this point, encoding to UTF-8 needs no
        // replacement bytes.
        byte[] encoded = content.getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_EXPORT_BYTES) {
            throw new IllegalArgumentException("The export exceeds the 10 MB limit.");
        }
        // The content must match its declared type, so a CSV labeled as JSON fails the JSON parse.
        if ("application/json".equals(allowedMime)) {
            validateJson(content);
        } else {
            validateCsv(content);
        }
        String extension = "application/json".equals(allowedMime) ? ".json" : ".csv";
        return new PendingExport(encoded, allowedMime, safeFilename(suggestedName, extension));
    }

    private static void validateJson(String content) {
        // Strict streaming parse of the whole document with a nesting limit of 128.
        try (JsonReader reader = new JsonReader(new StringReader(content))) {
            reader.setLenient(false);
            JsonToken first = reader.peek();
            // The top level must be an object or an array; a bare scalar such as 42 or "text" is
            // rejected.
            if (first != JsonToken.BEGIN_OBJECT && first != JsonToken.BEGIN_ARRAY) {
                throw new IOException("An object or array is required");
            }

            // depth counts the open containers. The 129th nested opening bracket or brace fails
            // the check before it is entered.
            int depth = 0;
            while (true) {
                // Each token is consumed in turn, and the non-lenient reader throws on any syntax
                // it does not accept, so reaching END_DOCUMENT means the whole text parsed.
                switch (reader.peek()) {
                    case BEGIN_ARRAY:
                        if (++depth > 128) {
                            throw new IOException("JSON is too deeply nested");
                        }
                        reader.beginArray();
                        break;
                    case BEGIN_OBJECT:
                        if (++depth > 128) {
                            throw new IOException("JSON is too deeply nested");
                        }
                        reader.beginObject();
                        break;
                    case END_ARRAY:
                        reader.endArray();
                        depth -= 1;
                        break;
                    case END_OBJECT:
                        reader.endObject();
                        depth -= 1;
                        break;
                    case NAME:
                        reader.nextName();
                        break;
                    case STRING:
                    case NUMBER:
                        reader.nextString();
                        break;
                    case BOOLEAN:
                        reader.nextBoolean();
                        break;
                    case NULL:
                        reader.nextNull();
                        break;
                    case END_DOCUMENT:
                        if (depth != 0) {
                            throw new IOException("Incomplete JSON");
                        }
                        return;
                    default:
                        throw new IOException("Invalid JSON");
                }
            }
        } catch (IOException | IllegalStateException problem) {
            throw new IllegalArgumentException("The backup is not valid JSON.");
        }
    }

    private static void validateCsv(String content) {
        int index = 0;
        // A leading byte-order mark is skipped; a CSV made of only a BOM counts as empty.
        if (content.charAt(index) == 0xfeff) {
            index += 1;
        }
        if (index == content.length()) {
            throw new IllegalArgumentException("The CSV is empty.");
        }

        // The states are field start, inside an unquoted field, inside quotes, and just after a
        // closing quote. A quote may open only at field start, "" inside quotes is an escaped
        // quote, and line breaks inside quotes are field data.
        final int field = 0, unquoted = 1, quoted = 2, afterQuote = 3;
        int state = field;
        int columns = 1;
        int expected = -1;
        boolean rowHasData = false;
        while (index < content.length()) {
            char value = content.charAt(index);
            if (state == quoted) {
                if (value == '"') {
                    if (index + 1 < content.length() && content.charAt(index + 1) == '"') {
                        index += 1;
                    } else {
                        state = afterQuote;
                    }
                }
                rowHasData = true;
            } else if (value == ',') {
                columns += 1;
                state = field;
                rowHasData = true;
            } else if (value == '\n' || value == '\r') {
                // Every row must have the column count of the first row. For "a,b\n1\n", the
                // second row has 1 column against 2 and is rejected; a blank line in the middle
                // also fails this way.
                if (expected != -1 && columns != expected) {
                    invalidCsv();
                }
                expected = columns;
                columns = 1;
                state = field;
                rowHasData = false;
                // CRLF is consumed as one line break, so it does not create an empty row.
                if (value == '\r' && index + 1 < content.length() && content.charAt(index + 1) == '\n') {
                    index += 1;
                }
            } else if (value == '"') {
                if (state != field) {
                    invalidCsv();
                }
                state = quoted;
                rowHasData = true;
            } else {
                // Text right after a closing quote, as in "a"b, is rejected; only a comma or a
                // line break may follow.
                if (state == afterQuote) {
                    invalidCsv();
                }
                state = unquoted;
                rowHasData = true;
            }
            index += 1;
        }
        // Fails on an unterminated quote. A last row without a trailing newline is checked only if
        // it has data, so a trailing line break does not count as an empty row. A single row with
        // no newline has nothing to compare against and passes.
        if (state == quoted || (rowHasData && expected != -1 && columns != expected)) {
            invalidCsv();
        }
    }

    /**
     * Always throws, which ends validation at the first bad character.
     */
    private static void invalidCsv() {
        throw new IllegalArgumentException("The export is not valid CSV.");
    }

    /**
     * Builds the suggested document name. Characters outside letters, digits, dot, underscore,
     * space and hyphen become "_", leading and trailing dots and spaces are trimmed, and the last
     * extension is dropped and replaced by the one matching the MIME. For example, "my:report.txt"
     * becomes "my_report.csv", and ".csv" is trimmed to "csv" and becomes "csv.csv". The name
     * falls back to "nest-export" and is capped at 100 chars before the extension.
     */
    private static String safeFilename(String suggestedName, String extension) {
        String source = suggestedName == null ? "nest-export" : suggestedName;
        if (source.length() > 256) {
            source = source.substring(0, 256);
        }
        String cleaned = source.replaceAll("[^A-Za-z0-9._ -]", "_")
                .replaceAll("^[. ]+|[. ]+$", "");
        int dot = cleaned.lastIndexOf('.');
        if (dot > 0) {
            cleaned = cleaned.substring(0, dot);
        }
        if (cleaned.isEmpty()) {
            cleaned = "nest-export";
        }
        if (cleaned.length() > 100) {
            cleaned = cleaned.substring(0, 100);
        }
        return cleaned + extension;
    }

    private void beginExport(PendingExport request) {
        // Readiness is checked again on the UI thread, because the page or activity may have
        // changed since the bridge call was made.
        if (destroyed || isFinishing()) {
            return;
        }
        String currentUrl = webView == null ? null : webView.getUrl();
        if (!pageReady || currentUrl == null || !isMainDocument(Uri.parse(currentUrl))) {
            exportResult(false, "The app is not ready. Please try the export again.");
            return;
        }
        if (pickerOpen || writingDocument || pendingExport != null) {
            exportResult(false, "Finish the current document action, then export again.");
            return;
        }
        // Set before the launch so the result can find it; each launch failure below clears it
        // again.
        pendingExport = request;

        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(request.mime);
        // The picker only proposes this name, and the user may change it.
        intent.putExtra(Intent.EXTRA_TITLE, request.name);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        pickerOpen = true;
        try {
            startActivityForResult(intent, CREATE_DOCUMENT);
        } catch (ActivityNotFoundException | SecurityException problem) {
            pendingExport = null;
            pickerOpen = false;
            exportResult(false, "No document picker is available. Enable the Files app, then try again.");
        } catch (RuntimeException problem) {
            pendingExport = null;
            pickerOpen = false;
            exportResult(false, "The save picker could not be opened. Please try again.");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pickerOpen is cleared for both request codes, since the picker has returned either way.
        if (requestCode == CREATE_DOCUMENT) {
            pickerOpen = false;
            PendingExport request = pendingExport;
            pendingExport = null;
            // The request is null when this instance never started the export, as after
            // recreation, because pendingExport is not saved. The restored loss flag is then
            // reported once.
            if (request == null) {
                if (lostExport) {
                    lostExport = false;
                    exportResult(false, "The app restarted before the export finished. Please export again.");
                }
                return;
            }
            if (resultCode != RESULT_OK) {
                exportResult(false, "Export cancelled.");
                return;
            }
            Uri uri = data == null ? null : data.getData();
            if (uri == null || !"content".equals(uri.getScheme())) {
                exportResult(false, "The selected document could not be opened. Please export again.");
                return;
            }
            // The flag is set before submission so no new document action can start while the
            // write is running.
            writingDocument = true;
            try {
                documentWriter.execute(() -> writeExport(uri, request));
            } catch (RejectedExecutionException problem) {
                writingDocument = false;
                exportResult(false, "The export was interrupted. Please export again.");
            }
        } else if (requestCode == OPEN_DOCUMENT) {
            pickerOpen = false;
            if (importCallback == null) {
                if (lostImport) {
                    lostImport = false;
                    toast("The app restarted before the backup was selected. Please restore again.");
                }
                return;
            }
            // A cancelled or empty result becomes null, and finishImport(null) tells the WebView
            // that nothing was chosen.
            Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
            if (resultCode == RESULT_OK && uri == null) {
                toast("The backup picker did not return a document. Please restore again.");
            }
            if (uri != null && !"content".equals(uri.getScheme())) {
                toast("That backup could not be opened. Choose a JSON document from Files.");
                uri = null;
            }
            finishImport(uri);
        }
    }

    private void writeExport(Uri uri, PendingExport request) {
        boolean success;
        // Runs on the documentWriter thread. Mode "wt" truncates, so overwriting a longer existing
        // file leaves no old bytes at the end.
        try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) {
                throw new IOException("No document stream");
            }
            output.write(request.content);
            output.flush();
            success = true;
        } catch (IOException | RuntimeException problem) {
            success = false;
        }
        final boolean savedSuccessfully = success;
        // The flag and the page are touched only on the UI thread, where the other document-action
        // checks read them.
        runOnUiThread(() -> {
            writingDocument = false;
            exportResult(savedSuccessfully, savedSuccessfully
                    ? "Saved " + request.name + "."
                    : "The document could not be saved. Check available space and try exporting again.");
        });
    }

    /**
     * Completes the chooser callback at most once and clears the field first. A null uri tells the
     * WebView that the selection was cancelled.
     */
    private void finishImport(Uri uri) {
        ValueCallback<Uri[]> callback = importCallback;
        importCallback = null;
        if (callback != null) {
            try {
                callback.onReceiveValue(uri == null ? null : new Uri[] {uri});
            } catch (RuntimeException problem) {
                toast("The backup could not be opened. Please restore again.");
            }
        }
    }

    private void exportResult(boolean success, String message) {
        if (destroyed || isFinishing()) {
            return;
        }
        // Failures are always shown as a toast. Success is toasted only when the page cannot
        // receive the event, since the page is expected to show it otherwise.
        if (!success) {
            toast(message);
        }
        if (!pageReady || webView == null) {
            if (success) {
                toast(message);
            }
            return;
        }
        // JSONObject.quote turns the message into a quoted, escaped string literal, so quotes or
        // line breaks in a file name cannot break the dispatched script.
        String detail = "{success:" + (success ? "true" : "false")
                + ",message:" + JSONObject.quote(message) + "}";
        webView.evaluateJavascript("window.dispatchEvent(new CustomEvent("
                + "'nest:export-result',{detail:" + detail + "}));", null);
    }

    @Override
    public void onBackPressed() {
        if (webView == null || !pageReady) {
            super.onBackPressed();
            return;
        }
        if (backInProgress) {
            return;
        }
        backInProgress = true;
        // Asks the page to close its topmost open layer in a fixed order: the confirm dialog
        // (through its cancel button), the category, quick-add and editor dialogs, the open mobile
        // sidebar (through a scrim click), and finally any hash other than #overview. The script
        // yields the string "true" when it handled the press.
        webView.evaluateJavascript(
                "(function(){var confirm=document.getElementById('confirm-dialog');"
                + "if(confirm&&confirm.open){var cancel=document.getElementById('confirm-cancel');"
                + "if(cancel)cancel.click();else confirm.close();return true;}"
                + "var category=document.getElementById('category-dialog');"
                + "if(category&&category.open){category.close();return true;}"
                + "var quickAdd=document.getElementById('quick-add-dialog');"
                + "if(quickAdd&&quickAdd.open){quickAdd.close();return true;}"
                + "var editor=document.getElementById('editor-dialog');"
                + "if(editor&&editor.open){editor.close();return true;}"
                + "var sidebar=document.getElementById('sidebar');"
                + "if(sidebar&&sidebar.classList.contains('is-open')){"
                + "var scrim=document.getElementById('mobile-scrim');if(scrim)scrim.click();return true;}"
                + "if(location.hash&&location.hash!=='#overview'){location.hash='overview';return true;}"
                + "return false;})()",
                value -> {
                    // The flag is cleared when the answer arrives. Anything other than "true"
                    // falls back to the default back action, which is called through
                    // MainActivity.super from inside the lambda.
                    backInProgress = false;
                    if (!destroyed && !"true".equals(value)) {
                        MainActivity.super.onBackPressed();
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // An export counts as interrupted if the picker result was pending, a write was running,
        // or an earlier loss was not yet reported, so the flag survives repeated recreation.
        state.putBoolean("export_interrupted",
                pendingExport != null || writingDocument || lostExport);
        state.putBoolean("import_interrupted", importCallback != null || lostImport);
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // ReminderController.reconcile runs on each resume before the status below is sent.
        ReminderController.reconcile(this, false);
        if (webView != null) {
            webView.onResume();
        }
        if (root != null) {
            root.requestApplyInsets();
        }
        // The status is refreshed in case the permission changed while the app was away, for
        // example in the Settings page opened by openReminderSettings.
        emitReminderStatus(null);
    }

    @Override
    protected void onDestroy() {
        // destroyed is set first so that toasts, events and late callbacks arriving after this
        // point are dropped.
        destroyed = true;
        finishImport(null);
        pendingExport = null;
        // shutdown lets a running write finish but refuses new ones; the write's UI callback then
        // finds destroyed set and does nothing.
        documentWriter.shutdown();
        disposeWebView();
        super.onDestroy();
    }

    /**
     * Detaches, unbinds the bridge, stops and destroys the WebView, then nulls the field so every
     * later null check skips it.
     */
    private void disposeWebView() {
        pageReady = false;
        if (webView != null) {
            root.removeView(webView);
            webView.removeJavascriptInterface("NestAndroid");
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    private void showFatalError(String message) {
        if (destroyed) {
            return;
        }
        // Pending picker state is abandoned, so a picker result that arrives later finds no
        // request and returns early.
        pendingExport = null;
        pickerOpen = false;
        finishImport(null);
        disposeWebView();
        root.removeAllViews();

        TextView error = new TextView(this);
        error.setText(message);
        error.setTextColor(getColor(R.color.chrome_ink));
        error.setTextSize(18);
        error.setGravity(Gravity.CENTER);
        // Converts 24 dp to pixels; at a density of 2.75 this gives 66.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        error.setPadding(padding, padding, padding, padding);
        root.addView(error, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fatalErrorView = error;
        toast(message);
    }

    private void toast(String message) {
        if (!destroyed) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isLocalOrigin(Uri uri) {
        return uri != null && "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getQuery() == null;
    }

    private static String assetName(Uri uri) {
        if (!isLocalOrigin(uri)) {
            return null;
        }
        String path = uri.getPath();
        // The bare prefix "/assets/www/" has no asset name and is refused.
        if (path == null || !path.startsWith(ASSET_PREFIX) || path.length() == ASSET_PREFIX.length()) {
            return null;
        }
        for (int index = 0; index < path.length(); index += 1) {
            char value = path.charAt(index);
            // Backslashes, percent signs and control chars are refused outright, so no escaped or
            // unusual form of a path reaches the asset key.
            if (value == '\\' || value == '%' || value < 0x20 || value == 0x7f) {
                return null;
            }
        }
        // Reject empty and dot segments before translating the public path to the asset key.
        String[] candidateSegments = path.split("/", -1);
        // Index 0 is the empty element before the leading "/". For example, "/assets/www/../x",
        // "/assets/www//a" and a trailing "/" all yield null.
        for (int segmentIndex = 1; segmentIndex < candidateSegments.length; segmentIndex += 1) {
            String segment = candidateSegments[segmentIndex];
            if (segment.isEmpty() || ".".equals(segment) || "..".equals(segment)) {
                return null;
            }
        }
        return "www/" + path.substring(ASSET_PREFIX.length());
    }

    private static boolean isMainDocument(Uri uri) {
        return "www/index.html".equals(assetName(uri));
    }

    /**
     * Error responses carry the same security headers as successful ones; any status other than
     * 404 is reported as "Forbidden".
     */
    private static WebResourceResponse denied(int status) {
        String reason = status == 404 ? "Not found" : "Forbidden";
        return new WebResourceResponse("text/plain", "UTF-8", status, reason, securityHeaders(),
                new ByteArrayInputStream(reason.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checks in order: GET only (403), a valid asset name (403), a known extension (404), then
     * opening the asset (404 on failure). An unknown extension is refused without touching the
     * assets.
     */
    private WebResourceResponse localResponse(Uri uri, String method) {
        if (!"GET".equals(method)) {
            return denied(403);
        }
        String name = assetName(uri);
        if (name == null) {
            return denied(403);
        }
        String mime = mimeType(name);
        if (mime == null) {
            return denied(404);
        }
        try {
            InputStream stream = getAssets().open(name);
            // Binary types get a null encoding; text types are declared as UTF-8. The WebView
            // reads the returned stream.
            boolean binary = "font/woff2".equals(mime) || "image/png".equals(mime)
                    || "image/jpeg".equals(mime);
            return new WebResourceResponse(mime, binary ? null : "UTF-8",
                    200, "OK", securityHeaders(), stream);
        } catch (IOException | RuntimeException problem) {
            return denied(404);
        }
    }

    private static String mimeType(String path) {
        // The extension match ignores case, so "LOGO.PNG" maps to image/png.
        String lower = path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html")) {
            return "text/html";
        }
        if (lower.endsWith(".js")) {
            return "application/javascript";
        }
        if (lower.endsWith(".css")) {
            return "text/css";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        return null;
    }

    private static Map<String, String> securityHeaders() {
        // A new map is built for each response.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Security-Policy", CSP);
        headers.put("X-Content-Type-Options", "nosniff");
        headers.put("Cache-Control", "no-store");
        headers.put("Referrer-Policy", "no-referrer");
        headers.put("Cross-Origin-Resource-Policy", "same-origin");
        return headers;
    }

    /**
     * Holds the encoded bytes, the normalized MIME type and the final file name. It is built on
     * the bridge thread, kept on the UI thread until the picker returns, and read on the writer
     * thread.
     */
    private static final class PendingExport {
        final byte[] content;
        final String mime;
        final String name;

        PendingExport(byte[] content, String mime, String name) {
            this.content = content;
            this.mime = mime;
            this.name = name;
        }
    }
}
