/*
 * Shows an error as a full-window dialog whose content is an HTML page built in code and rendered
 * by a WebView against local asset files. newInstance stores the texts, extras and listener in
 * plain fields, which setRetainInstance keeps across activity recreation. The page's button is a
 * relative "button_0_clicked" link that the WebViewClient intercepts to call
 * onPositiveButtonClicked and dismiss. The close button and the back key both go through
 * dismissIfCloseButtonVisible, which acts only when the cancel flag allows it. Page start and
 * finish events drive a rotating progress indicator.
 */
package com.renreria.zushi.ui;

import android.annotation.SuppressLint;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.R;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.Utilities;

/**
 * 
 * Used to display error alerts. Title of dialog, error message and button
 * caption are passed as parameters.
 * 
 */
public class ErrorMessageFragment extends DialogFragment {
	/**
	 * Each of the three texts passes through htmlText, so null becomes empty and markup characters
	 * are escaped before they reach the page.
	 */
	private String mErrorTitle = ""; //$NON-NLS-1$
	private String mErrorMessage = ""; //$NON-NLS-1$
	private String mButtonCaption = ""; //$NON-NLS-1$

	/**
	 * Taken from the "flag_show_cancel_button" extra, default true; it controls both the close
	 * button's visibility and whether close or back dismisses.
	 */
	private boolean mShowCancelButton;
	private RelativeLayout mParentView;
	private WebView mWebView;
	private ImageView mProgressView, mCloseBtn;
	private TextView mProgressText;
	private RotateAnimation mRotateAnimation;
	private Bundle mExtraParams;

	private WebChromeClient mWebChromeClient = new WebChromeClient() {
	};

	private WebViewClient mWebViewClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			toggleProgress(false);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			toggleProgress(true);
		}

		// Load errors only show a short toast; the dialog stays open with whatever was rendered.
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			Toast.makeText(getActivity(), getString(R.string.UnknownErrorMsg), Toast.LENGTH_SHORT).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// The button's href is relative, so it resolves against the asset base URL and arrives
			// here containing "button_0_clicked"; returning true stops the WebView from loading
			// it, while any other URL returns false and loads inside the WebView.
			if (url.contains("button_0_clicked")) {
				if (mOnErrorClickListener != null) {
					mOnErrorClickListener.onPositiveButtonClicked(mExtraParams);
				}
				try {
					// dismissAllowingStateLoss can close the dialog even after the activity has
					// saved its state; an IllegalStateException is still caught and logged.
					dismissAllowingStateLoss();
				} catch (IllegalStateException e) {
					InkLog.printStackTrace(e);
				}
				return true;
			}
			return false;
		}
	};

	/**
	 * Create this dialog with this method with parameters.
	 * 
	 * @param buttonCaption
	 *            - caption of button that is visible at the end of error page
	 * @param title
	 *            - title of error message
	 * @param message
	 *            - error message that should be displayed in dialog
	 * @param extraParams
	 *            - extra parameters handed back to the listener; may hold the
	 *            flag_show_cancel_button flag
	 * @param listener
	 *            - listener on dialog interactions
	 * @return instance of dialog, use show method from parent to display new
	 *         instance
	 */
	public static ErrorMessageFragment newInstance(final String buttonCaption, final String title, final String message, final Bundle extraParams,
			OnErrorClickListener listener) {
		ErrorMessageFragment f = new ErrorMessageFragment();
		f.mButtonCaption = buttonCaption;
		f.mErrorTitle = title;
		f.mErrorMessage = message;
		// A null bundle is replaced by an empty one, so listeners always receive a non-null bundle
		// and the cancel flag defaults to true.
		f.mExtraParams = (extraParams != null) ? extraParams : new Bundle();
		f.mShowCancelButton = f.mExtraParams.getBoolean("flag_show_cancel_button", true);
		f.mOnErrorClickListener = listener;
		f.setCancelable(false);
		return f;
	}

	/**
	 * The stylesheets, scripts and logo use relative paths that resolve under the base URL given
	 * to loadDataWithBaseURL, and the inline jQuery script fades out the loader divs once the
	 * window loads, which needs JavaScript enabled.
	 */
	private String getErrorHtml() {
		return new StringBuilder() //
				.append("<!DOCTYPE html>\n" //$NON-NLS-1$
						+ "<html lang=\"en\">\n" //$NON-NLS-1$
						+ "<head>\n" //$NON-NLS-1$
						+ "<meta charset=\"utf-8\">\n" //$NON-NLS-1$
						+ "<meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">\n" //$NON-NLS-1$
						+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\">\n" //$NON-NLS-1$
						+ "<title>Wacom</title>\n" //$NON-NLS-1$
						+ "<link href=\"css/bootstrap.min.css\" rel=\"stylesheet\">\n" //$NON-NLS-1$
						+ "<link rel=\"stylesheet\" href=\"css/main.css\" type=\"text/css\">\n" //$NON-NLS-1$
						+ "<script type=text/javascript src='js/jquery.min.js'></script>\n" //$NON-NLS-1$
						+ "\n" //$NON-NLS-1$
						+ "<!-- HTML5 shim and Respond.js for IE8 support of HTML5 elements and media queries -->\n" //$NON-NLS-1$
						+ "<!-- WARNING: Respond.js doesn't work if you view the page via file:// -->\n" //$NON-NLS-1$
						+ "<!--[if lt IE 9]>\n" //$NON-NLS-1$
						+ "      <script src=\"https://oss.maxcdn.com/html5shiv/3.7.2/html5shiv.min.js\"></script>\n" //$NON-NLS-1$
						+ "      <script src=\"https://oss.maxcdn.com/respond/1.4.2/respond.min.js\"></script>\n" //$NON-NLS-1$
						+ "    <![endif]-->\n" //$NON-NLS-1$
						+ "    <script type=\"text/javascript\">\n" //$NON-NLS-1$
						+ "$(window).on('load', function() {\n" //$NON-NLS-1$
						+ "\t$(\".loader\").fadeOut(\"slow\");\n" //$NON-NLS-1$
						+ "})\n" //$NON-NLS-1$
						+ "</script>\n" //$NON-NLS-1$
						+ "</head>\n" //$NON-NLS-1$
						+ "<body class=\"auto\">\n" //$NON-NLS-1$
						+ "<div class=\"loader\"></div>\n" //$NON-NLS-1$
						+ "<div id=\"wrap\">\n" //$NON-NLS-1$
						+ "<div class=\"loader\"></div>\n" // $NON-NLS-1$
						+ "\n"	//$NON-NLS-1$
						+ "  <div id=\"wc_container\" class=\"wc_conta_btm\">\n"	//$NON-NLS-1$
						+ "    <div class=\"row\">\n"  //$NON-NLS-1$
						+ "      <div class=\"col-md-12\">\n" //$NON-NLS-1$
						+ "        <div><img src=\"images/cloud-logo.png\" alt=\"logo\" class=\"img_half\"> </div>\n" //$NON-NLS-1$
						+ "      <h2>Renreria Cloud</h2>\n" //$NON-NLS-1$
						+ "        <div class=\"wc_subhead\" style=\"color:#bc004d;\">").append(htmlText(mErrorTitle)).append("</div>\n")	//$NON-NLS-1$ //$NON-NLS-2$
						.append("        <div class=\"wc_success_text\">").append(htmlText(mErrorMessage)).append("</div>\n") //$NON-NLS-1$ //$NON-NLS-2$
						.append("        <a href=\"button_0_clicked\"><button class=\"btn btn-success_done\" type=\"button\">").append(htmlText(mButtonCaption)).append("</button></a>\n" //$NON-NLS-1$
						+ "      \n" //$NON-NLS-1$
						+ "      </div>\n" //$NON-NLS-1$
						+ "    </div>\n" //$NON-NLS-1$
						+ "  </div>\n" //$NON-NLS-1$
						+ "</div>\n" //$NON-NLS-1$
						+ "\n" //$NON-NLS-1$
						+ "\n" //$NON-NLS-1$
						+ "<script src=\"js/bootstrap.min.js\"></script>\n" //$NON-NLS-1$
						+ "</body>\n" //$NON-NLS-1$
						+ "</html>") //$NON-NLS-1$
				.toString();
	}

	private static String htmlText(String text) {
		return text == null ? "" : TextUtils.htmlEncode(text); //$NON-NLS-1$
	}

	/**
	 * Shared by the close button and the back key; when the cancel flag is off it does nothing, so
	 * the user can then close the dialog only through the page button.
	 */
	private void dismissIfCloseButtonVisible() {
		if (mShowCancelButton) {
			if (mOnErrorClickListener != null) {
				mOnErrorClickListener.onNegativeButtonClicked(mExtraParams);
			}
			dismissAllowingStateLoss();
		}
	}

	/**
	 * Posts the change with runOnUiThread and skips it when the fragment has no activity, since
	 * the views and getResources need one.
	 */
	private void toggleProgress(final boolean show) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (show) {
						mProgressText.setText(getResources().getString(R.string.PleaseWait));
						mProgressView.setVisibility(View.VISIBLE);
						mProgressText.setVisibility(View.VISIBLE);
						// A new animation is built on every show, so hasStarted is false and the
						// block always runs; it pivots 30 dp right of and 30 dp below the view's
						// top-left corner and turns once per 1000 ms without end.
						mRotateAnimation = new RotateAnimation(0, 360, dpToPx(30), dpToPx(30));
						if (mRotateAnimation.hasStarted() == false) {
							mRotateAnimation.setInterpolator(new LinearInterpolator());
							mRotateAnimation.setRepeatCount(Animation.INFINITE);
							mRotateAnimation.setDuration(1000);
							mProgressView.startAnimation(mRotateAnimation);
						}
					} else {
						// Relies on an earlier show call, since mRotateAnimation stays null until
						// the first one.
						mRotateAnimation.cancel();
						mProgressView.clearAnimation();
						mProgressView.setVisibility(View.GONE);
						mProgressText.setVisibility(View.GONE);
					}
				}
			});
		}
	}

	/**
	 * Uses the density bucket densityDpi: with densityDpi 320, 30 dp gives
	 * round(30 * 320 / 160) = 60 px. Needs an attached activity.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
		int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the fields set by newInstance when the activity is
		// recreated, because they are not stored in arguments or saved state.
		setRetainInstance(true);
		setCancelable(false);
		setStyle(DialogFragment.STYLE_NO_FRAME, Utilities.getCurrentActivityTheme(getActivity()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

		View rootView = inflater.inflate(R.layout.fragment_web_view, container, false);

		mParentView = (RelativeLayout) rootView.findViewById(R.id.viwWebViewFragmentRoot);

		mWebView = (WebView) rootView.findViewById(R.id.webView);
		mProgressView = (ImageView) rootView.findViewById(R.id.viwProgress);
		mProgressText = (TextView) rootView.findViewById(R.id.txtProgress);
		mCloseBtn = (ImageView) rootView.findViewById(R.id.closeBtn);
		// On tablets the right padding is 0; elsewhere it is 10 dp, for example 20 px at
		// densityDpi 320.
		mCloseBtn.setPadding(dpToPx(15), dpToPx(10), Utilities.isTablet(getActivity()) ? 0 : dpToPx(10), dpToPx(15));

		// tablet layout
		try {
			if (Utilities.isTablet(CloudInkSpace.getCloudInkSpaceContext())) {
				// The tablet dialog is square: width and height both come from getScreenSize, and
				// a value of zero or less makes both fall back to getDefaultScreenSize.
				int width = WebViewFragment.getScreenSize();
				int height = WebViewFragment.getScreenSize();

				if (width <= 0 || height <= 0) {
					height = width = WebViewFragment.getDefaultScreenSize();
				}

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
				layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				mParentView.setLayoutParams(layoutParams);

				ViewGroup.MarginLayoutParams webViewParams = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
				// Negative side margins push the WebView 15 dp past each side of the centred
				// parent, with 1 dp at top and bottom; any failure here is logged and the
				// unchanged layout is returned.
				webViewParams.setMargins(-dpToPx(15), dpToPx(1), -dpToPx(15), dpToPx(1));
				mWebView.setLayoutParams(webViewParams);
			}
		} catch (Exception e) {
			InkLog.printStackTrace(e);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {
		// With a retained instance, clearing the dismiss message keeps the dialog's teardown
		// during recreation from dismissing the fragment itself.
		if (getDialog() != null && getRetainInstance()) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// rounded background only on tablet form factors
		if (Utilities.isTablet(getActivity())) {
			mParentView.setBackgroundResource(R.drawable.shape_rounded_corner);
		}

		mCloseBtn.setVisibility(mShowCancelButton ? View.VISIBLE : View.GONE);
		mProgressView.setVisibility(View.GONE);
		mProgressText.setVisibility(View.GONE);

		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismissIfCloseButtonVisible();
			}
		});

		// Both the root view and the WebView get the back listener so the key is caught whichever
		// holds focus; the WebView requests focus last, so it starts focused.
		setOnBackListener(getView());
		setOnBackListener(mWebView);

		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);

		// software rendering for the web view
		mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

		mWebView.setWebChromeClient(mWebChromeClient);
		mWebView.setWebViewClient(mWebViewClient);
		// The asset base URL lets the page's relative css, js and images paths load from
		// error_html and gives the button link a URL to resolve against.
		mWebView.loadDataWithBaseURL("file:///android_asset/error_html/", getErrorHtml(), "text/html", "UTF-8", null);
	}

	public void setOnBackListener(View view) {
		view.setFocusableInTouchMode(true);
		view.requestFocus();
		view.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back is consumed on key down even when the close button is hidden, so with the
				// cancel flag off it does nothing; key up and other keys return false and pass on.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						dismissIfCloseButtonVisible();
						return true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * onPositiveButtonClicked follows the page button and onNegativeButtonClicked the close button
	 * or back key; both receive the bundle stored by newInstance.
	 */
	public interface OnErrorClickListener {
		public void onPositiveButtonClicked(Bundle bundle);

		public void onNegativeButtonClicked(Bundle bundle);
	}

	/**
	 * Set by newInstance and may be null; both call sites check for null first.
	 */
	public OnErrorClickListener mOnErrorClickListener;
}
