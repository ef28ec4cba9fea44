/*
 * Shows one WebView screen with a content ad banner, loading a bundled asset page named by an
 * intent extra, a saved WebView state, or a default URL from resources. The inner WebViewClient
 * decides for each URL whether the WebView loads it or it goes to another app through an intent,
 * and records the last handled URL so a later about:blank navigation can replay it. The activity
 * and the client share the refresh menu item, reloadUrl and the loading flag: page start sets
 * them, and page finish clears loading and collapses the item. A failed main-page load swaps in a
 * blank page and, while the activity is resumed, offers a retry dialog. Page geolocation prompts
 * are answered at once, or held in the pending fields until the runtime permission result arrives.
 */
package com.melrolio.KirkFranklinMusic;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook67756 extends AndromoActivity {
	/**
	 * Last URL whose load began, other than about:blank; null until the first onPageStarted. The
	 * refresh item and the error handler both use it.
	 */
	private String reloadUrl;
	WebView webView;
    MenuItem refreshItem;
	/**
	 * -1 means not yet read, so onCreate asks ConfigReader only once.
	 */
	int configState = -1;
	/**
	 * True from onPageStarted until onPageFinished, so a menu built mid-load can still mark the
	 * refresh item.
	 */
	private boolean loading = false;
    /**
     * Set by onResume and cleared by onPause; the error dialog is shown only while it is true.
     */
    private boolean resumed;

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (configState == -1) configState = ConfigReader.getState(this);
		setToolbarTitle(com.melrolio.KirkFranklinMusic.R.string.Facebook67756_activity_title);
		
		// The instance created here is the one that onPause, onResume and onPageFinished later
		// fetch with getInstance().
		CookieSyncManager.createInstance(this);
		webView = (WebView)findViewById(com.melrolio.KirkFranklinMusic.R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		// geolocationEnabled is false as declared, so this stays off and the chrome client denies
		// every page location request.
		if (geolocationEnabled) webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new WebClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// On API 21 and up, mixed HTTP content is allowed in compatibility mode and third-party
		// cookies are accepted for this WebView.
		if (Build.VERSION.SDK_INT >= 21) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > 7) webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// Every zoom and overview setting follows zoomEnabled, but on-screen zoom buttons stay
		// hidden, so zooming is by gesture only.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to any app that can view the URL with its MIME type; when no activity
        // matches, it falls back to ExternalIntents.openUrl.
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimeType);
                try {
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    ExternalIntents.openUrl(webView.getContext(), url);
                }
            }
        });

		String url = "";
		Intent intent = getIntent();
		if (intent != null) url = intent.getStringExtra("com.melrolio.KirkFranklinMusic.NAVIGATION_PAGE");
		
		if (url != null && !url.equals("")) {
			url = "file:///android_asset/Facebook67756" + url;
			webView.loadUrl(url);
		} else if (savedInstanceState != null) {
			// State is restored only when no extra is present, so an activity relaunched with an
			// extra always starts a fresh load.
			webView.restoreState(savedInstanceState);
		} else {
			webView.loadUrl(getString(com.melrolio.KirkFranklinMusic.R.string.Facebook67756_webview_content));
		}
		
		AdBannerLoader.load(this, (LinearLayout)findViewById(com.melrolio.KirkFranklinMusic.R.id.contentAdLayout), AdSettings.AdSize.CONTENT);
	}

    /**
     * A delayed ad load fills the same banner container that onCreate used.
     */
    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerLoader.load(this, (LinearLayout)findViewById(com.melrolio.KirkFranklinMusic.R.id.contentAdLayout), AdSettings.AdSize.CONTENT);
    }

    @Override protected void onDestroy() { super.onDestroy(); }
	
	@Override protected void onStart() {  super.onStart(); }
    @Override protected void onStop() {  super.onStop(); }
    @Override protected boolean isToolbarEnabled() { return true; }
	@Override protected boolean getHandleCustomWindowColor() { return false; }
	@Override protected String getActivityTitleForAnalytics() { return getString(com.melrolio.KirkFranklinMusic.R.string.Facebook67756_activity_title); }
	@Override protected String getActivityTypeForAnalytics() { return "Website"; }
    @Override protected boolean isDetailActivity() { return false; }
	@Override public String[] getParentClassNamesArray() { return getResources().getStringArray(com.melrolio.KirkFranklinMusic.R.array.activity_000_classes); }
	@Override public void onBackPressed() { super.onBackPressed(); }

    @Override
	protected boolean isParentReachable() {
		// The parent is reachable only when the current theme matches "material".
		return helper.matchesTheme(this, "material");
	}
	
	/**
	 * Saves the WebView history into the bundle, which onCreate reads back with restoreState.
	 */
	@Override public void onSaveInstanceState(Bundle outState) { webView.saveState(outState); }
	
	/**
	 * Back steps through WebView history first and falls to the default handling only when there
	 * is nothing to go back to.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) { if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { webView.goBack(); return true; } return super.onKeyDown(keyCode, event); }
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(com.melrolio.KirkFranklinMusic.R.menu.webview_options_menu, menu);
        // The item is cached so the WebViewClient can expand and collapse it; if a page is already
        // loading, it is expanded at once.
        refreshItem = menu.findItem(com.melrolio.KirkFranklinMusic.R.id.refresh);
        if (loading) updateRefreshItem();
		return super.onCreateOptionsMenu(menu);
    }

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == com.melrolio.KirkFranklinMusic.R.id.refresh) {
			if (webView != null) {
				// After an error the WebView shows about:blank while reloadUrl still holds the
				// failed page, so loading reloadUrl retries that page, whereas reload() would only
				// reload the blank one.
				if (reloadUrl != null) {
					webView.loadUrl(reloadUrl);
				} else {
					webView.reload();
				}
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

    protected void onPause() {
        super.onPause();
        // Reached through reflection; any failure is ignored.
        callWebViewMethod("onPause");
        CookieSyncManager.getInstance().stopSync();
        this.resumed = false;
    }

    protected void onResume() {
        super.onResume();
        callWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
        this.resumed = true;
    }

    /**
     * Expanded while a page loads; onPageFinished collapses it again.
     */
    protected final void updateRefreshItem() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
        }
    }

    protected void setContentView() {
        setContentView(R.layout.webview_main);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 1, the code the geolocation prompt uses, is handled here, and only
        // while a callback is pending.
        if (requestCode != 1 || this.pendingLocationCallback == null || this.pendingOrigin == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Access is granted only if at least one result exists and every result is 0 (granted).
        // For example, {0, -1} gives false, and so does an empty array.
        boolean allAccepted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != 0) {
                allAccepted = false;
                break;
            }
        }
        this.pendingLocationCallback.invoke(this.pendingOrigin, allAccepted, false);
        // The pending fields are cleared so the stored callback is answered only once.
        this.pendingOrigin = null;
        this.pendingLocationCallback = null;
    }

	// Invokes a WebView method by name via reflection, ignoring any failure.
	private void callWebViewMethod(String methodName) {
		if (webView != null) {
			try {
				// getMethod with no parameter types matches only public methods that take no
				// arguments.
				WebView.class.getMethod(methodName).invoke(webView);
			} catch (NoSuchMethodException unused) {
			} catch (IllegalAccessException unused) {
			} catch (InvocationTargetException unused) {
			}
		}
	}
	
	private final class ChromeClient extends WebChromeClient {
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The new quota is twice the estimated size; for example, an estimate of 5 MB allows
			// 10 MB.
			quotaUpdater.updateQuota(2L * estimatedSize);
		}

        /**
         * The third argument of every invoke is false, so the WebView does not remember the
         * decision.
         */
        public void onGeolocationPermissionsShowPrompt(String origin, android.webkit.GeolocationPermissions.Callback callback) {
            if (!Facebook67756.this.geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else if (ContextCompat.checkSelfPermission(Facebook67756.this, "android.permission.ACCESS_FINE_LOCATION") == 0 && ContextCompat.checkSelfPermission(Facebook67756.this, "android.permission.ACCESS_COARSE_LOCATION") == 0) {
                callback.invoke(origin, true, false);
            } else {
                // The callback and origin are stored before any request, and
                // onRequestPermissionsResult answers them later.
                Facebook67756.this.pendingLocationCallback = callback;
                Facebook67756.this.pendingOrigin = origin;
                if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook67756.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Facebook67756.this, "android.permission.ACCESS_COARSE_LOCATION")) {
                    String message = Facebook67756.this.getString(R.string.location_permission_request);
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE;
                                // OK starts the permission request and Cancel denies.
                                case -1:
                                    ActivityCompat.requestPermissions(Facebook67756.this, locationPermissions, 1);
                                    return;
                                case -2:
                                    Facebook67756.this.pendingLocationCallback.invoke(Facebook67756.this.pendingOrigin, false, false);
                                    return;
                                default:
                                    return;
                            }
                        }
                    };
                    new AlertDialog.Builder(Facebook67756.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener).setNegativeButton(android.R.string.cancel, dialogClickListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            Facebook67756.this.pendingLocationCallback.invoke(Facebook67756.this.pendingOrigin, false, false);
                        }
                    }).create().show();
                    return;
                }
                // When no rationale is needed, the request goes out directly with the same code 1.
                ActivityCompat.requestPermissions(Facebook67756.this, locationPermissions, 1);
            }
        }
    }

    private final class WebClient extends WebViewClient {
	    /**
	     * Starts empty and is updated by nearly every branch of handleUrl, so the about:blank
	     * branch can reload or re-dispatch the last URL.
	     */
	    String lastUrl = "";

        WebClient(){}

        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        /**
         * The API 24 request overload and the string overload below both funnel into handleUrl.
         */
        @TargetApi(24) public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrl(view, request.getUrl());
        }

        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A null or empty URL is blocked and recorded as the last URL.
            if (url == null || url.equals("")) {
                lastUrl = url;
                return true;
            }
            return handleUrl(view, Uri.parse(url));
        }
	    
	    // Hands special schemes to external apps; returns true when the WebView must not load the URL itself.
	    private boolean handleUrl(WebView view, Uri u) {
		    String scheme = u.getScheme();
			String urlString = u.toString();
		    // Branch order matters. With externalLinks true, sms links and every URL not matched
		    // above fall into the externalLinks branch, which always returns, so the asset and
		    // about:blank cases are reached only when it is false.
		    if (UriChecks.isActionLink(u)) {
				// A toast appears if the link cannot be opened, but the URL is recorded and
				// blocked either way.
				if (!ExternalIntents.openUri(Facebook67756.this, u)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(u)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = u.toString();
			    return true;
			} else if ("tel".equals(scheme)) {
				// ACTION_DIAL only opens the dialer with the number filled in.
				startIntentOrToast(Intent.ACTION_DIAL, UriBuilder.appendCode(UriChecks.toTelUri(u), 5432), R.string.dialer_not_available);
				return true;
			} else if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriBuilder.appendCode(u, 5432), scheme);
                return true;
            } else if ("mailto".equals(scheme)) {
                startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.appendCode(u, 5418), R.string.no_email_clients_configured);
                return true;
            } else if ("geo".equals(scheme)) {
				startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.appendCode(u, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			} else if ("market".equals(scheme)) {
			    startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.appendCode(u, 5432), R.string.no_app_found_to_open_market_link);
			    return true;
			} else if ("vnd.youtube".equals(scheme)) {
			    startIntentOrToast(Intent.ACTION_VIEW, UriBuilder.appendCode(u, 5383), R.string.no_app_found_to_open_url);
			    return true;
			} else if (externalLinks) {
			    // In this branch, local links load in the WebView, while other links are rewritten
			    // by UriBuilder.append and opened outside it. Every path in the catch returns
			    // true, so even a local link that throws is blocked.
			    Uri uAppend = null;
			    String appendedUrl = null;
			    try {
				    if (UriChecks.isLocalLink(u)) {
						lastUrl = urlString;
					    return false;
				    } else {
					    uAppend = UriBuilder.append(u);
					    appendedUrl = uAppend.toString();
					    try {
						    ExternalIntents.openUrl(view.getContext(), appendedUrl);
					    } catch (ActivityNotFoundException e) {
						    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
					    }
					    lastUrl = appendedUrl;
					    return true;
				    }
			    } catch (Exception e) {
				    if (UriChecks.isLocalLink(u)) {
					    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.trimForDisplay(UriChecks.toDisplayString(u))), Toast.LENGTH_SHORT).show();
				    } else if (uAppend != null) {
					    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(uAppend)), Toast.LENGTH_SHORT).show();
					    lastUrl = appendedUrl;
					    return true;
				    } else {
					    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.toDisplayString(u)), Toast.LENGTH_SHORT).show();
				    }
				    lastUrl = urlString;
				    return true;
			    }
		    } else if ("file:///android_asset/webkit/".equals(urlString)) {
				return false;
		    } else if ("about:blank".equalsIgnoreCase(urlString)) {
				// The last URL is replayed instead of showing a blank page. If its scheme is one
				// the intent branches handle, for example "geo", handleUrl opens the map app
				// again; otherwise the WebView reloads it. Either way, true keeps the WebView from
				// navigating to about:blank.
				Uri uri = Uri.parse(lastUrl);
				boolean useIntent = false;
				if (uri != null) {
					String lastScheme = uri.getScheme();
					useIntent = "andromo".equals(lastScheme) ||
							        "tel".equals(lastScheme) ||
							        "mailto".equals(lastScheme) ||
							        "geo".equals(lastScheme) ||
							        "market".equals(lastScheme) ||
									"vnd.youtube".equals(lastScheme) ||
									"sms".equals(lastScheme) ||
									"smsto".equals(lastScheme);
				}
				if (useIntent) {
					handleUrl(view, uri);
				} else {
					view.loadUrl(lastUrl);
				}
				return true;
		    } else {
				lastUrl = urlString;
				return false;
			}
	    }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // The error page is skipped here so reloadUrl keeps the URL that failed.
            if (!url.equals("about:blank")) reloadUrl = url;
            loading = true;
            updateRefreshItem();
        }

        @TargetApi(24) public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            error.getErrorCode();
            String loadingUrl = request.getUrl().toString();
            handleLoadError(view, loadingUrl);
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            handleLoadError(view, failingUrl);
        }

        private void handleLoadError(WebView view, String failingUrl) {
            // Only failures of the main page are handled; a subresource whose URL differs from
            // reloadUrl is ignored.
            if (reloadUrl != null && reloadUrl.equals(failingUrl)) {
                view.loadUrl("about:blank");
                // No dialog is shown for an activity that is paused or finishing.
                if (resumed && !Facebook67756.this.isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Facebook67756.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");
                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Reads reloadUrl when the button is clicked, not when the dialog was
                            // built.
                            if (reloadUrl != null) view.loadUrl(reloadUrl);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
            }
        }

        public void onLoadResource(WebView view, String url) { }

        public void onPageFinished(WebView view, String url) {
            loading = false;
            if (refreshItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            CookieSyncManager.getInstance().sync();
            // Clearing history after the blank error page keeps the back key from returning to it.
            if (url.equals("about:blank")) view.clearHistory();
        }
	    
		private boolean startIntentOrToast(String type, Uri uri, int error) {
			// The URI is recorded before starting the activity so the about:blank branch can
			// replay it. Passing an error of 0 suppresses the toast.
			lastUrl = uri.toString();
			try {
				Intent intent = new Intent(type, uri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (error != 0) Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

	    /**
	     * Like startIntentOrToast, but the intent is built by ExternalIntents.buildIntent from the
	     * URI and its scheme, and any failure shows the generic toast.
	     */
	    private boolean launchExternalIntent(Uri uri, String scheme) {
		    lastUrl = uri.toString();
		    try {
			    Intent intent = ExternalIntents.buildIntent(uri, scheme);
			    startActivity(intent);
			    return true;
		    } catch (Exception e) {
			    Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
			    return false;
		    }
	    }
    }

    /**
     * Only one prompt can be pending; a new prompt overwrites an unanswered one.
     */
    private GeolocationPermissions.Callback pendingLocationCallback = null;
    private String pendingOrigin = null;
    /**
     * Both location permissions are requested together under code 1.
     */
    private static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
    private int defaultIndex = -1;
    /**
     * While this is false, sms links go to launchExternalIntent and the external-links branch is
     * skipped.
     */
    private boolean externalLinks = false;
	private boolean geolocationEnabled = false;
    private boolean zoomEnabled = true;
    /**
     * Static, so all instances share one theme checker.
     */
    private static AndromoActivity.ThemeChecker helper = new AndromoActivity.ThemeChecker();
}
