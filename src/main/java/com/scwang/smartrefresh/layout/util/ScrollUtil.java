/*
 * Static view helpers for measuring height, converting between dp and px, scrolling or flinging
 * list-like views, and walking the view tree under a touch point to decide whether the touched
 * content can still scroll. The two touch-target searches recurse from a root into the child under
 * the point. They use isPointInView to shift the point into child coordinates, and
 * canScrollInDirection, which picks a platform or manual check by API level, to stop early. An
 * instance also serves as an Interpolator whose curve is normalised to end at 1.
 */
package com.scwang.smartrefresh.layout.util;

import android.content.res.Resources;
import android.graphics.PointF;
import android.os.Build;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingParent;
import android.support.v4.view.ScrollingView;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ScrollView;

public class ScrollUtil implements Interpolator {

    /**
     * Stretches input 0..1 to 0..8. Below 1 the curve is x - (1 - e^-x); from 1 up it rises from
     * 0.36787945, which is e^-1, the value where the first piece ends, toward 1. Example: input
     * 0.1 gives 0.8 - 0.551 = 0.249, and input 1 gives about 0.9994.
     */
    private static final float interpolate(float input) {
        float f1 = input * 8.0F;
        if (f1 < 1.0F) {
            f1 -= (1.0F - (float) Math.exp(-f1));
            return f1;
        }
        float f2 = 0.36787945F;
        return f2 + (1.0F - (float) Math.exp(1.0F - f1)) * (1.0F - f2);
    }

    private static float density = Resources.getSystem().getDisplayMetrics().density;

    /**
     * 计算View高度
     *
     * @param view 需要计算的view
     */
    public static int measureHeight(View view) {

        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no layout params is measured as if it were MATCH_PARENT wide and
        // WRAP_CONTENT tall.
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        // A parent spec of 0 is UNSPECIFIED with size 0. The width is therefore exact only for a
        // fixed pixel width in the params, and unconstrained otherwise.
        int w = ViewGroup.getChildMeasureSpec(0, 0, params.width);
        // Height is exact only for a positive fixed height. Zero, MATCH_PARENT and WRAP_CONTENT
        // stay UNSPECIFIED, so the view reports its natural height.
        if (params.height > 0) {
            h = View.MeasureSpec.makeMeasureSpec(params.height, View.MeasureSpec.EXACTLY);
        }
        view.measure(w, h);
        return view.getMeasuredHeight();
    }

    /**
     * 滚动一个列表
     *
     * @param listView   要滚动的列表
     * @param itemScroll 要滚动的距离
     */
    @SuppressWarnings("deprecation")
    public static void scrollListBy(AbsListView listView, int itemScroll) {

        //Android >= 4.4 scrollListBy
        if (Build.VERSION.SDK_INT >= 19) {
            listView.scrollListBy(itemScroll);
        } else if (listView instanceof ListView) {
            // Below API 19 a ListView is shifted by re-anchoring its first visible row. Example:
            // top -20 with itemScroll 30 gives newTop -50, moving the content up by 30 px. An
            // empty list returns unchanged.
            int dealtY = itemScroll;
            int firstPos = listView.getFirstVisiblePosition();
            if (firstPos == ListView.INVALID_POSITION)
                return;
            View firstView = listView.getChildAt(0);
            if (firstView == null)
                return;
            int top = firstView.getTop();
            int newTop = top - dealtY;
            ((ListView) listView).setSelectionFromTop(firstPos, newTop);
        } else {
            listView.smoothScrollBy(itemScroll, 0);
        }
    }

    /**
     * 判断一个view是否可滚动
     *
     * @param view 需要判断的view
     * @return true可以滚动
     */
    public static boolean isScrollableView(View view) {
        return view instanceof AbsListView
                || view instanceof ScrollView
                || view instanceof ScrollingView
                || view instanceof WebView
                || view instanceof NestedScrollingChild;
    }

    public static boolean isNestedScrollableView(View view) {
        return isScrollableView(view) || view instanceof ViewPager || view instanceof NestedScrollingParent;
    }

    /**
     * 上抛View
     */
    public static void flingView(View childView, int velocityY) {
        // Only the listed types are flung. AbsListView needs API 21, and any other view, or an
        // AbsListView on an older API, is left untouched.
        if (childView instanceof ScrollView) {
            ((ScrollView) childView).fling(velocityY);
        } else if (childView instanceof AbsListView) {
            if (Build.VERSION.SDK_INT >= 21) {
                ((AbsListView) childView).fling(velocityY);
            }
        } else if (childView instanceof WebView) {
            ((WebView) childView).flingScroll(0, velocityY);
        } else if (childView instanceof NestedScrollView) {
            ((NestedScrollView) childView).fling(velocityY);
        } else if (childView instanceof RecyclerView) {
            ((RecyclerView) childView).fling(0, velocityY);
        }
    }

    /**
     * 找寻point所在深度最底部的View
     *
     * @param inView 根View
     * @param touch  触摸点
     * @return true:找到可以刷新的底部
     */
    public static boolean findBottomTouchTarget(View inView, PointF touch) {
        // The search descends only while inView cannot scroll in direction -1 or is not visible;
        // otherwise it returns false. Children are tried from last to first, and only the first
        // one containing the touch is explored. A child tagged "fixed" or "fixed-bottom" ends the
        // search with false. If no child holds the point, or inView is not a ViewGroup, the result
        // is true.
        if (!canScrollInDirection(inView, -1) || inView.getVisibility() != View.VISIBLE) {
            if (inView instanceof ViewGroup && touch != null) {
                ViewGroup vg = (ViewGroup) inView;
                int len = vg.getChildCount();
                PointF point = new PointF();
                while (len > 0) {
                    View child = vg.getChildAt(len - 1);
                    boolean pointInView = ScrollUtil.isPointInView(vg, child, touch.x, touch.y, point);
                    if (pointInView) {
                        boolean isFixed = "fixed".equals(child.getTag()) || "fixed-bottom".equals(child.getTag());
                        boolean canRefresh = false;
                        if (!isFixed) {
                            // The shared touch point is moved into the child's coordinates for the
                            // recursive call and moved back afterwards, so the caller's PointF is
                            // unchanged on return.
                            touch.offset(point.x, point.y);
                            canRefresh = findBottomTouchTarget(child, touch);
                            touch.offset(-point.x, -point.y);
                        }
                        return canRefresh;
                    }
                    --len;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * 找寻point所在深度最顶部的View
     *
     * @param inView 根View
     * @param touch  触摸点
     * @return true:找到可以刷新的根顶部
     */
    public static boolean findTopTouchTarget(View inView, PointF touch, boolean absListTopScroll) {
        // Same walk as findBottomTouchTarget, but it tests direction 1, stops at "fixed" or
        // "fixed-top" tags, and does not descend into scrollable views. Where the walk ends
        // without a matching child, the result is absListTopScroll or whether inView can scroll in
        // direction -1.
        if (!canScrollInDirection(inView, 1) || inView.getVisibility() != View.VISIBLE) {
            if (inView instanceof ViewGroup && touch != null && !isScrollableView(inView)) {
                ViewGroup vg = (ViewGroup) inView;
                int len = vg.getChildCount();
                PointF point = new PointF();
                while (len > 0) {
                    View child = vg.getChildAt(len - 1);
                    boolean pointInView = ScrollUtil.isPointInView(vg, child, touch.x, touch.y, point);
                    if (pointInView) {
                        boolean isFixed = "fixed".equals(child.getTag()) || "fixed-top".equals(child.getTag());
                        boolean canLoad = false;
                        if (!isFixed) {
                            touch.offset(point.x, point.y);
                            canLoad = findTopTouchTarget(child, touch, absListTopScroll);
                            touch.offset(-point.x, -point.y);
                        }
                        return canLoad;
                    }
                    --len;
                }
            }
            return absListTopScroll || canScrollInDirection(inView, -1);
        } else {
            return false;
        }
    }

    /**
     * 查看view是否可以向某个方向滚动
     *
     * @param view      view
     * @param direction 方向
     * @return 是否可以滚动
     */
    public static boolean canScrollInDirection(View view, int direction) {
        // canScrollVertically arrived in API 14. Below that, an AbsListView is judged from its
        // visible rows and padding, and any other view from the sign of getScrollY. A positive
        // direction takes the first branch, and any other value, including 0, takes the second.
        if (Build.VERSION.SDK_INT < 14) {
            if (view instanceof AbsListView) {
                ViewGroup group = (ViewGroup) view;
                AbsListView listView = (AbsListView) view;
                final int childCount = group.getChildCount();
                if (direction > 0) {
                    if(childCount <= 0){
                        return false;
                    }
                    //向下
                    int lastItem = listView.getLastVisiblePosition();
                    int lastItemTop = group.getChildAt(childCount - 1).getBottom();
                    // True when the last visible position is below childCount - 1, or when the
                    // last child's bottom exceeds the bottom padding value.
                    return lastItem < childCount - 1 || lastItemTop > view.getPaddingBottom();
                } else {
                    //向上
                    if (childCount > 0) {
                        int firstItem = listView.getFirstVisiblePosition();
                        int firstItemTop = group.getChildAt(0).getTop();
                        return firstItem > 0 || firstItemTop < view.getPaddingTop();
                    }
                }
            } else {
                if (direction > 0) {
                    //向下
                    return view.getScrollY() < 0;
                } else {
                    //向上
                    return view.getScrollY() > 0;
                }
            }
        } else {
            return view.canScrollVertically(direction);
        }
        return false;
    }

    /**
     * 子View是否包含point点
     *
     * @param parent    父view
     * @param child     子view
     * @param pointXInP point x（相对于父View）
     * @param pointYInP point y（相对于父View）
     * @param outLocationXY point（相对于子View）
     * @return 是否包含 point点
     */
    public static boolean isPointInView(View parent, View child, float pointXInP, float pointYInP, PointF outLocationXY) {
        // Maps the parent-relative point into the child by adding the parent's scroll and
        // subtracting the child's left and top, then tests it against the child's size. Example:
        // point (50, 30), parent scrollY 100 and a child at left 10, top 120 give (40, 10), which
        // lies inside a 100 × 40 child. outLocationXY then receives the offset (-10, -20), not the
        // mapped point. A child that is not VISIBLE never matches.
        boolean isPointInView = false;
        if (child.getVisibility() == View.VISIBLE) {
            float[] pos = new float[]{
                    pointXInP,
                    pointYInP
            };
            pos[0] += parent.getScrollX() - child.getLeft();
            pos[1] += parent.getScrollY() - child.getTop();

            isPointInView = pos[0] >= 0.0F &&
                    pos[1] >= 0.0F &&
                    pos[0] < child.getWidth() &&
                    pos[1] < child.getHeight();

            if (isPointInView && outLocationXY != null) {
                outLocationXY.set(pos[0] - pointXInP, pos[1] - pointYInP);
            }
        }

        return isPointInView;
    }

    /**
     * dp转成px
     *
     * @param dp dp
     * @return px
     */
    public static int dpToPx(float dp) {
        // Adding 0.5 rounds positive results to the nearest pixel: at density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28 px.
        return (int) (density * dp + 0.5f);
    }

    /**
     * px转成dp
     *
     * @param px px
     * @return dp
     */
    public static float pxToDp(int px) {
        return (px / density);
    }

    @Override
    public float getInterpolation(float input) {
        // Multiplying by scale makes an input of 1 return 1. offset is 1 - scale * interpolate(1),
        // which is 0 up to float rounding, and it is added only to positive values.
        final float interpolation = interpolate(input) * scale;
        return interpolation > 0 ? interpolation + offset : interpolation;
    }

    /**
     * Static fields initialise in textual order, so scale must stay above offset, which reads it.
     */
    private static final float scale = 1.0F / interpolate(1.0F);
    private static final float offset = 1.0F - scale * interpolate(1.0F);
}
