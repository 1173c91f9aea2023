/*
 * Courseware page that shows a converted slide deck in a WebView beneath the whiteboard and keeps
 * it in step with remote slide and step state. The page script talks to Java by requesting URLs
 * that contain pptScheme; PptWebViewClient hands each URL to handleJsMessage, which decodes a JSON
 * message and updates deck size, position, play state or loading status. Java drives the deck by
 * loading javascript: URLs. syncState posts its work to the UI thread and stores the request while
 * loading is unfinished; the type 3 message then replays it. The destroyed flag stops queued tasks
 * after onRelease.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.CoursewareMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("NullableProblems")
public class PptPageView extends BasePageView {

    private MyWebView webView;
    private TextView pageIndexView;

    /**
     * currentSlide is 1-based and currentStep 0-based; together they are this view's belief about
     * the deck position, updated by every navigation call and overwritten by type 14 reports.
     */
    private int currentSlide = 1;
    private int currentStep = 0;
    /**
     * The last target handled by syncState; a request for the same target skips navigation and
     * only applies its flag.
     */
    private int lastSlide = 0;
    private int lastStep = 0;
    private int stepCount = 0;
    private boolean playPrevious = false;
    private boolean reportProgress = false;
    /**
     * Shown in the page label and used as the loop bound for the click-count requests until a type
     * 1 message supplies total_slides.
     */
    private int totalSlides = 14;
    /**
     * Deck size from the type 1 message; it stays 0 until then, which keeps scaleWebView from
     * acting.
     */
    private int pptWidth;
    private int pptHeight;
    private long totalTime;
    /**
     * Last size from onSizeChanged, used by scaleWebView.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Set by type 8 and cleared by type 9 messages from the script; playPpt and pausePpt do not
     * change it themselves.
     */
    private boolean playing = false;
    private boolean loadingFinished = false;
    /**
     * URLs containing this prefix carry script messages; handleJsMessage reads the text after its
     * last occurrence.
     */
    private String pptScheme = "xbj_ppt://";
    private int syncSlide = 1;
    /**
     * Click counts per slide, filled in asynchronously from a callback for each slide. The entries
     * arrive in callback order, and a Java null reply adds nothing, so the index may not line up
     * with the slide number. A reply of "null" (the script gave no number) counts 0.
     */
    private List<Integer> clickCounts = new ArrayList<>();

    /**
     * syncStep, syncSlide, syncFlag and syncPending hold the last state asked for before loading
     * finished; the type 3 message replays them.
     */
    private int syncStep;
    private boolean syncPending;
    private int syncFlag;

    /**
     * syncState compares flag for equality, not by bits, so a combined value such as 3 matches no
     * branch and causes no play, pause or step.
     */
    private final int FLAG_PLAY = 1;
    private final int FLAG_PAUSE = 2;
    private final int FLAG_PREV = 4;
    private final int FLAG_NEXT = 8;

    private String currentUrl = "";
    /**
     * Atomic because it is read from posted tasks and from handleJsMessage on the WebView request
     * thread; it is checked both before posting and inside each task, since a task queued before
     * release can run after the WebView is destroyed.
     */
    private AtomicBoolean destroyed = new AtomicBoolean(false);

    public PptPageView(Context context, CoursewareMessage pageMeta, String url) {

        // Passes cwType 2 to the whiteboard, and starts loading url at once.
        super(context, pageMeta, 2);

        initPage(context, url);

    }

    private void initPage(Context context, String url) {

        Logger.verbose("needremove", "yttest webview init：" + url);
        setupUI(context);
        setupData(url);

    }

    private void setupUI(Context context) {

        View childView = LayoutInflater.from(context).inflate(R.layout.view_html, null);
        // addContent places the HTML layout beneath the whiteboard, so pen strokes draw over the
        // slides.
        addContent(childView);

        webView = childView.findViewById(R.id.html_webview);
        Logger.verbose("needremove", "yttest webview setupUI：" + webView);
        if (webView == null) {
            webView = childView.findViewById(R.id.html_webview);
            Logger.verbose("needremove", "yttest webview setupUI first is null ：" + webView);
        }
    }

    private void setupData(String url) {
        currentUrl = url;
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        // JavaScript must be on for the javascript: calls and for the script to send its scheme
        // messages.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // Lets the deck's audio and video start without a tap on the page.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAppCacheEnabled(false);
        // Cache and storage are off, so each load fetches the deck from the network rather than
        // from a saved copy.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(false);
        webSettings.setDatabaseEnabled(false);

        // Copies page console output to the log and returns true to mark each message handled.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {

                Logger.verbose("testwebview", cm.message() + " -- From line " + cm.lineNumber()
                    + " of " + cm.sourceId());
                return true;

            }
        });

        webView.setWebViewClient(new PptWebViewClient());
        webView.setBackgroundColor(Color.WHITE);
        webView.loadUrl(url);

        // The label sits in the inflated view_html layout, which addContent has already attached,
        // so a search from this view finds it.
        pageIndexView = (TextView) findViewById(R.id.html_pageIndex);
        pageIndexView.setText(currentSlide + "/" + totalSlides);
    }

    /**
     * Rescales only once the deck size is known; until then, the type 1 message triggers the first
     * scaling.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        if (pptWidth != 0 && pptHeight != 0) {
            scaleWebView();
        }
    }

    @Override
    public int getCurrPage() {
        // Zero-based, so slide 1 reports page 0, matching the setCtrlPageIdx(n - 1) calls.
        return  currentSlide - 1;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {

        super.onVisibilityChanged(changedView, visibility);
        // webView is null after onRelease. Otherwise the WebView is paused while the page is
        // hidden and resumed when it shows.
        if (webView != null) {
            if (visibility == View.VISIBLE) {
                webView.setVisibility(View.VISIBLE);
                webView.onResume();
            } else {
                webView.setVisibility(View.GONE);
                webView.onPause();
            }
        }

    }

    /**
     * Posted because it is also reached from handleJsMessage off the UI thread. scale is the fit
     * percentage: a 1600x900 view and a 1280x720 deck give min(1.25, 1.25) * 100 = 125, applied as
     * initial scale only below API 23.
     */
    private void scaleWebView() {

        if (webView != null && pptWidth != 0 && pptHeight != 0) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    if (webView != null) {

                        int scale = (int) (Math.min(viewWidth * 1.0 / pptWidth,
                            viewHeight * 1.0 / pptHeight) * 100);
                        if (Build.VERSION.SDK_INT < 23) {
                            webView.setInitialScale(scale);
                        }
                        // The layout change needs a measured size; before the first onSizeChanged
                        // it is skipped, and that later call runs the scaling again.
                        if (viewWidth == 0 || viewHeight == 0) {
                            return;
                        }
                        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) webView
                            .getLayoutParams();
                        // When the deck's aspect is narrower than the view's, the width shrinks to
                        // fit the height: a 1600x900 view with a 960x720 deck gives 900 * 960 /
                        // 720 = 1200 px. A wider deck keeps the full width.
                        if (pptWidth * 1.0 / pptHeight < viewWidth * 1.0 / viewHeight) {

                            params.width = viewHeight * pptWidth / pptHeight;
                            webView.setLayoutParams(params);

                        }
                    }
                }
            });
        }

    }


    /**
     * Runs on the WebView's request thread, so any UI work is posted. The payload is URL-decoded
     * as UTF-8 and parsed as JSON with an integer type. Parse or missing-key errors are caught and
     * printed, so a bad message keeps any fields assigned before the failing key.
     */
    private void handleJsMessage(String url) {

        if (url.contains(pptScheme)) {

            String msg = url.substring(url.lastIndexOf(pptScheme) + pptScheme.length());
            try {
                String result = URLDecoder.decode(msg, "utf-8");
                JSONObject jsonObject = new JSONObject(result);
                int type = jsonObject.getInt("type");
                switch (type) {
                    // Deck description: stores duration, slide count and size, then requests
                    // per-slide click counts, rescales and refreshes the label.
                    case 1:
                        totalTime = jsonObject.getInt("total_time");
                        totalSlides = jsonObject.getInt("total_slides");
                        pptWidth = jsonObject.getInt("width");
                        pptHeight = jsonObject.getInt("height");
                        getClickCount();
                        scaleWebView();
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                updatePageIndex();
                            }
                        });
                        break;

                    // Position report from the deck; overwriting currentSlide and currentStep
                    // makes later syncState comparisons start from the deck's own position.
                    case 14:

                        currentSlide = jsonObject.getInt("slide");
                        currentStep = jsonObject.getInt("step");
                        playPrevious = jsonObject.getBoolean("play_previous");
                        reportProgress = jsonObject.getBoolean("report_progress");
                        webView.post(new Runnable() {
                            @Override
                            public void run() {
                                updatePageIndex();
                            }
                        });
                        break;

                    case 8:
                        playing = true;

                        break;

                    case 9:
                        playing = false;
                        break;

                    // Loading finished. With syncPending set, the whiteboard index is set and the
                    // deck jumps straight to the stored target: GotoSlide for step 0, GotoStep
                    // otherwise. Without it, the stored target goes through syncState with flag 0.
                    // For example, with nothing stored, step 0 of slide 1 matches the starting
                    // position, so only the whiteboard index and lastSlide and lastStep change.
                    case 3:
                        if (!destroyed.get()) {
                            webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.verbose("yttest", "pptLodingEnd : syncDone:"
                                        + syncPending + " bPlaying:" + playing + " mStep:"
                                        + syncStep + " nSlide:" + syncSlide);

                                    if (destroyed.get()) {
                                        return;
                                    }
                                    loadingFinished = true;
                                    if (syncPending) {
                                        syncPending = false;
                                        if (pageController != null) {
                                            pageController.setCtrlPageIdx(syncSlide - 1);
                                        }
                                        if (syncStep == 0) {
                                            gotoSlideStep(syncStep, syncSlide);
                                        } else {
                                            gotoStep(syncStep, syncSlide, true);
                                        }
                                    } else {
                                        syncState(syncStep, syncSlide, 0, false);
                                    }
                                }
                            });
                        }
                        break;

                    default:
                        break;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * These only send commands; playing changes when the script answers with type 8 or 9.
     */
    private void playPpt() {
        webView.loadUrl("javascript:Presentation.Play()");
    }

    private void pausePpt() {
        webView.loadUrl("javascript:Presentation.Pause()");
    }

    private void gotoSlideStep(int m, int n) {
        Logger.verbose("yttest", "gotoStepPage jumpToIndex m:" + m + "  n:" + n + " mCurStep:"
            + currentStep + " mCurSlide:" + currentSlide);

        // Does nothing when the deck is already at step m of slide n; step 0 of the current slide
        // goes back to its start.
        if (n > 0 && (n != currentSlide || m != currentStep)) {
            // Only the slide number is sent; m is recorded as the current step without being
            // passed to the script.
            webView.loadUrl("javascript:Presentation.GotoSlide(" + n + ")");
            currentSlide = n;
            currentStep = m;
        }
    }

    /**
     * Sends a single Next, then records (m, n) as reached; it skips when already at the target or
     * when n is below 1 or m below 0. A later type 14 report overwrites the recorded position.
     */
    private void nextStep(int m, int n) {
        Logger.verbose("yttest", "gotoStepPage nextPagerStep m:" + m + "  n:" + n + " mCurStep:"
            + currentStep + " mCurSlide:" + currentSlide);

        if (n > 0 && m >= 0 && (m != currentStep || n != currentSlide)) {
            webView.loadUrl("javascript:Presentation.Next()");
            currentSlide = n;
            currentStep = m;
        }
    }

    /**
     * Same as nextStep but sends Prev, so it suits only a target one step back.
     */
    private void prevStep(int m, int n) {
        Logger.verbose("yttest", "gotoStepPage prevPagerStep m:" + m + "  n:" + n + " mCurStep:"
            + currentStep + " mCurSlide:" + currentSlide);

        if (n > 0 && m >= 0 && (m != currentStep || n != currentSlide)) {
            webView.loadUrl("javascript:Presentation.Prev()");
            currentSlide = n;
            currentStep = m;
        }
    }

    /**
     * Sends both step and slide, so it can reach a mid-slide step that GotoSlide cannot. play is
     * passed as the third script argument, and the label is refreshed at once.
     */
    private void gotoStep(int m, int n, boolean play) {
        Logger.verbose("yttest", "gotoStepPage gotoStep m:" + m + "  n:" + n + " mCurStep:"
            + currentStep + " mCurSlide:" + currentSlide);

        if (m != currentStep || n != currentSlide) {
            webView.loadUrl("javascript:window.GotoStep(" + m + "," + n
                + "," + play + ")");

            currentSlide = n;
            currentStep = m;
            updatePageIndex();
        }
    }

    /**
     * Requests a count for each slide from 1 to totalSlides. evaluateJavascript delivers each
     * reply later on the UI thread, and the reply is appended to clickCounts. For example, replies
     * "2", "null" and "4" give [2, 0, 4].
     */
    private void getClickCount() {
        webView.post(new Runnable() {
            @Override
            public void run() {

                if (webView != null) {

                    for (int i = 1; i <= totalSlides; i++) {
                        webView.evaluateJavascript(
                            "javascript:Presentation.ClickCount(" + i + ")",
                            new ValueCallback() {
                                @Override
                                public void onReceiveValue(Object o) {
                                    handleClickCount((String) o);
                                }

                                public void handleClickCount(String value) {
                                    if (value != null) {
                                        clickCounts.add("null".equals(value) ? 0 : Integer.parseInt(value));
                                    }
                                }
                            });
                    }
                }
            }
        });
    }

    /**
     * Changes a TextView, so callers run it on the UI thread; a slide of 0 or less leaves the
     * label as it was.
     */
    private void updatePageIndex() {
        if (currentSlide > 0) {
            pageIndexView.setText(currentSlide + "/" + totalSlides);
        }
    }


    /**
     * Entry point for remote state: m is the step, n the 1-based slide, and flag one FLAG_ value
     * or 0. syncDone marks the target for a direct jump once loading ends. A -1 in either position
     * makes the call do nothing, including the flag.
     */
    public void syncState(int m, int n, int flag, boolean syncDone) {
        Logger.verbose("yttest", "gotoStepPage m:" + m + " n:" + n + " flag:" + flag
            + " syncDone:" + syncDone + " bPlaying:" + playing
            + " mCurSlide:" + currentSlide + " mCurStep:" + currentStep + " mLodingFinished:"
            + loadingFinished);

        if (destroyed.get()) {
            return;
        }
        this.webView.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed.get()) {
                    return;
                }
                if (m == -1 || n == -1) {
                    return;
                }

                // Before loading ends, only the latest request is kept; each call overwrites the
                // previous one.
                if (!loadingFinished) {
                    syncStep = m;
                    syncSlide = n;
                    syncFlag = flag;
                    syncPending = syncDone;
                    return;
                }

                // The whiteboard follows slide n, zero-based, even when the deck is already there.
                pageController.setCtrlPageIdx(n - 1);

                if (lastStep != m || lastSlide != n) {
                    // While playing, the deck jumps straight to the target instead of stepping
                    // with Next or Prev.
                    if (playing) {
                        if (currentSlide != n || currentStep != m) {
                            if (m == 0) {
                                gotoSlideStep(m, n);
                            } else {
                                gotoStep(m, n, true);
                            }
                        }
                    } else {

                        // Click counts are indexed from 0, so slide s is at s - 1. Each count is 0
                        // while its reply has not arrived.
                        int stepsCurr = 0;
                        if ((currentSlide - 1) >= 0 && clickCounts.size()
                            > currentSlide - 1) {

                            stepsCurr = clickCounts.get(currentSlide - 1);
                        }

                        int stepsPrev = 0;
                        if ((currentSlide - 2) >= 0
                            && clickCounts.size() > currentSlide - 2) {
                            stepsPrev = clickCounts.get(currentSlide - 2);
                        }

                        Logger.verbose("yttest", "gotoStepPage stepsCurr:" + stepsCurr
                            + " stepsPrev:" + stepsPrev);

                        // One step forward is either the next step on the same slide, or step 0 of
                        // the following slide once the current slide's last step is reached. For
                        // example, at slide 3 step 2 with clickCounts[2] = 2, a target of step 0
                        // on slide 4 sends Next.
                        if ((currentSlide == n && currentStep == m - 1)
                            || (currentSlide == n - 1 && currentStep == stepsCurr && m
                            == 0)) {
                            nextStep(m, n);
                        } else if ((currentSlide == n && currentStep == m + 1)
                            || (currentSlide == n + 1 && currentStep == 0
                            && m == stepsPrev)) {
                            // One step back mirrors it. For example, at slide 5 step 0 with
                            // clickCounts[3] = 3, a target of step 3 on slide 4 sends Prev.
                            prevStep(m, n);
                        } else if (currentSlide != n || currentStep != m) {
                            if (m == 0) {
                                // Any other move jumps: GotoSlide for step 0, GotoStep for a later
                                // step.
                                gotoSlideStep(m, n);
                            } else {
                                gotoStep(m, n, true);
                            }
                        }
                    }
                }

                // Recorded whether or not navigation was sent, so an identical next request skips
                // navigation.
                lastSlide = n;
                lastStep = m;

                // Play and pause are sent only when they would change playing; Prev and Next are
                // sent only while playing, and only if the step helpers' own position check
                // passes.
                if (flag == FLAG_PLAY) {
                    if (!playing) {
                        playPpt();
                    }
                } else if (flag == FLAG_PAUSE) {
                    if (playing) {
                        pausePpt();
                    }
                } else if (flag == FLAG_PREV) {
                    if (playing) {
                        prevStep(m, n);
                    }
                } else if (flag == FLAG_NEXT) {
                    if (playing) {
                        nextStep(m, n);
                    }
                }
            }
        });
    }



    /**
     * Actions 1 and 2 set the media at url playing or paused at pos milliseconds, sent as seconds
     * (1500 becomes 1.5). Action 4 fires the deck trigger numbered pos. Other actions do nothing.
     * JSONObject.quote turns url into a quoted, escaped string literal for the script.
     */
    public void setMediaState(final String url, final int action, final int pos) {

        this.webView.post(new Runnable() {
            @Override
            public void run() {

                if (action == 1) {

                    double position = pos * 1.0 / 1000;
                    webView.loadUrl("javascript:window.SetMediaState("
                        + JSONObject.quote(url) + ", true," + position + ")");

                } else if (action == 2) {

                    double position = pos * 1.0 / 1000;
                    webView.loadUrl("javascript:window.SetMediaState("
                        + JSONObject.quote(url) + ", false," + position + ")");

                } else if (action == 4) {

                    webView.loadUrl("javascript:Presentation.RunTrigger(" + pos
                        + ")");

                }
            }
        });
    }


    private class PptWebViewClient extends WebViewClient {

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // handleJsMessage only reads the URL; the request still gets default handling, because
            // super returns null and the WebView then loads it normally.
            handleJsMessage(url);
            return super.shouldInterceptRequest(view, url);

        }

        /**
         * The default implementation of this overload forwards to the String overload above, so
         * requests arriving here still reach handleJsMessage.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

            return super.shouldInterceptRequest(view, request);
        }


    }

    @Override
    protected void onRelease() {

        // Set before anything is torn down, so tasks still queued return early. The WebView is
        // detached, stopped, blanked and cleared before destroy; setting webView to null makes
        // later visibility changes skip it.
        destroyed.set(true);
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearFormData();
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        super.onRelease();

    }

    @Override
    public void setPageMeta(CoursewareMessage pageMeta) {
        super.setPageMeta(pageMeta);

        // Loads cw_conv_url only while no URL has been loaded (currentUrl empty), for example when
        // the page was built with an empty url; later metadata with a different URL does not
        // reload the deck.
        if (pageMeta.cw_conv_url != null && !pageMeta.cw_conv_url.equals("")
            && currentUrl.equals("")) {
            currentUrl = pageMeta.cw_conv_url;
            webView.loadUrl(currentUrl);
        }
    }


}
