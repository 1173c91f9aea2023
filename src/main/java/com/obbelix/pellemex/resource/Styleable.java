package com.obbelix.pellemex.resource;

import com.obbelix.pellemex.R;

/**
 * The field below is the generated R array itself, not a copy.
 */
public class Styleable {

    /**
     * Attributes of CountDownSwitchView (res/values/attrs_tools.xml): index 0 digitHeight,
     * 1 digitWidth, 2 digitColor.
     */
    public static final int[] CountDownSwitchView = R.styleable.CountDownSwitchView;
}
