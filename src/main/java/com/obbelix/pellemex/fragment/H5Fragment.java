/*
 * Shows a web page in a WebView, with the URL and an optional fixed title taken from the fragment
 * arguments. initViews sets up the WebView and the title view before loadPageData uses them, and
 * the back button finishes the host activity. The title bar shows the argument title when one is
 * given; otherwise it shows the titles the page reports.
 */
package com.obbelix.pellemex.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.obbelix.pellemex.R;

public class H5Fragment extends BaseFragment {

    private WebView webView;
    private TextView titleView;
    private String title;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_h5, container, false);

        initViews(rootView);

        loadPageData();

        return rootView;
    }


    @SuppressLint("SetJavaScriptEnabled")
    private void initViews(View rootView) {

        webView = rootView.findViewById(R.id.web_view);
        initWebView();

        titleView = rootView.findViewById(R.id.common_title);

        //返回按钮
        rootView.findViewById(R.id.common_back).setOnClickListener(
                v -> {
                    activity.finish();
                });
    }

    private void initWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setSupportZoom(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setUseWideViewPort(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        //缓存
        webSettings.setAppCacheEnabled(false);
        // Caching, DOM storage and database storage are all off, so each load fetches the page
        // fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDomStorageEnabled(false);
        webSettings.setDatabaseEnabled(false);

        webView.setWebChromeClient(
                new WebChromeClient() {

                    @Override
                    public void onReceivedTitle(WebView view, String title) {
                        super.onReceivedTitle(view, title);

                        // The page's own title is used only while no title argument has been
                        // stored in the title field.
                        if (TextUtils.isEmpty(H5Fragment.this.title)) {
                            titleView.setText(title);
                        }
                    }
                });
        webView.setWebViewClient(
                new WebViewClient() {});
    }

    private void loadPageData() {
        // Without arguments nothing is loaded, and the title is left to the page.
        if (getArguments() == null) {
            return;
        }

        String url = getArguments().getString("url");
        // An empty or missing url skips the load, but a title argument is still shown.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }

        title = getArguments().getString("title");
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }
}
