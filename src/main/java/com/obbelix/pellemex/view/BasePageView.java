/*
 * Abstract courseware page: a FrameLayout whose top child is a WhiteBoardView created in the
 * constructor, with subclass content inserted beneath it through addContent. Pen messages, board
 * objects and resets go straight to that whiteboard. The page metadata is held here, and
 * subclasses hear of a change through onPageMetaChanged. destroy tears the whiteboard down first
 * and then calls the onRelease hook, so subclasses free their own resources after it is gone.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.model.CoursewareMessage;
import com.obbelix.pellemex.model.PageStateMessage;
import com.obbelix.pellemex.pen.PenMessage;
import com.obbelix.pellemex.pen.WhiteBoardView;

public abstract class BasePageView extends FrameLayout {


    private CoursewareMessage pageMeta;

    /**
     * Added as the only child in the constructor; because addContent always inserts before the
     * last index, it stays above all content. destroy sets it to null.
     */
    protected WhiteBoardView pageController;


    public BasePageView(Context context, CoursewareMessage pageMeta, int cwType) {

        super(context);

        this.pageMeta = pageMeta;
        pageController = new WhiteBoardView(context, cwType);
        addView(pageController, matchParentParams());

    }

    private LayoutParams matchParentParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /**
     * Returns this view as the requested type, or null when it is not an instance, so callers can
     * reach subclass methods without risking a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public <T> T castTo(Class<T> type) {

        if (type.isInstance(this)) {
            return (T) this;
        }
        return null;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        Logger.info("CoursePageView", String.format(
                "course page view: onSizeChanged: %d, %d -> %d, %d",
                oldw, oldh, w, h));

    }

    public int getCwType() {
        return pageMeta.cw_type;
    }

    public int getCwId() {
        return pageMeta.cw_id;
    }

    /**
     * Index childCount - 1 places the view just below the whiteboard: with only the whiteboard
     * present (count 1) the new view goes to index 0, and the whiteboard moves to index 1.
     */
    protected void addContent(View view) {
        addView(view, getChildCount() - 1, matchParentParams());
    }


    public CoursewareMessage getPageMeta() {
        return pageMeta;
    }

    /**
     * The field is updated before the hook runs, so onPageMetaChanged sees the new value both as
     * its argument and in getPageMeta.
     */
    public void setPageMeta(CoursewareMessage pageMeta) {

        CoursewareMessage old = this.pageMeta;
        this.pageMeta = pageMeta;
        onPageMetaChanged(old, this.pageMeta);
    }

    public void postEvent(PenMessage e) {

        pageController.postEvent(e);
    }

    public void deferEvent(PenMessage e) {

        pageController.deferEvent( e );
    }

    public void reset() {
        pageController.flushDeferred();
    }

    public void addObject(PageStateMessage.BoardDetail boardDetail) {
        pageController.addObject(boardDetail);
    }

    public void removeObject(int objectId) {

        pageController.removeObject(objectId);
    }

    /**
     * Single-page default; PptPageView overrides it to report its slide zero-based.
     */
    public int getCurrPage() {
        return 0;
    }

    public int getCurrOffset() {
        return 0;
    }

    protected void onPageMetaChanged(CoursewareMessage o, CoursewareMessage n) { }

    /**
     * pageController is null once this returns, so postEvent, addObject and the other forwarding
     * methods must not be called afterwards, and destroy must not be called twice.
     */
    public void destroy() {

        if (pageController != null) {
            pageController.stopIdleTimer();
        }
        removeView(pageController);
        pageController.destroy();
        pageController = null;
        onRelease();

    }

    protected void onRelease() {}


}
