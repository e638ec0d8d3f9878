/*
 * Shows the sign-in or sign-up web pages inside a dialog, watches each page load, and turns the
 * server's temporary-token redirect into a stored user session. WebViewClient callbacks queue a
 * 60-second timeout for each page and switch the spinner text. After each finished page they ask
 * the page's isLoaded() script to call back through the ClientApp bridge, which either reveals the
 * view or shows the error dialog. A temp_token URL starts a loader that fetches the access token
 * off the main thread; its result goes to a main-thread Handler that saves the user through
 * UserDao and then finishes the flow. Finishing reports success or failure to the static handler
 * set by newLoginInstance, starts cloud sync on a worker thread when login succeeded, and
 * dismisses the dialog. The shared isErrorHandled flag lets only the first failure for a page show
 * an error, and it is cleared when a non-blank page starts.
 */
package com.renreria.zushi.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.Intent;
import android.content.Loader;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renreria.zushi.CloudInkSpace;
import com.renreria.zushi.DownloadSyncManager;
import com.renreria.zushi.R;
import com.renreria.zushi.UploadSyncManager;
import com.renreria.zushi.api.API;
import com.renreria.zushi.api.AsyncResult;
import com.renreria.zushi.api.CloudError;
import com.renreria.zushi.api.HttpRequest;
import com.renreria.zushi.api.RequestManager;
import com.renreria.zushi.classes.RenreriaUser;
import com.renreria.zushi.dao.UserDao;
import com.renreria.zushi.helpers.CloudBasePreference;
import com.renreria.zushi.helpers.CloudResponseHandler;
import com.renreria.zushi.helpers.InkLog;
import com.renreria.zushi.helpers.NotificationManager;
import com.renreria.zushi.helpers.Utilities;

import org.json.JSONObject;

/**
 * Holds one login or registration session; newLoginInstance sets the static result handler and the
 * arguments before the dialog is shown. Deprecation warnings are suppressed for the older WebView,
 * cookie and fragment APIs used below.
 */
@SuppressWarnings("deprecation")
public class WebViewFragment extends DialogFragment implements ErrorMessageFragment.OnErrorClickListener
{
    /**
     * Argument key read in onCreate and also copied into every error dialog's bundle, so that
     * dialog knows whether to offer a cancel choice.
     */
    public static final String KEY_SHOW_CANCEL_FLAG = ("flag_show_cancel_button");
    private static final String KEY_WEB_VIEW_TYPE = ("web_view_type");
    /**
     * Loaded to clear the view after any failure; most callbacks ignore this URL, so clearing the
     * page does not trigger another error or progress change.
     */
    private static final String BLANK_HTML_PAGE = "about:blank";
    /**
     * Message codes for the main-thread handler; SUCCESS_LOGIN is also the loader id, and
     * VIEW_LOGIN and VIEW_REGISTER select which start page processRequestFromStart loads.
     */
    private static final short ERROR = 100;
    private static final short VIEW_LOGIN = 101;
    private static final short SUCCESS_LOGIN = 104;
    private static final short VIEW_REGISTER = 106;
    /**
     * Path fragments matched with contains() against page URLs to classify them, so a match
     * anywhere in the URL counts, including the query string.
     */
    private static final String WEB_LOGIN_SUCCESS = "/deviceSuccess";
    private static final String WEB_PAGE_LOGIN = "/login";
    private static final String WEB_API_LOGIN = "apilogin";
    private static final String WEB_API_SIGNUP = "apisignup";
    private static final String WEB_PAGE_FORGOT = "/forgotPswdRequest";
    private static final String WEB_PAGE_RESEND = "/resendMail";
    private static final String WEB_PAGE_SIGNUP = "/signup";
    private static final String WEB_PAGE_PRIVACY = "content/privacy";
    private static final String WEB_PAGE_TAC = "content/terms";
    private static final String WEB_PAGE_USERHOME = "user/home";
    /**
     * Marks the redirect that carries the temporary token; shouldOverrideUrlLoading reads the
     * temp_token query parameter from it.
     */
    private static final String WEB_PAGE_TEMPTOKEN = "temp_token=";
    /**
     * Bundle key set on the offline error dialog so that a positive click retries the load instead
     * of closing the flow.
     */
    private static final String KEY_TRY_AGAIN = "key-try-again";

    /**
     * Milliseconds a page may take between onPageStarted and onPageFinished before the timeout
     * message stops it and shows the offline error.
     */
    private static final int WEB_VIEW_TIME_OUT = 60 * 1000;
    /**
     * Padding on each side, scaled by display density, that getDefaultScreenSize subtracts from
     * the shorter screen edge.
     */
    private static final int SCREEN_PADDING_SIZE_PX = 50;
    public static final int MINIMUM_SCREEN_SIZE_PX = 320;
    /**
     * What values for TIME_OUT_HANDLER: one stops a stalled load, the other dismisses a leftover
     * error dialog.
     */
    private static final int WHAT_TIME_OUT = 1;
    private static final int WHAT_DISMISS = 2;
    /**
     * showSuccessPage must be called this many times before the view is revealed. During sign-up
     * it is called once from the success page's connectivity callback and once after the token
     * exchange saves the user.
     */
    private static final int LOGIN_FLOW_STEPS = 2;
    /**
     * Square popup size in pixels for tablets, shared by all instances; zero or less means
     * getDefaultScreenSize is used instead.
     */
    private static int mScreenSize;

    /**
     * Selects the label toggleProgress shows with the spinner; PREVIOUS leaves whatever text is
     * already displayed.
     */
    public enum PROGRESS
    {
        LOADING,
        SIGNING_IN,
        SIGNING_UP,
        PREVIOUS
    }

    /**
     * Static so newLoginInstance can set it before an instance exists; each call replaces it for
     * every instance, and finalizeLoginFlow reports to whichever was set last.
     */
    private static CloudResponseHandler<RenreriaUser> mLoginHandler;
    private ImageView mProgressView;
    private TextView mProgressText;
    private RelativeLayout mParentView;
    private ImageView mCloseBtn;
    /**
     * Pending error dialog that onResume shows if it is still set; it stays set only when showing
     * it threw.
     */
    private ErrorMessageFragment mErrorMessageFragment = null;
    /**
     * Error passed to the login handler on failure and to the error page; onLoadFinished replaces
     * it with the token exchange's code and message.
     */
    private CloudError mZushiError = CloudError.UNEXPECTED_ERROR;
    /**
     * Which start page to load; read from the arguments in onCreate and switched to VIEW_REGISTER
     * the first time the dialog ever opens.
     */
    private short mWebViewType = VIEW_LOGIN;
    private boolean mShowCancelButton = true;
    /**
     * True on the login page, false on the signup page; set from the URL in onPageStarted and used
     * to decide between finishing at once and waiting for the success page.
     */
    private boolean mIsSignInRequest = true;
    /**
     * Set only after the user has been saved; finalizeLoginFlow uses it to choose onSuccess or
     * onFailure, and ERROR messages are ignored once it is true.
     */
    private boolean mIsLoginSuccess = false;
    /**
     * Guard shared by every failure path, so only the first failure for a page clears the view and
     * shows an error; cleared when a non-blank page starts and on retry.
     */
    private boolean isErrorHandled = false;
    /**
     * True while the access token request runs; set on the loader thread and cleared by the next
     * handler message. While set, it holds back revealing the login, signup and success pages.
     */
    private boolean mbIsFetchingAccessToken = false;

    private RotateAnimation mRotateAnimation;
    private WebView mWebView;
    private MyJavaScriptInterface mJSInterface;

    /**
     * Last login, signup or forgot-password page that started, reloaded by the retry button; blank
     * and resend pages are never stored.
     */
    private String mLastLoadedURL = null;
    private RenreriaUser mUserDetails;
    private String mAccessToken;

    /**
     * Number of showSuccessPage calls so far, compared with LOGIN_FLOW_STEPS.
     */
    private int mLoginFlowCompleteness = 0;

    /**
     * A console message reporting an uncaught ReferenceError or TypeError is treated like a
     * network failure: the spinner stops, the view is blanked and hidden, and the offline error
     * shows once.
     */
    private WebChromeClient mWebChromeClient = new WebChromeClient()
    {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message)
        {
            if (message != null)
            {
                if (message.message().contains("Uncaught ReferenceError"))
                {
                    if (!isErrorHandled)
                    {
                        isErrorHandled = true;

                        toggleProgress(false, PROGRESS.PREVIOUS);

                        mWebView.loadUrl(BLANK_HTML_PAGE);
                        mWebView.setVisibility(View.GONE);

                        showErrorPage(CloudError.NO_NETWORK_ERROR);
                    }
                }
                else if (message.message().contains("Uncaught TypeError"))
                {
                    if (!isErrorHandled)
                    {
                        isErrorHandled = true;

                        toggleProgress(false, PROGRESS.PREVIOUS);

                        mWebView.loadUrl(BLANK_HTML_PAGE);
                        mWebView.setVisibility(View.GONE);

                        showErrorPage(CloudError.NO_NETWORK_ERROR);
                    }
                }
            }

            return super.onConsoleMessage(message);
        }
    };

    // View handler to watch loading timeouts and view transitions.
    private final Handler TIME_OUT_HANDLER = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message message)
        {
            switch (message.what)
            {
                // A page did not finish within WEB_VIEW_TIME_OUT. The load is stopped either way,
                // but the error shows only if no other failure already showed one.
                case WHAT_TIME_OUT:
                    if (!isErrorHandled)
                    {
                        isErrorHandled = true;

                        mWebView.stopLoading();

                        showErrorPage(CloudError.NO_NETWORK_ERROR);
                    }
                    else
                    {
                        mWebView.stopLoading();
                    }

                    break;
                // Dismisses the error dialog by its tag; it is queued one second after a button
                // click or a new view, so the dialog does not stay over the retried page.
                case WHAT_DISMISS:
                    ErrorMessageFragment errorFrag = (ErrorMessageFragment) getFragmentManager().findFragmentByTag("error-fragment");

                    if (errorFrag != null)
                    {
                        errorFrag.dismissAllowingStateLoss();
                    }

                    break;
            }

            // Returning false lets Handler also run its own handleMessage, which a plain Handler
            // leaves empty.
            return false;
        }
    });

    private WebViewClient mWebViewClient = new WebViewClient()
    {
        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
            InkLog.i("WebViewFragment : onLoadResource", url);
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            InkLog.i("WebViewFragment #011", "Loaded [" + url + "]");
            // Any finished page, including the blank one, cancels every pending timeout.
            TIME_OUT_HANDLER.removeMessages(WHAT_TIME_OUT);

            // The check is skipped for the blank page, after an error, and for the login success
            // page while signing in, where the token exchange finishes the flow on its own.
            if (!isErrorHandled
                && !url.equalsIgnoreCase(BLANK_HTML_PAGE)
                && !(mIsSignInRequest && url.contains(WEB_LOGIN_SUCCESS)))
            {
                // If the device is offline when the page finishes, the load is treated as failed.
                if (!url.contains(BLANK_HTML_PAGE) && !Utilities.isOnline(false))
                {
                    isErrorHandled = true;

                    toggleProgress(false, PROGRESS.PREVIOUS);

                    view.loadUrl(BLANK_HTML_PAGE);
                    view.setVisibility(View.GONE);

                    showErrorPage(CloudError.NO_NETWORK_ERROR);
                }
                else if (!url.endsWith("#"))
                {
                    // The bridge remembers this URL so that its notify callback knows which page
                    // reported.
                    mJSInterface.setLoadingUrl(url);

                    // Let the page report whether we are really connected to the network.
                    view.loadUrl("javascript:isLoaded()");
                }
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            InkLog.i("WebViewFragment:onPageStarted()", url);
            // Every page start, the blank one included, queues a timeout; onPageFinished or the
            // token redirect removes it.
            TIME_OUT_HANDLER.sendEmptyMessageDelayed(WHAT_TIME_OUT, WEB_VIEW_TIME_OUT);

            // Only a real page re-arms error handling. The blank page loaded after an error must
            // not, or a second error could show.
            if (!url.contains(BLANK_HTML_PAGE))
            {
                isErrorHandled = false;
            }

            if (url.contains(WEB_PAGE_LOGIN))
                mIsSignInRequest = true;
            else if (url.contains(WEB_PAGE_SIGNUP))
                mIsSignInRequest = false;

            // The view stays hidden behind the spinner until the page reports through the bridge
            // that it is connected.
            hideSoftKeyboard(view);
            view.setVisibility(View.GONE);

            // Posting the login or signup form shows the matching spinner label; the named start
            // pages show the generic wait label.
            if (url.contains(WEB_API_SIGNUP))
            {
                //Signing Up
                toggleProgress(true, PROGRESS.SIGNING_UP);
            }
            else if (url.contains(WEB_API_LOGIN))
            {
                //Signing In
                toggleProgress(true, PROGRESS.SIGNING_IN);
            }
            else if (url.contains(WEB_PAGE_LOGIN)
                     || url.contains(WEB_PAGE_SIGNUP)
                     || url.contains(WEB_PAGE_FORGOT)
                     || url.contains(WEB_PAGE_RESEND))
            {
                //Loading
                toggleProgress(true, PROGRESS.LOADING);

                // Only start pages are remembered for retry; the resend page is left out.
                if (!url.contains(BLANK_HTML_PAGE)
                    && !url.contains(WEB_PAGE_RESEND))
                {
                    mLastLoadedURL = url;
                    InkLog.i("WebViewFragment:onPageStarted():mLastLoadedURL", mLastLoadedURL);
                }
            }
            else
            {
                // Any other page keeps the current spinner label.
                super.onPageStarted(view, url, favicon);
                toggleProgress(true, PROGRESS.PREVIOUS);
            }
        }

        // A WebView load error is handled like the offline case, once per page.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);
            InkLog.i("WebViewFragment:onReceivedError()", errorCode + " " + description);

            if (!isErrorHandled)
            {
                isErrorHandled = true;

                toggleProgress(false, PROGRESS.PREVIOUS);

                view.loadUrl(BLANK_HTML_PAGE);
                view.setVisibility(View.GONE);

                showErrorPage(CloudError.NO_NETWORK_ERROR);
            }
        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            // Answers every HTTP authentication challenge with the fixed credential strings given
            // here.
            handler.proceed("<HTTP_AUTH_USER>", "<HTTP_AUTH_PASSWORD>");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            // The base implementation cancels the request. The page is then blanked and a general
            // error, not the offline one, is shown once.
            super.onReceivedSslError(view, handler, error);
            InkLog.i("WebViewFragment","onReceivedSslError!!!");

            if (!isErrorHandled)
            {
                isErrorHandled = true;

                toggleProgress(false, PROGRESS.PREVIOUS);

                view.loadUrl(BLANK_HTML_PAGE);
                view.setVisibility(View.GONE);

                showErrorPage(CloudError.UNEXPECTED_ERROR);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString)
        {
            InkLog.i("WebViewFragment:shouldOverrideUrlLoading()", urlString);

            // Privacy and terms links open outside the dialog, in whatever app handles the URL,
            // and are not loaded here.
            if (urlString.contains(WEB_PAGE_PRIVACY)
                || urlString.contains(WEB_PAGE_TAC))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlString));
                startActivity(intent);
                return true;
            }
            else if (urlString.contains(WEB_PAGE_USERHOME))
            {
                //Logged In.
                finalizeLoginFlow();
                // Reaching the user home page ends the flow with whatever result is already
                // recorded; returning true stops the WebView from loading it.
                return true;
            }
            else if (urlString.contains(WEB_PAGE_TEMPTOKEN))
            {
                // Cancels the pending timeout and shows the signing label while the token is
                // exchanged; the later return of false still lets the WebView load this URL.
                TIME_OUT_HANDLER.removeMessages(WHAT_TIME_OUT);
                toggleProgress(true, (mIsSignInRequest)?PROGRESS.SIGNING_IN:PROGRESS.SIGNING_UP);

                Uri mUri = Uri.parse(urlString);

                //Read the QueryParameter
                String tempToken = mUri.getQueryParameter("temp_token");

                // A missing or empty token starts nothing, and the page loads as usual.
                if (tempToken != null && tempToken.length() > 0)
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("temp_token", tempToken);

                    // restartLoader discards any earlier exchange with the same id, so a repeated
                    // redirect starts a fresh request instead of reusing an old result.
                    getLoaderManager().restartLoader(SUCCESS_LOGIN, bundle, mLoaderCallbacks);
                }
            }

            return false;
        }
    };

    /**
     * Runs the token exchange off the main thread; only the SUCCESS_LOGIN id does any work, and
     * any other id yields a null result.
     */
    public LoaderManager.LoaderCallbacks<AsyncResult> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<AsyncResult>()
    {
        @Override
        public Loader<AsyncResult> onCreateLoader(int id, Bundle args)
        {
            toggleProgress(true, PROGRESS.PREVIOUS);

            Loader<AsyncResult> loader = new AsyncTaskLoader<AsyncResult>(getActivity())
            {
                @Override
                public AsyncResult loadInBackground()
                {
                    InkLog.i("WebViewFragment #011", "onLoadStart [" + id + "]");

                    switch (id)
                    {
                        case SUCCESS_LOGIN:
                            // Set on the loader thread before the blocking request, so pages that
                            // finish meanwhile stay hidden.
                            mbIsFetchingAccessToken = true;
                            return RequestManager.getAccessToken(args.getString("temp_token"));
                    }

                    return null;
                }
            };

            // AsyncTaskLoader's default onStartLoading does not begin work, so the load is forced
            // here.
            loader.forceLoad();
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<AsyncResult> loader, AsyncResult result)
        {
            // A fresh error each time, filled in below with the code and message of whatever
            // failed.
            mZushiError = new CloudError();
            int errorCode;
            String errorMessage = getActivity().getString(R.string.UnknownErrorMsg);

            // There are three outcomes. A 200 with parseable data sends SUCCESS_LOGIN to the
            // handler and returns; any other code takes the server's code and message; a null
            // result uses 604. A 200 whose data cannot be parsed falls through with code 200 and
            // the unknown-error message.
            if (result != null)
            {
                errorCode = result.getResponseCode();

                if (result.getResponseCode() == 200)
                {
                    InkLog.i("WebViewFragment #011", "onLoadFinished [" + loader.getId() + "]");

                    try
                    {
                        switch (loader.getId())
                        {
                            case SUCCESS_LOGIN:
                                try
                                {
                                    mUserDetails = parseLoginTokenResponse(result.getData());

                                    // Saving the user and the rest of the flow run in the handler
                                    // on the main thread.
                                    Message msg = handler.obtainMessage(SUCCESS_LOGIN);
                                    handler.sendMessage(msg);
                                    return;
                                }
                                catch (Exception localException)
                                {
                                    localException.printStackTrace();
                                }
                                break;
                        }
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                else
                {
                    CloudError mError = Utilities.generateCloudError(result.getResponseCode(), result.getData());

                    errorMessage = mError.getMessage();
                    errorCode = mError.getErrorCode();
                }
            }
            else
            {
                //Loading Error
                errorCode = 604;
            }

            mZushiError.setMessage(errorMessage);
            mZushiError.setErrorCode(errorCode);

            // Every failure outcome reaches the handler as ERROR.
            handler.sendEmptyMessage(ERROR);
        }

        @Override
        public void onLoaderReset(Loader<AsyncResult> arg0)
        {
        }
    };

    /**
     * Main-thread step after the token exchange; every message first clears
     * mbIsFetchingAccessToken.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            mbIsFetchingAccessToken = false;

            switch (msg.what)
            {
                case SUCCESS_LOGIN:
                    try
                    {
                        // With no previous user, or a different one, the new user is added with
                        // the last argument true; the same user again is added with false. A
                        // different previous user has its data cleared first.
                        String mLastLoggedInId = UserDao.getInstance(getActivity().getApplicationContext()).getLastLoggedInUserId();

                        if (mLastLoggedInId == null)
                        {
                            UserDao.getInstance(getActivity().getApplicationContext())
                                    .addUserDetails(mUserDetails.getUserId(), 1, 1, mAccessToken, true);
                        }
                        else if (mLastLoggedInId.equals(mUserDetails.getUserId()))
                        {
                            UserDao.getInstance(getActivity().getApplicationContext())
                                    .addUserDetails(mUserDetails.getUserId(), 1, 1, mAccessToken, false);
                        }
                        else
                        {
                            Logout.clearLastLoggedUserData(mLastLoggedInId);

                            UserDao.getInstance(getActivity().getApplicationContext())
                                    .addUserDetails(mUserDetails.getUserId(), 1, 1, mAccessToken, true);
                        }

                        mIsLoginSuccess = true;

                        // Sign-in finishes at once; sign-up waits for the success page, so
                        // showSuccessPage can reveal it.
                        if(mIsSignInRequest)
                        {
                            finalizeLoginFlow();
                        }
                        else
                        {
                            showSuccessPage();
                        }
                    }
                    catch (Exception e)
                    {
                        // Any failure while saving reverts to a failed login and shows the general
                        // error.
                        e.printStackTrace();

                        mIsLoginSuccess = false;
                        mZushiError = CloudError.UNEXPECTED_ERROR;
                        toggleProgress(false, PROGRESS.PREVIOUS);
                        showErrorPage(mZushiError);
                    }
                    break;
                case ERROR:
                    // Once a login has succeeded, later errors are ignored.
                    if (!mIsLoginSuccess)
                    {
                        mProgressText.setText(getString(R.string.PleaseWait));

                        // These two codes also end the current session before the error shows.
                        if (mZushiError.getErrorCode() == 69
                                || mZushiError.getErrorCode() == 5001)
                        {
                            try
                            {
                                Logout.removeCurrentSession();
                            }
                            catch (Exception localException1)
                            {
                                localException1.printStackTrace();
                            }
                        }

                        // Only the two view types defined here show the error page.
                        if(mWebViewType == VIEW_LOGIN || mWebViewType == VIEW_REGISTER)
                        {
                            toggleProgress(false, PROGRESS.PREVIOUS);
                            showErrorPage(mZushiError);
                        }
                    }
                    break;
            }
        }
    };

    /**
     * Called on the bridge thread when a page reports it is connected, so the work is posted to
     * the UI thread; url is the value stored by setLoadingUrl in onPageFinished.
     */
    private void connectedToNetwork(final String url, final WebView view)
    {
        if (!isAdded())
        {
            // Fragment wasn't attached to an activity.
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The success page counts as one of the LOGIN_FLOW_STEPS instead of being revealed
                // directly.
                if (url.contains(WEB_LOGIN_SUCCESS))
                {
                    showSuccessPage();
                }
                else
                {
                    // A token redirect page, or a login or signup page while the access token is
                    // being fetched, stays hidden with the spinner running; every other page is
                    // shown and focused.
                    if (url.contains(WEB_PAGE_TEMPTOKEN));
                    else if((url.contains(WEB_PAGE_LOGIN) || url.contains(WEB_PAGE_SIGNUP)) && mbIsFetchingAccessToken);
                    else
                    {
                        toggleProgress(false, PROGRESS.PREVIOUS);
                        view.setVisibility(View.VISIBLE);
                        view.requestFocus();
                    }
                }

                InkLog.i("WebViewFragment:Presented", url);
            }
        });
    }

    /**
     * Shared exit for success, the close button, the back key, the error buttons and the user home
     * page. The handler gets onSuccess only when the user was saved and otherwise the last error;
     * cloud services start only on success.
     */
    private void finalizeLoginFlow()
    {
        if (mLoginHandler != null)
        {
            if (mIsLoginSuccess)
            {
                initCloudServices(mUserDetails.getUserId(), mAccessToken);

                mLoginHandler.onSuccess(mUserDetails);
            }
            else
            {
                mLoginHandler.onFailure(mZushiError);
            }
        }

        try
        {
            // dismissAllowingStateLoss avoids failing after state was saved; any
            // IllegalStateException it still throws is logged.
            dismissAllowingStateLoss();
        }
        catch (IllegalStateException e)
        {
            InkLog.printStackTrace(e);
        }
    }

    /**
     * Shorter screen edge minus SCREEN_PADDING_SIZE_PX on both sides, scaled by density. Example:
     * 1200x1920 at density 2.0 gives 1200 - 50*2*2 = 1000 pixels. Returns 480 if the display
     * metrics cannot be read.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public static int getDefaultScreenSize()
    {
        try
        {
            int defaultScreenSize = 480;
            int width = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().widthPixels;
            int height = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().heightPixels;
            float density = CloudInkSpace.getCloudInkSpaceContext().getResources().getDisplayMetrics().density;

            // Maximizing the popup size to the maximum limit.
            defaultScreenSize = (width < height) ? width : height;
            defaultScreenSize -= (int) (SCREEN_PADDING_SIZE_PX * density * 2);

            return defaultScreenSize;
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);
        }

        return 480;
    }

    /**
     * Get the screen size set for this popup.
     * @return Pixel size of the screen.
     */
    public static int getScreenSize()
    {
        return mScreenSize;
    }

    /**
     * Does nothing when detached, because getActivity would return null.
     */
    private void hideSoftKeyboard(View view)
    {
        if (!isAdded())
        {
            // Fragment wasn't attached to an activity.
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Runs on its own named thread after a successful login. It calls initEdinburghService,
     * records in UserDao whether the service URL and the app version were accepted, and when both
     * were, starts download sync if enabled and then pending uploads. A null result or a 200
     * counts as both accepted; error 2000 marks the version unsupported and 2003 marks the URL
     * failed.
     */
    private void initCloudServices(final String userId, final String accessToken)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays INTERNAL_ERROR unless a non-200 response replaces it, and it goes out with
                // the final notification even on success.
                CloudError error = CloudError.INTERNAL_ERROR;
                boolean isEdiURLSuccess = false;
                boolean isVersionSupported = true;
                int responseCode = 0;

                try
                {
                    UploadSyncManager.resetVersionUpdateRequired();
                    AsyncResult result = RequestManager.initEdinburghService();

                    if (result != null)
                    {
                        responseCode = result.getResponseCode();
                        if (result.getResponseCode() != 200)
                        {
                            error = Utilities.generateCloudError(result.getResponseCode(), result.getData());

                            isVersionSupported = error.getErrorCode() != 2000;
                            isEdiURLSuccess = error.getErrorCode() != 2003;
                        }
                        else
                        {
                            isVersionSupported = isEdiURLSuccess = true;
                        }
                    }
                    else
                    {
                        isVersionSupported = isEdiURLSuccess = true;
                    }

                    UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext())
                           .addUserDetails(userId, isEdiURLSuccess ? 1 : 0, isVersionSupported ? 1 : 0, accessToken, false);

                    if (isEdiURLSuccess && isVersionSupported)
                    {
                        if (UserDao.getInstance(CloudInkSpace.getCloudInkSpaceContext()).getDownloadSyncStatus() == 1)
                        {
                            DownloadSyncManager.getInstance().sync();
                        }

                        UploadSyncManager.getInstance(CloudInkSpace.getCloudInkSpaceContext()).processAnyPendingUploads(true);
                    }
                }
                catch (CloudError cloudError)
                {
                    cloudError.printStackTrace();
                }

                // Sent after normal completion and also after a caught CloudError.
                NotificationManager.getInstance().sendInkSpaceInitNotification(responseCode, error);
            }
        }, "Cloud-InitCloudServices-Login").start();
    }

    private void loadURL(String url)
    {
        // An empty URL is ignored.
        if (url.length() > 0)
        {
            InkLog.i("WebViewFragment #011", "loadURL [" + url + "]");
            mWebView.loadUrl(url);
        }
    }

    private void loadWebViewForLogin()
    {
        // Fills the shared URL template with the page name, the app key and the locale.
        String url = String.format(API.BEIJING_WEBURL_TEMPLATE, "login", HttpRequest.appKey, HttpRequest.getLocale());
        loadURL(url);
    }

    private void loadWebViewForRegistration()
    {
        String url = String.format(API.BEIJING_WEBURL_TEMPLATE, "signup", HttpRequest.appKey, HttpRequest.getLocale());
        loadURL(url);
    }

    /**
     * Called from the bridge when the page reports no connection; shows the offline error on the
     * UI thread, once per page.
     */
    private void networkConnectionFailure(final WebView view)
    {
        if (!isAdded())
        {
            // Fragment wasn't attached to an activity.
            return;
        }

        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!isErrorHandled)
                {
                    isErrorHandled = true;

                    toggleProgress(false, PROGRESS.PREVIOUS);

                    view.loadUrl(BLANK_HTML_PAGE);
                    view.setVisibility(View.GONE);

                    showErrorPage(CloudError.NO_NETWORK_ERROR);
                }
            }
        });
    }

    /**
     * Stores loginHandler statically and packs the login view type and cancel flag into the
     * arguments that onCreate reads; onViewCreated may still switch to registration on first use.
     */
    public static WebViewFragment newLoginInstance(CloudResponseHandler<RenreriaUser> loginHandler, boolean showCancelBtn)
    {
        mLoginHandler = loginHandler;

        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putShort(KEY_WEB_VIEW_TYPE, VIEW_LOGIN);
        args.putBoolean(KEY_SHOW_CANCEL_FLAG, showCancelBtn);

        webViewFragment.setArguments(args);

        return webViewFragment;
    }

    /**
     * Reads the user fields and access_token from the result object and stores the token in
     * mAccessToken as a side effect. A missing field throws, which is logged and rethrown to the
     * caller.
     */
    private RenreriaUser parseLoginTokenResponse(String response) throws Exception
    {
        RenreriaUser userDetails = null;

        try
        {
            JSONObject mJSONObject = new JSONObject(response);
            mJSONObject = mJSONObject.getJSONObject("result");
            if (mJSONObject != null)
            {
                userDetails = new RenreriaUser();
                userDetails.setFirstName(mJSONObject.getString("first_name"));
                userDetails.setEmail(mJSONObject.getString("email"));
                userDetails.setLastName(mJSONObject.getString("last_name"));
                userDetails.setUserId(mJSONObject.getString("user_id"));

                mAccessToken = mJSONObject.getString("access_token");
            }
        }
        catch (Exception localException)
        {
            localException.printStackTrace();
            throw localException;
        }

        return userDetails;
    }

    private void processRequestFromStart()
    {
        // Any other view type loads nothing.
        switch (mWebViewType)
        {
            case VIEW_LOGIN:
                loadWebViewForLogin();
                break;
            case VIEW_REGISTER:
                loadWebViewForRegistration();
                break;
        }
    }

    /**
     * Set the screen size to be used by this popup.
     * @param size : Pixel size.
     */
    public static void setScreenSize(int size)
    {
        mScreenSize = size;
    }

    /**
     * Chooses one of two dialogs. With code 601 or 503, or while offline, it shows the offline
     * dialog with a retry button; otherwise it shows a general dialog whose positive button ends
     * the flow.
     */
    private void showErrorPage(CloudError error)
    {
        if (!isAdded())
        {
            // Fragment wasn't attached to an activity.
            return;
        }

        if (error.getErrorCode() == 601
         || error.getErrorCode() == 503
         || !Utilities.isOnline(false))
        {
            Bundle args = new Bundle();
            args.putBoolean(KEY_TRY_AGAIN, true);
            onDisplayErrorScreen(getString(R.string.TRYAGAIN),
                    getString(R.string.YouAreOffline),
                    getString(R.string.UnfortunatelyThereIsNoConnection),
                    args, this);
        }
        else
        {
            String errorMessage = "";

            // Codes 69, 603, 2000 and 2003 have their own messages; any other code gets the
            // unknown-error text.
            switch (error.getErrorCode())
            {
                case 69:
                    errorMessage = getString(R.string.ApplicationHasBeenBlocked);
                    break;
                case 603:
                    errorMessage = getString(R.string.PleaseCheckTheCurrentDateAndTimeSettingsOnThisDevice);
                    break;
                case 2000:
                case 2003:
                    errorMessage = getString(R.string.ServiceIsDisabled);
                    break;
                default:
                    errorMessage = getString(R.string.UnknownErrorMsg);
                    break;
            }

            onDisplayErrorScreen(getString(R.string.OK),
                                 getString(R.string.SomethingWentWrong),
                                 errorMessage,
                                 null, this);
        }

    }

    /**
     * Increments the completion counter under a lock on a constant string. The view is revealed
     * only when the count equals LOGIN_FLOW_STEPS and no token fetch is running, so calls past
     * that count do nothing.
     */
    private void showSuccessPage()
    {
        synchronized (WEB_LOGIN_SUCCESS)
        {
            mLoginFlowCompleteness = mLoginFlowCompleteness + 1;

            if (mLoginFlowCompleteness == LOGIN_FLOW_STEPS
                    && !mbIsFetchingAccessToken)
            {
                mWebView.setVisibility(View.VISIBLE);

                toggleProgress(false, PROGRESS.PREVIOUS);
            }
        }
    }

    /**
     * May be called from any thread, because the update is posted to the UI thread; with no
     * activity the call does nothing.
     */
    private void toggleProgress(final boolean visible, final PROGRESS progress)
    {
        final Activity activity = getActivity();

        if (activity != null)
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    switch (progress)
                    {
                        case SIGNING_IN:
                            mProgressText.setText(getResources().getString(R.string.SigningIn));
                            break;
                        case SIGNING_UP:
                            mProgressText.setText(getResources().getString(R.string.SigningUp));
                            break;
                        case LOADING:
                            mProgressText.setText(getResources().getString(R.string.PleaseWait));
                            break;
                    }

                    if (visible)
                    {
                        mProgressView.setVisibility(View.VISIBLE);
                        mProgressText.setVisibility(View.VISIBLE);
                        // A new animation pivoting 30dp into the spinner is created on every show,
                        // so hasStarted is false and it starts each time.
                        mRotateAnimation = new RotateAnimation(0, 360, dpToPx(30), dpToPx(30));

                        if (!mRotateAnimation.hasStarted())
                        {
                            mRotateAnimation.setInterpolator(new LinearInterpolator());
                            mRotateAnimation.setRepeatCount(Animation.INFINITE);
                            mRotateAnimation.setDuration(1000);
                            mProgressView.startAnimation(mRotateAnimation);
                        }
                    }
                    else
                    {
                        // Hiding needs mRotateAnimation to exist from an earlier show.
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
     * Scales by densityDpi over the 160 dpi baseline and rounds; for example, 15dp at 320 dpi
     * gives 30 px.
     */
    public int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = getActivity().getResources().getDisplayMetrics();
        int px = Math.round(dp * (displayMetrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The instance is retained across configuration changes so the flow state survives. The
        // dialog cannot be cancelled, so it closes only through finalizeLoginFlow.
        setRetainInstance(true);
        setCancelable(false);
        setStyle(DialogFragment.STYLE_NORMAL, Utilities.getCurrentActivityTheme(getActivity()));

        if (getArguments() != null)
        {
            mWebViewType = getArguments().getShort(KEY_WEB_VIEW_TYPE, VIEW_LOGIN);
            mShowCancelButton = getArguments().getBoolean(KEY_SHOW_CANCEL_FLAG, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The window resizes for the keyboard and has a transparent background, so only the
        // inflated layout is visible.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        mParentView = (RelativeLayout) view.findViewById(R.id.viwWebViewFragmentRoot);
        mWebView = (WebView) view.findViewById(R.id.webView);
        mProgressView = (ImageView) view.findViewById(R.id.viwProgress);
        mProgressText = (TextView) view.findViewById(R.id.txtProgress);
        mCloseBtn = (ImageView) view.findViewById(R.id.closeBtn);

        // On tablets the close button has no right padding.
        mCloseBtn.setPadding(dpToPx(15), dpToPx(15), (!Utilities.isTablet(getActivity()))? dpToPx(15):0, dpToPx(15));

        //Setting Height & Width for Tablets...

        try
        {
            // On tablets the root becomes a centered square of getScreenSize pixels, or the
            // default size when none was set, and the web view extends 15dp past each side.
            if (Utilities.isTablet(CloudInkSpace.getCloudInkSpaceContext()))
            {
                int width = getScreenSize();
                int height = getScreenSize();

                if (width <= 0 || height <= 0)
                {
                    width = getDefaultScreenSize();
                    height = width;
                }

                //Resizing this Window...
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);

                layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                mParentView.setLayoutParams(layoutParams);

                RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) mWebView.getLayoutParams());
                params.setMargins(-dpToPx(15), dpToPx(1), -dpToPx(15), dpToPx(1));
                mWebView.setLayoutParams(params);
            }
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);
        }

        return view;
    }

    @Override
    public void onDestroyView()
    {
        // A retained dialog fragment's dialog would otherwise dismiss the fragment when its view
        // is destroyed, so its dismiss message is cleared.
        if (getDialog() != null && getRetainInstance())
        {
            getDialog().setDismissMessage(null);
        }

        // Pending timeout and dismiss messages are dropped, so they do not run against views that
        // are gone.
        TIME_OUT_HANDLER.removeMessages(WHAT_TIME_OUT);
        TIME_OUT_HANDLER.removeMessages(WHAT_DISMISS);

        super.onDestroyView();
    }

    /** Delegate an error notification to the user with feedback options, an optional title, and optional backing bundle */
    public void onDisplayErrorScreen(String feedbackButton, String title, String message, Bundle bundle, ErrorMessageFragment.OnErrorClickListener listener)
    {
        if (bundle == null)
        {
            bundle = new Bundle();
        }

        // Every error dialog carries the cancel flag, merged into the caller's bundle.
        bundle.putBoolean(KEY_SHOW_CANCEL_FLAG, mShowCancelButton);

        mErrorMessageFragment = ErrorMessageFragment.newInstance(feedbackButton, title, message, bundle, listener);

        // attempt to replace any previous errors
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Any earlier error dialog is removed in the same transaction, so only one is shown.
        Fragment prev = getFragmentManager().findFragmentByTag("error-fragment");
        if (prev != null)
        {
            com.renreria.zushi.helpers.InkLog.i("WebViewFragment:onDisplayErrorScreen()", "Prev : "+prev.toString());
            transaction.remove(prev);
        }

        try
        {
            // A pending delayed dismiss is cancelled first, or it would close the dialog just
            // shown.
            TIME_OUT_HANDLER.removeMessages(WHAT_DISMISS);
            mErrorMessageFragment.show(transaction, "error-fragment");
            // Cleared only after a successful show; if show throws, the dialog stays pending and
            // onResume shows it.
            mErrorMessageFragment = null;
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);
        }
    }

    @Override
    public void onNegativeButtonClicked(Bundle bundle)
    {
        // The negative button on either error dialog ends the flow with the current result.
        finalizeLoginFlow();
    }

    @Override
    public void onPositiveButtonClicked(Bundle bundle)
    {
        // Dismisses the error dialog after one second, unless a new error is shown before then.
        TIME_OUT_HANDLER.sendEmptyMessageDelayed(WHAT_DISMISS, 1 * 1000);

        if (bundle.getBoolean(KEY_TRY_AGAIN, false))
        {
            //Retry Clicked. Try Loading the Web Page again.
            mWebView.setVisibility(View.GONE);

            // Retries the last start page when an error was handled and a page was recorded;
            // otherwise reloads the start page for the view type.
            if (isErrorHandled && mLastLoadedURL != null)
            {
                isErrorHandled = false;

                com.renreria.zushi.helpers.InkLog.i("WebViewFragment", "Try Again Click : "+mLastLoadedURL);
                mWebView.loadUrl(mLastLoadedURL);
            }
            else
            {
                processRequestFromStart();
            }
        }
        else
        {
            // The general error dialog has no retry flag, so its positive button ends the flow.
            finalizeLoginFlow();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Shows an error dialog whose earlier show failed, replacing any dialog with the same tag.
        if (mErrorMessageFragment != null)
        {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("error-fragment");

            if (prev != null)
            {
                transaction.remove(prev);
            }

            mErrorMessageFragment.show(transaction, "error-fragment");
            mErrorMessageFragment = null;
        }
    }

    @SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        ErrorMessageFragment eframe = (ErrorMessageFragment) getFragmentManager().findFragmentByTag("error-fragment");
        if (eframe != null)
        {
            // Dismiss an error dialog left over from a previous view.
            TIME_OUT_HANDLER.sendEmptyMessageDelayed(WHAT_DISMISS, 1 * 1000);
            eframe.dismissAllowingStateLoss();
        }

        if (Utilities.isTablet(getActivity()))
        {
            mParentView.setBackgroundResource(R.drawable.shape_rounded_corner);
        }

        mProgressText.setText(getString(R.string.PleaseWait));
        mCloseBtn.setVisibility((mShowCancelButton)?View.VISIBLE:View.GONE);
        mCloseBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mCloseBtn.getVisibility() == View.VISIBLE)
                {
                    finalizeLoginFlow();
                }
            }
        });

        // Both the root view and the web view handle the back key, whichever one has focus.
        setOnBackListener(getView());
        setOnBackListener(mWebView);

        CloudBasePreference.setSharedPreference(getActivity());

        try
        {
            // The registration page is shown instead of login only the first time, as recorded in
            // shared preferences.
            if (!CloudBasePreference.getBooleanPreference("is-registration-shown"))
            {
                CloudBasePreference.setPreference("is-registration-shown", true);

                mWebViewType = VIEW_REGISTER;
            }
        }
        catch (Exception e)
        {
            InkLog.printStackTrace(e);
        }

        // The bridge is exposed to page scripts as ClientApp; pages call its notify method to
        // report connectivity.
        mJSInterface = new MyJavaScriptInterface(mWebView);

        WebSettings mWebSettings = mWebView.getSettings();

        mWebSettings.setJavaScriptEnabled(true);
        // The WebView saves neither passwords nor form data.
        mWebSettings.setSavePassword(false);
        mWebSettings.setSaveFormData(false);
        mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.addJavascriptInterface(mJSInterface, "ClientApp");

        // All cookies are cleared before the first page, so each flow starts without an earlier
        // web session.
        CookieSyncManager.createInstance(getActivity());
        CookieManager mCookieManager = CookieManager.getInstance();
        mCookieManager.removeAllCookie();
        mCookieManager.setAcceptCookie(true);

        // The start page load begins before the spinner is shown; onPageStarted then sets the
        // label.
        processRequestFromStart();

        toggleProgress(true, PROGRESS.LOADING);
    }

    /**
     * Consumes every back key-down. It ends the flow only when the cancel button is enabled, and
     * it never navigates the web view back.
     */
    public void setOnBackListener(View v)
    {
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        v.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK )
                {
                    if (mWebView.canGoBack())
                    {
                        if (mShowCancelButton)
                        {
                            finalizeLoginFlow();
                        }
                    }
                    else
                    {
                        if (mShowCancelButton)
                        {
                            finalizeLoginFlow();
                        }
                    }

                    return true;
                }

                return false;
            }
        });
    }

    /**
     * Bridge object added to the WebView; its annotated notify method is called on a WebView
     * background thread, not the UI thread.
     */
    public class MyJavaScriptInterface
    {
        private WebView webView;
        /**
         * URL of the page that last finished, set before the check script runs.
         */
        private String loadingUrl;

        public MyJavaScriptInterface(WebView webView)
        {
            this.webView = webView;
        }

        @JavascriptInterface
        public void notify(boolean isConnected)
        {
            InkLog.e("WebViewFragment-JS", isConnected + "");

            if (isConnected)
            {
                connectedToNetwork(loadingUrl, webView);
            }
            else
            {
                networkConnectionFailure(webView);
            }
        }

        /**
         * Not annotated, so page scripts cannot call it.
         */
        public void setLoadingUrl(String loadingUrl)
        {
            this.loadingUrl = loadingUrl;
        }
    }
}
