/*
 * Shows a paged board page with a "current/total" label, and reports its page and offset from the
 * page controller's scroll callback and from setScrollOffset.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.CoursewareMessage;
import com.obbelix.pellemex.pen.WhiteBoardView.ScrollCallback;

public class BoardView extends BasePageView implements ScrollCallback{
	private TextView pageLabel;
	private int scrollOffset;
	private int currentPage;
	public BoardView(Context context, CoursewareMessage data) {
		super(context, data, 1);
		pageController.setScrollCallback(this);
		View root = inflate(context, R.layout.view_course_board, null);
		pageLabel = (TextView)root.findViewById(R.id.page_label);
		addContent(root);
	}
	public void setScrollOffset(int dy) {
		pageController.setCtrlOffsetY(dy);
		scrollOffset = dy;
	}
	@Override
	public void onScrolled(int dx, int dy) {
		// Both divisions truncate: with board height 1000, max height 5000 and dy 2500, totalPage
		// is 5, currentPage 2, and the label reads "3/5".
		int totalPage = pageController.getMaxHeight()/pageController.getBoardHeight();
		currentPage = dy / pageController.getBoardHeight();
		pageLabel.setText(String.format("%d/%d", currentPage + 1, totalPage));
	}

    @Override
    public int getCurrPage() {
        return currentPage;
    }

    @Override
    public int getCurrOffset() {
        // Combines scrollOffset from setScrollOffset with the page from onScrolled, so both must
        // be current for a consistent result.
        return scrollOffset - (getCurrPage() * 540 * 20);
    }
}
