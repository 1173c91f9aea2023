/*
 * A ScrollView subclass that adds no behaviour, keeping the two standard constructors for code and
 * XML inflation.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class StageScroolView extends ScrollView
{

    public StageScroolView( Context context )
    {
        super( context );
    }

    public StageScroolView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

}
