package com.obbelix.pellemex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView that PptPageView shows the HTML slides in, inflated from view_html. It adds nothing
 * to WebView.
 */
public class MyWebView extends WebView
{

    /**
     * Only the inflation constructor exists, so creating this from code needs an AttributeSet.
     */
    public MyWebView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

}
