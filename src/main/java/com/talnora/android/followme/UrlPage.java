/*
 * A pager page that hosts a WebView and decides which link taps stay in the view and which go to
 * other apps or to the parent controller. initView must run first: it inflates the layout, assigns
 * webview and webnav, configures the settings, loads target when set and wires the optional back,
 * reload and forward buttons. SocialUrlWebViewClient routes each navigation through
 * handleOverride. Its page-finished hook can set the action bar title from the page and notify a
 * WebCallback. onShow and onHide resume and pause the WebView as the pager shows or hides the
 * page, and onShow also sets the title and may reload target.
 */
package com.talnora.android.followme;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.talnora.android.followme.Pager.Page;
import com.talnora.android.followme.test_show.R;

import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlPage extends Page {
	
	protected WebView webview;
	protected View webnav;
	
	protected String title;
	protected String target;
	protected boolean enableWebNav;
	/**
	 * When true, the action bar shows the loaded page's title instead of title. It is off by
	 * default and set through setUsePageTitle.
	 */
	protected boolean usePageTitle;
	/**
	 * Makes onShow reload target each time the page is shown.
	 */
	protected boolean alwaysReload;

	public UrlPage(Page.ParentController controller, String title, String target, boolean enableWebNav, boolean alwaysReload) {
		super(controller);
		
		this.title = title;
		this.target = target;
		this.enableWebNav = enableWebNav;
		this.usePageTitle = false;
		this.alwaysReload = alwaysReload;
	}
	
	public void setUsePageTitle(boolean usePageTitle) {
		this.usePageTitle = usePageTitle;
	}
	
	/**
	 * Requires initView to have run, since webview is assigned only there. The same holds for
	 * reload and the navigation methods.
	 */
	public void loadUrl(String url) {
		webview.loadUrl(url);
	}
	
	public interface WebCallback {
		void onPageFinished(String url);
	}
	
	/**
	 * Optional listener, called from onPageFinished for each finished load.
	 */
	WebCallback callback;

	public void setCallback(WebCallback callback) {
		this.callback = callback;
	}
	
	@Override
	protected View initView(Context context) {
		View view = LayoutInflater.from(context).inflate(R.layout.navigable_webview, null);
		
		webview = (WebView) view.findViewById(R.id.webview);
        webview.setWebViewClient(new SocialUrlWebViewClient());
        webview.setWebChromeClient(new WebListener());
        webview.getSettings().setJavaScriptEnabled(true);
        // Lets scripts call window.open. Such requests reach WebListener.onCreateWindow.
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setBuiltInZoomControls(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webview.getSettings().setDisplayZoomControls(false);
        webview.getSettings().setLoadWithOverviewMode(true);
        // Together with overview mode, this zooms wide pages out to fit the screen width on load.
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setDomStorageEnabled(true);

        if (target != null) {
        	webview.loadUrl(target);
        }
        
        webnav = view.findViewById(R.id.webnav);
        if (enableWebNav) {
        	webnav.setVisibility(View.VISIBLE);
        	initWebNav();
        }
        
        webview.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				webview.getContext().startActivity(i);
			}
        });
		
		return view;
	}
	
	public class WebListener extends WebChromeClient {
		@Override
		public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
		    Message m = view.getHandler().obtainMessage();
		    view.requestFocusNodeHref(m);
		    String url = m.getData().getString("url");
		    loadUrl(url);
		    return false;
		}
	}
	
	public class SocialUrlWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleOverride(view, request.getUrl().toString());
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Used below API 24; routed like the request overload.
			return handleOverride(view, url);
		}

		/**
		 * Returns true when the navigation was handled here and the WebView must not load it, and
		 * false to let it load. With no parent controller nothing is intercepted. Checks run in
		 * order: the app's own scheme, intent:, mailto:, a .pdf ending, tel:, then any other
		 * non-HTTP scheme.
		 */
		protected boolean handleOverride(final WebView view, final String url) {
			Uri uri = SyncEngine.parseFmid(view.getContext(), url);
			// Scheme checks use resolvedUri, the URL after parseFmid and parseSecureId. The prefix and
			// suffix checks further down use the raw url.
			final Uri resolvedUri = SyncEngine.parseSecureId(view.getContext(), uri.toString());
			
			try {
				if (mParentController != null) {
					// Links in the app's own scheme go to the parent controller with the raw url,
					// not the resolved one.
					if (SyncEngine.urlscheme(view.getContext()).equals(resolvedUri.getScheme())) { 
						mParentController.handleUrl(url);
						return true;
					} else if ("intent".equals(resolvedUri.getScheme())) {
						try {
							Context context = view.getContext();
							Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
							if (intent != null) {
								view.stopLoading();
								// Adding the BROWSABLE category and clearing the explicit
								// component and selector means page content can launch only
								// activities that accept browsable links.
								intent.addCategory(Intent.CATEGORY_BROWSABLE);
								intent.setComponent(null);
								intent.setSelector(null);
								PackageManager packageManager = context.getPackageManager();
								ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
								if (info != null) {
									context.startActivity(intent);
								} else {
									// When no app matches, the WebView loads the intent's
									// browser_fallback_url extra instead.
									String fallbackUrl = intent.getStringExtra("browser_fallback_url");
									view.loadUrl(fallbackUrl);
								}
								return true;
							}

						} catch (URISyntaxException e) {
							e.printStackTrace();
						}

						// Reached when parseUri fails. Pulls the fallback straight from the raw
						// string: for "...;S.browser_fallback_url=a%2Fb;end", group 1 is "a%2Fb",
						// which decodes to "a/b". With no match the chain ends, and the final
						// return false lets the WebView load the url as it is.
						Pattern pattern = Pattern.compile("(?:S.browser_fallback_url=)(.*?)(?:;)");
						Matcher matcher = pattern.matcher(url);
						if (matcher.find()) {
							String fallbackUrl = Uri.decode(matcher.group(1));
							view.loadUrl(fallbackUrl);
							return true;
						}
					} else if (url.startsWith("mailto:")) {
						MailTo mt = MailTo.parse(url);
						Intent i = new Intent(Intent.ACTION_SEND);
						// Recipient and cc are passed as one-element arrays, as the email extras
						// expect. Body, subject and cc are added only when the link contains them.
						i.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
						if (mt.getBody() != null) {
							i.putExtra(Intent.EXTRA_TEXT, mt.getBody());
						}
						if (mt.getSubject() != null) {
							i.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
						}
						if (mt.getCc() != null) {
							i.putExtra(Intent.EXTRA_CC, new String[]{mt.getCc()});
						}
						i.setType("message/rfc822");
						
						mParentController.getActivity().startActivity(i);
						return true;
					} else if (url.toLowerCase().endsWith(".pdf")) {
						ConnectivityCheck.isConnected(mParentController.getActivity(), new ConnectivityCheck.ConnectivityDeterminedListener() {
							@Override
							public void onConnectionEstablished() {
								Intent i = new Intent(
										Intent.ACTION_VIEW);
								i.setData(resolvedUri);
								mParentController.getActivity().startActivity(i);								
							}
						});
						return true;
					} else if (url.startsWith("tel:")) {
						Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
						mParentController.getActivity().startActivity(intent);
						return true;
					} else if (url.contains("://") && !url.startsWith("http")) {
						Intent i = new Intent(Intent.ACTION_VIEW, resolvedUri);
						mParentController.getActivity().startActivity(i);
						return true;
					} else {
						return false;
					}
				}
			} catch (ActivityNotFoundException e) {
				// A link whose target app is missing is swallowed: returning true stops the
				// WebView from trying to load it.
				e.printStackTrace();
				return true;
			}
			return false;
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	    	super.onPageStarted(view, url, favicon);
	    }
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	super.onPageFinished(view, url);

	    	// Runs on each finished load, so with usePageTitle the title follows navigation inside
	    	// the WebView.
	    	if(usePageTitle && mParentController != null)
	    		mParentController.updateActionBar(webview.getTitle());

	    	if(callback != null)
	    		callback.onPageFinished(url);
	    }
	    
	    @Override
	    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
	    	super.onReceivedError(view, errorCode, description, failingUrl);
	    	Log.w("UrlPage","Error:  " + failingUrl + " " + errorCode + " " + description);
	    }
	    
	    @Override
	    public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
	    	super.onReceivedSslError(view, handler, error);
	    	Log.d("UrlPage","SSL Error: " + error.toString());
	    }
	}
	
	@Override
	public void onShow() {
		
		try {
	        // Caught because webview is null until initView has run.
	        webview.onResume();
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        // Reloads from target, discarding any navigation made inside the WebView since then.
        if (alwaysReload && webview != null) {
        	webview.loadUrl(target);
        }
        
        if (mParentController != null) {
        	if(!usePageTitle) {
                mParentController.updateActionBar(title);
        	}
            else {
	        	// Falls back to the configured title while the page has no title yet, for example
	        	// before the first load finishes.
	        	String titleString = title;
	        	if(webview != null) {
		        	String pageTitle = webview.getTitle();
		        	if(pageTitle != null && pageTitle.length() > 0)
		        		titleString = pageTitle;
	        	}
	
	            mParentController.updateActionBar(titleString);
        	}
        }
	}

	@Override
	public void onHide() {
		try {
	        webview.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void reload() {
		webview.reload();
	}
	
	public String getTarget() {
		return target;
	}
	
	public boolean canGoBack() {
		return webview.canGoBack();
	}
	
	public void goBack() {
		if (webview.canGoBack()) {
			webview.goBack();
		}
	}
	
	public boolean canGoForward() {
		return webview.canGoForward();
	}
	
	public void goForward() {
		if (webview.canGoForward()) {
			webview.goForward();
		}
	}

	@Override
	public boolean onBackPressed() {
		if (canGoBack()) {
			webview.goBack();
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public void update() {
	}
	
	/**
	 * Looks up the three buttons inside webnav and binds them to goBack, reload and goForward. It
	 * is called only when enableWebNav is set.
	 */
	protected void initWebNav() {
		ImageView back = (ImageView) webnav.findViewById(R.id.back);
		back.setImageResource(R.drawable.back_small_white_2x);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		ImageView reload = (ImageView) webnav.findViewById(R.id.reload);
		reload.setImageResource(R.drawable.sync_ab);
		reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reload();
			}
		});
		ImageView forward = (ImageView) webnav.findViewById(R.id.forward);
		forward.setImageResource(R.drawable.forward_small_white_2x);
		forward.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goForward();
			}
		});
	}
}
