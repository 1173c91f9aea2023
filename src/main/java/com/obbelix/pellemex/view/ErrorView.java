/*
 * Page view whose only content is the inflated error layout, attached through addContent.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.CoursewareMessage;

public class ErrorView extends BasePageView {
	public ErrorView(Context context, CoursewareMessage data) {
		super(context, data, 2);
		initView(context);
	}
	
	private void initView(Context context) {
		setupUI(context);
	}

	private void setupUI(Context context) {
		// Inflated with a null parent and then attached by addContent.
		View root = LayoutInflater.from(context).inflate(R.layout.error_layout, null);
		addContent(root);
	}
}
