/*
 * Queues pen messages, applies them on the UI thread to per-page segment lists, per-stroke segment
 * groups and stroke bounds, then draws page objects, strokes, a pen cursor icon and a pointer
 * marker for the one or two pages visible at the current vertical scroll. Pages are stacked
 * vertically, each virtualHeight pixels tall, and stroke and object coordinates are converted from
 * a standard coordinate space by CoordinateConverter. While caching is on, each page's strokes are
 * rendered into a scaled bitmap held in an insertion-ordered map of at most maxCacheSize entries;
 * a bitmap is redrawn in full after an erase and otherwise gets only newly added segments. A touch
 * can scroll or fling, fire a click, become stroke segments sent to a listener, or hit-test stroke
 * bounds for selection, depending on which side panel the session reports open. A Timer hides the
 * cursor about one to two seconds after the last locally posted stroke.
 */
package com.obbelix.pellemex.pen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Scroller;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.GlideException;
import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.PageStateMessage;
import com.obbelix.pellemex.util.AppConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 白板绘图组件，接收画笔事件并绘制笔迹与页面对象，笔迹可按页缓存在位图中
 */
public class WhiteBoardView extends FrameLayout {

    private final boolean enabledFlag = true;
    /**
     * 是否启用缓存绘制
     */
    private boolean cacheEnabled = true;
    /**
     * Upper bound on cached page bitmaps; once it is reached, obtainCacheState reuses the entry at
     * the front of pageCache instead of allocating a new bitmap.
     */
    private int maxCacheSize = 3;
    /**
     * Rows added above and below each cache bitmap (allocBitmap adds twice this to the height).
     * Drawing into the cache is shifted down by it and the draw matrix shifts back up. updateScale
     * sets it to 0 when the virtual height differs from the view height, and nothing here sets it
     * back.
     */
    private int bitmapPadding = 8;
    /**
     * 缓存位图的缩放比例
     */
    private float scale = 0;
    /**
     * 缓存位图宽度最大为1920
     */
    private int bitmapWidth = 0;
    /**
     * Virtual page height scaled by the same ratio as bitmapWidth, e.g. 2560 wide by 1600 high
     * gives a 1920 by 1200 bitmap.
     */
    private int bitmapHeight = 0;

    /**
     * Equals 2 / scale, so after the draw matrix scales the bitmap up by scale, cached lines come
     * out about 2 pixels wide on screen.
     */
    private float strokeWidth = 0;

    /**
     * Density-scaled slop used only by the finger-drawing move filter; the constructor's local
     * touchSlop of the same name feeds touchSlopSquared instead.
     */
    private final int touchSlop = (int) (AppConfig.getInstance().getDensity() * 1);

    /**
     * 限制每次移动偏移至少达到指定时间
     */
    private int moveIntervalMs = 10;

    /**
     * 为true时可选中所有用户的笔迹，否则只能选中自己的
     */
    private boolean anyUserSelectable;

    /**
     * 点击触发位置偏差
     */
    private int hitRadius = 30;

    /**
     * Squared so handleMove can compare squared drag distance without a square root.
     */
    private int touchSlopSquared;
    private PointF downPoint;
    /**
     * Scaled fling limits from ViewConfiguration, in pixels per second.
     */
    private int minFlingVelocity;
    private int maxFlingVelocity;

    private Scroller scroller;

    /**
     * Advances the fling one step, then reposts itself 10 ms later for as long as
     * computeScrollOffset reports movement. Positions outside 0..getMaxScrollY() are clamped and
     * the scroller is force-finished, so the next run ends the loop.
     */
    private Runnable flingRunnable = new Runnable() {
        @Override
        public void run() {
            if (scroller.computeScrollOffset()) {
                // 可以继续滚动
                int currentPosition = scroller.getCurrY();
                int maxScrollY = getMaxScrollY();
                // Computed before clamping, so scroll bars are shown only when the fling hits an
                // edge.
                boolean awaken = currentPosition < 0 || currentPosition > maxScrollY;
                if (currentPosition < 0) {
                    scroller.forceFinished(true);
                    currentPosition = 0;
                } else if (currentPosition > maxScrollY) {
                    scroller.forceFinished(true);
                    currentPosition = maxScrollY;
                }
                scrollTo(0, currentPosition);
                if (awaken) {
                    awakenScrollBars();
                }
                uiHandler.postDelayed(this, 10);
            }
        }
    };

    /**
     * Drains the event queue on uiHandler's thread; scheduleEvents posts it.
     */
    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            handleEvents();
        }
    };

    /**
     * onStroke receives each segment built from a finger move while the left panel is open;
     * onSelect receives the key of each stroke whose bounds a touch hits while the right panel is
     * open.
     */
    public static interface TouchChangeListener {

        public void onStroke(PenMessage event);

        public void onSelect(long key);
    }

    private TouchChangeListener touchListener;

    /**
     * 画笔指针空闲超过1秒后隐藏
     */
    private Timer idleTimer;
    private TimerTask idleTask;
    /**
     * Set only by updateCursor for strokes handled while fromRemote is false; 0 means no cursor
     * hide is pending.
     */
    private long lastDrawTime;

    public interface ScrollCallback {

        void onScrolled(int x, int y);
    }

    private ScrollCallback scrollCallback;

    /**
     * Point where the pen icon is drawn: updated from each local stroke's start point or replaced
     * by a cursor message, and drawn only while pointerActive is set.
     */
    private PenPointMessage cursor = new PenPointMessage();

    /**
     * Bound to the looper of the thread that constructs the view; fling steps and queued event
     * processing run there.
     */
    private Handler uiHandler = new Handler(Looper.myLooper());

    /**
     * 将笔迹绘制到缓存位图上的画布
     */
    private Canvas cacheCanvas = new Canvas();
    /**
     * 将缓存位图变换到视图坐标的矩阵
     */
    private Matrix drawMatrix = new Matrix();

    public void setScrollCallback(ScrollCallback callback) {
        this.scrollCallback = callback;
    }

    public void setOnTouchChanged(TouchChangeListener listener) {
        this.touchListener = listener;
    }

    /**
     * 用来记录画笔的上一次坐标
     */
    private long lastPenTime;
    private int lastPenX;
    private int lastPenY;
    /**
     * A single flag set true by deferEvent and flushDeferred and false by postEvent; it is read
     * when the queue is drained, so it reflects the last entry call rather than the source of each
     * queued event.
     */
    private boolean fromRemote;

    public int getDisplayMode() {
        return displayMode;
    }

    /**
     * Mode 2 forces scrolling off; other modes leave the scrollable flag unchanged. onSizeChanged
     * skips resetting the virtual height in mode 3.
     */
    private void setDisplayMode(int displayMode) {
        this.displayMode = displayMode;

        if (displayMode == 2) {
            // 演示模式禁掉滚动翻页
            this.setScrollable(false);
        }
    }

    private int displayMode = 1;

    public boolean isScrollable() {
        return scrollable;
    }

    /**
     * 是否可以使用垂直滚动
     * @param scrollable
     */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /**
     * Off by default, so drag scrolling and fling stay disabled until setScrollable(true).
     */
    private boolean scrollable = false;

    public int getCtrlPageIdx() {
        return ctrlPage;
    }

    /**
     * 设置跳转页面
     * @param ctrlPage
     */
    public void setCtrlPageIdx(int ctrlPage) {
        // Negative indices are ignored; the jump itself happens at the next dispatchDraw through
        // getCtrlOffset.
        if (ctrlPage >= 0) {
            this.ctrlPage = ctrlPage;
            postInvalidate();
        }
    }

    /**
     * Sets page and offset together; both are consumed once by dispatchDraw.
     */
    public void setCtrlPosition(int ctrlPage, int ctrlOffsetY) {
        if (ctrlPage >= 0) {
            this.ctrlPage = ctrlPage;
            this.ctrlOffsetY = ctrlOffsetY;
            postInvalidate();
        }
    }

    /**
     * No range check here; a negative value only means getCtrlOffset ignores the offset part.
     */
    public void setCtrlOffsetY(int ctrlOffsetY) {
        this.ctrlOffsetY = ctrlOffsetY;
        postInvalidate();
    }

    /**
     * 控制翻页，为-1时无效
     */
    private int ctrlPage = -1;
    /**
     * Offset within the page, measured so that 10800 equals one full view height.
     */
    private int ctrlOffsetY = -1;
    /**
     * Scroll position in standard units, refreshed in scrollTo; hitWithin uses it to tell whether
     * a touch lies past the first visible page.
     */
    private int virtualOffset;

    /**
     * Pages that can always be scrolled through: getMaxScrollY allows at least pageCount - 1 page
     * heights, more if strokes exist on a later page.
     */
    private int pageCount = 50;
    /**
     * Erase messages whose stroke key is not yet known; flushDeferred moves them onto the queue.
     */
    private List<PenMessage> deferredEvents = new ArrayList<PenMessage>();
    private boolean pendingFlush;
    private Bitmap redPenBitmap;
    private Bitmap bluePenBitmap;
    private Bitmap blackPenBitmap;
    private Bitmap greenPenBitmap;
    private Bitmap purplePenBitmap;
    private CourseSession boardInfo;
    private long downTime;
    /**
     * Cleared once a scrollable drag passes the slop; in non-scrollable mode it stays true, so any
     * touch shorter than tapTimeout counts as a click.
     */
    private boolean tapCandidate;
    private OnClickListener clickListener;
    private int downScrollY = 0;
    private Paint fillPaint;
    private Paint labelPaint = new Paint();
    private Paint linePaint;
    private boolean penVisible = false;
    /**
     * Controls the pen icon drawn at cursor; penVisible controls the round marker drawn at
     * pendingPen.
     */
    private boolean pointerActive = false;
    /**
     * Longest press, in milliseconds, that still counts as a click.
     */
    private int tapTimeout = 300;

    /**
     * Also creates eventQueue, so it must run before any event is posted or any frame is drawn;
     * the constructor calls it first.
     */
    private void initPaints() {
        eventQueue = new ConcurrentLinkedQueue<PenMessage>();
        linePaint = new Paint();
        linePaint.setARGB(0xf1, 0x56, 0x56, 0x56);
        linePaint.setStrokeWidth(2);
        linePaint.setAntiAlias(true);

        fillPaint = new Paint();
        fillPaint.setStrokeWidth(1);
        fillPaint.setARGB(0xf1, 0x00, 0x56, 0x00);
        fillPaint.setAntiAlias(true);
        fillPaint.setStyle(Paint.Style.FILL);

        fillPaint.setStrokeJoin(Paint.Join.ROUND);
        fillPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        clickListener = listener;
    }

    /**
     * The mode goes to setDisplayMode, anyUserSelectable is read from the session once, and
     * hitRadius is multiplied by density once (30 becomes 90 at density 3).
     */
    public WhiteBoardView(Context context, int mode) {
        super(context);

        initPaints();

        boardInfo = CourseSession.getInstance();

        float density = AppConfig.getInstance().getDensity();

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        downPoint = new PointF();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        // Local value that shadows the field and is used only to build touchSlopSquared.
        int touchSlop = configuration.getScaledTouchSlop();
        touchSlopSquared = touchSlop * touchSlop;

        labelPaint.setAntiAlias(true);
        labelPaint.setStrokeWidth(2);
        labelPaint.setTextSize(12 * density);
        labelPaint.setTextAlign(Paint.Align.CENTER);
        labelPaint.setColor(Color.LTGRAY);
        redPenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pencil_red);
        bluePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pencil_blue);
        blackPenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pencil_black);
        greenPenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pencil_green);
        purplePenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_pencil_purple);

        scroller = new Scroller(context, new DecelerateInterpolator(1f));

        setDisplayMode(mode);
        anyUserSelectable = boardInfo.isPresenting();

        hitRadius = (int) (AppConfig.getInstance().getDensity() * hitRadius);

        // The Timer keeps its background thread running until stopIdleTimer is called.
        startIdleTimer();
    }

    /**
     * Derives the cache bitmap size and scale from the board width and virtual height, capping
     * width at 1920 and keeping the aspect. Example: width 2560 and virtual height 1600 give 1920
     * by 1200, scale 1.333 and strokeWidth 1.5; width 1280 gives a same-size bitmap with scale 1.
     */
    private void updateScale() {
        int realWidth = getBoardWidth();
        int realHeight = getVirtualHeight();

        int bw = 0;
        int bh = 0;
        if (realWidth > 1920) {
            bw = 1920;
            // Multiplies before dividing so integer division keeps precision.
            bh = realHeight * bw / realWidth;
        } else {
            bw = realWidth;
            bh = realHeight;
        }

        if (realHeight != getBoardHeight()) {
            // 虚拟高度与视图高度不同时缓存位图不留边距
            bitmapPadding = 0;
        }

        this.bitmapWidth = bw;
        this.bitmapHeight = bh;
        this.scale = realWidth / (float) bw;
        strokeWidth = 2 / scale;

        linePaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (displayMode != 3) {
            setVirtualHeight(h);
        }
        Logger.info("WhiteBoardView", String.format("white board view: onSizeChanged: %d, %d -> %d, %d", oldw, oldh, w, h));

        clearBitmapCache();
        updateScale();

        // 根据高度比例调整当前屏幕位置
        if (oldh != 0) {
            // Example: scrollY 500 with height growing from 1000 to 1200 becomes 600. Skipped on
            // the first layout, where oldh is 0.
            setScrollY((int) ((float) getScrollY() / oldh * h));
        }
    }

    private String objectIdString() {
        return "0x" + Integer.toHexString(this.hashCode());
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != View.VISIBLE) {
            clearBitmapCache();
        } else {
            cacheEnabled = true;
        }
    }

    /**
     * Called when no cache bitmap can be obtained; strokes are then drawn straight to the view
     * canvas until the view becomes visible again.
     */
    private void disableCache() {
        cacheEnabled = false;
        clearBitmapCache();
    }

    /**
     * Uses the last page index, the larger of pageCount - 1 and the highest page holding strokes,
     * times virtualHeight. Example: pageCount 50, strokes on page 60, virtualHeight 800 gives
     * 48000; pageCount 0 with no strokes gives 0.
     */
    private int getMaxScrollY() {
        int basePage = 0;
        if (pageCount > 0) {
            basePage = pageCount - 1;
        }

        for (Integer idx : strokesByPage.keySet()) {
            basePage = idx > basePage ? idx.intValue() : basePage;
        }

        return getVirtualHeight() * basePage;
    }

    /**
     * Last page top plus one view height, i.e. the total scrollable content height.
     */
    public int getMaxHeight() {
        return getMaxScrollY() + getBoardHeight();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /**
     * Returns null when an ARGB_8888 bitmap (4 bytes per pixel) would exceed 10 MB or when
     * allocation throws. Example: 1920 by 1096 is 8,417,280 bytes and is created; 1920 by 1400 is
     * 10,752,000 bytes and is skipped.
     */
    private Bitmap allocBitmap() {
        Bitmap cache = null;
        try {
            int w = bitmapWidth;
            int h = bitmapHeight + bitmapPadding * 2;
            int pageSize = w * h * 4;
            if (pageSize > 10 * 1024 * 1024) {
                // 预防分配过大的内存
                Logger.info("WhiteBoardView", "kzw we skip to create to large buffer in newBitmapNoError, target size: "
                        + (pageSize / 1024 / 1024) + "MB");
            } else {
                cache = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            }
        } catch (OutOfMemoryError e) {} catch (Error e) {}

        return cache;
    }

    private String memoryInfo() {
        final long MB = 1024 * 1024;
        return String.format("max/total/free(MB): %d/%d/%d",
                Runtime.getRuntime().maxMemory() / MB,
                Runtime.getRuntime().totalMemory() / MB,
                Runtime.getRuntime().freeMemory() / MB);
    }

    /**
     * Below capacity it allocates, retrying once after System.gc and a 100 ms sleep on the calling
     * thread, and returns null if both attempts fail. At capacity it evicts the front entry and
     * resets its bitmap for reuse; since drawPage removes and re-puts each page it draws, the
     * front is the least recently drawn page.
     */
    private CachedPageState obtainCacheState() {
        int retryCount = 0;

        if (pageCache.size() < maxCacheSize) {
            // 还有剩余缓存空间，此时立即分配
            Logger.info("WhiteBoardView", String.format("newCacheState called with: %s, cache size: %d, memory: %s",
                    objectIdString(), pageCache.size(), memoryInfo()));
            Bitmap cache = allocBitmap();
            while (cache == null && retryCount < 1) {
                retryCount++;
                System.gc();

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                cache = allocBitmap();

                if (cache != null) {
                    Logger.info("WhiteBoardView", "final alloc cache bitmap success after: " + retryCount + " manual gc");
                    break;
                }
            }

            if (cache != null)
                return new CachedPageState(cache);
            return null;
        } else {
            // 缓存已满时复用最早加入的缓存
            Iterator<Map.Entry<Integer, CachedPageState>> itr = pageCache.entrySet().iterator();
            Map.Entry<Integer, CachedPageState> en = itr.next();
            itr.remove();
            CachedPageState cache = en.getValue();
            cache.reset();
            return cache;
        }
    }

    /**
     * Recycles every cached bitmap before emptying the map, so no entry may be used after this
     * call.
     */
    private void clearBitmapCache() {
        if (pageCache.size() == 0) {
            return;
        }
        Logger.info("WhiteBoardView", "clearBitmapCache: " + objectIdString() + ", cache size: " + pageCache.size());

        for (CachedPageState page : pageCache.values()) {
            page.getBitmap().recycle();
        }

        pageCache.clear();
    }

    /**
     * Together with takeCache, moves a page to the end of pageCache's insertion order each time
     * drawPage uses it.
     */
    private void putCache(int page, CachedPageState state) {
        pageCache.put(page, state);
    }

    private CachedPageState takeCache(int page) {
        return pageCache.remove(page);
    }

    /**
     * 不使用缓存，直接在画布上绘制某页的笔画
     * @param c
     * @param page
     */
    private void drawStrokes(Canvas c, int page) {
        List<WritingPenEvent> strokeList = strokesByPage.get(page);
        if (strokeList == null) {
            return;
        }
        int w = getBoardWidth();
        int h = getBoardHeight();
        int yOffset = page * getVirtualHeight();
        Iterator<WritingPenEvent> itr = strokeList.iterator();
        while (itr.hasNext()) {
            WritingPenEvent line = itr.next();
            if (line.dirty) {
                itr.remove();
            } else {
                linePaint.setColor(WritingPenEvent.colorOf(line.flag));
                c.drawLine(CoordinateConverter.toViewX(w, line.x1), CoordinateConverter.toViewY(h, line.y1) + yOffset,
                        CoordinateConverter.toViewX(w, line.x2), CoordinateConverter.toViewY(h, line.y2) + yOffset, linePaint);
            }
        }
    }

    /**
     * 在缓存位图上绘制笔画，需要完整重绘时绘制整页，否则只绘制新增笔画
     */
    private void drawCachedStrokes(Canvas c, CachedPageState state, int page) {
        List<WritingPenEvent> strokeList = null;
        if (state.needsFullRedraw()) {
            state.getBitmap().eraseColor(0);
            strokeList = strokesByPage.get(page);
        } else {
            strokeList = state.getStrokes();
        }

        if (strokeList != null) {
            // 绘制至固定比例位图
            int w = bitmapWidth;
            int h = bitmapWidth * getBoardHeight() / getBoardWidth();
            Iterator<WritingPenEvent> itr = strokeList.iterator();
            while (itr.hasNext()) {
                WritingPenEvent line = itr.next();
                if (line.dirty) {
                    itr.remove();
                } else {
                    linePaint.setColor(WritingPenEvent.colorOf(line.flag));
                    c.drawLine(CoordinateConverter.toViewX(w, line.x1), CoordinateConverter.toViewY(h, line.y1),
                            CoordinateConverter.toViewX(w, line.x2), CoordinateConverter.toViewY(h, line.y2),
                            linePaint);
                }
            }
            state.markDrawn();
        }
    }

    /**
     * Draws at the canvas origin, which the caller has translated to the object position. Text
     * size is 480 standard units scaled to the board width and lines wrap at the full board width.
     * The align, size and color changes stay on linePaint; stroke drawing resets the color per
     * segment.
     */
    private void drawTextObject(Canvas c, PageStateMessage.BoardDetail obj) {
        int w = getBoardWidth();

        linePaint.setTextAlign(Paint.Align.LEFT);
        linePaint.setColor(WritingPenEvent.colorOf(obj.color));
        float normalWidth = 480 * CoordinateConverter.widthScale(w);
        linePaint.setTextSize(normalWidth);
        TextPaint textPaint = new TextPaint(linePaint);

        StaticLayout staticLayout = new StaticLayout(obj.value, textPaint, w, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                false);
        staticLayout.draw(c);
    }

    /**
     * 绘制页面上的所有对象，图片和文本
     * @param c
     * @param pageNum
     */
    private void drawObjects(Canvas c, int pageNum) {
        Map<Integer, PageStateMessage.BoardDetail> pageObjects = objectsByPage.get(pageNum);
        if (pageObjects == null) {
            return;
        }
        Collection<PageStateMessage.BoardDetail> values = pageObjects.values();
        if (values == null) {
            return;
        }

        int w = getBoardWidth();
        int h = getBoardHeight();
        // 绘图时删除已标记为删除的对象
        for (Iterator<PageStateMessage.BoardDetail> itr = values.iterator(); itr.hasNext();) {
            PageStateMessage.BoardDetail obj = itr.next();
            if (obj.deleted) {
                itr.remove();
                continue;
            }

            int yOffset = obj.page * getVirtualHeight();
            int x = CoordinateConverter.toViewX(w, obj.pos_x);
            int y = CoordinateConverter.toViewY(h, obj.pos_y);
            if (obj.object_type == 1) {
                c.save();

                c.translate(x, y + yOffset);
                drawTextObject(c, obj);

                c.restore();
            } else if (obj.object_type == 2) {
                if (obj.image != null) {
                    int rectW = CoordinateConverter.toViewX(w, obj.width);
                    int rectH = CoordinateConverter.toViewY(h, obj.height);

                    Rect rc1 = new Rect(0, 0, obj.image.getWidth(), obj.image.getHeight());
                    Rect rc2 = new Rect(0, 0, rectW, rectH);
                    rc2.offset(x, y + yOffset);
                    c.drawBitmap(obj.image, rc1, rc2, null);
                } else {
                    linePaint.setTextSize(22);
                    linePaint.setColor(0xff333333);
                    c.drawText("loading", x, y + yOffset, linePaint);
                }
            }
        }
    }

    /**
     * Draws the pen icon with its top-left corner at the cursor point on the given page;
     * cursor.pressure holds the stroke flag copied by updateCursor and selects the icon color.
     */
    private void drawCursor(Canvas c, int page) {
        if (pointerActive && cursor != null && page == cursor.page) {
            int w = getBoardWidth();
            int h = getBoardHeight();

            int x = CoordinateConverter.toViewX(w, cursor.x);
            int y = CoordinateConverter.toViewY(h, cursor.y);

            c.drawBitmap(penBitmap(cursor.pressure), x, y + getVirtualHeight() * page, linePaint);
        }
    }

    /**
     * Picks the icon matching the color WritingPenEvent.colorOf returns for the value; any other
     * color falls back to the red icon.
     */
    private Bitmap penBitmap(int pressure) {
        Bitmap pen;
        switch (WritingPenEvent.colorOf(pressure)) {
        case -59111:
            pen = redPenBitmap;
            break;
        case -13421773:
            pen = blackPenBitmap;
            break;
        case -16569375:
            pen = bluePenBitmap;
            break;
        case -10968828:
            pen = greenPenBitmap;
            break;
        case -3008548:
            pen = purplePenBitmap;
            break;
        default:
            pen = redPenBitmap;
            break;
        }
        return pen;
    }

    /**
     * Draws a circle 8 density-independent pixels in radius at the last positioned pointer event;
     * a show message without a position reuses the previous position.
     */
    private void drawPendingPen(Canvas c, int page) {
        if (penVisible && pendingPen != null && page == pendingPen.page) {
            int w = getBoardWidth();
            int h = getBoardHeight();

            int x = CoordinateConverter.toViewX(w, pendingPen.x);
            int y = CoordinateConverter.toViewY(h, pendingPen.y) + getVirtualHeight() * page;

            linePaint.setColor(-59111);
            float density = getResources().getDisplayMetrics().density;
            c.drawCircle(x, y, 8 * density, linePaint);
        }
    }

    /**
     * Draws nothing for pages without a stroke list. With caching on, the page's state is taken
     * out of pageCache; if it has no queued segments and no full-redraw flag its bitmap is drawn
     * as is, otherwise it is refreshed first. When no state can be obtained, caching is disabled
     * and the page is drawn directly.
     */
    private void drawPage(Canvas c, int page) {
        if (!strokesByPage.containsKey(page)) {
            return;
        }

        if (!cacheEnabled) {
            drawStrokes(c, page);
        } else {
            drawMatrix.reset();

            CachedPageState state = takeCache(page);
            boolean cacheUpToDate = state != null && !state.hasStrokes();
            if (cacheUpToDate) {
                c.save();

                // 标准化至此页面
                drawMatrix.postTranslate(0, -bitmapPadding);
                drawMatrix.postScale(scale, scale);
                drawMatrix.postTranslate(0, getVirtualHeight() * page);
                c.concat(drawMatrix);

                c.drawBitmap(state.getBitmap(), 0, 0, null);

                putCache(page, state);

                c.restore();
            } else {
                if (state == null) {
                    state = obtainCacheState();
                    if (state == null) {
                        disableCache();
                    } else {
                        // Guarantees the new or reused state does a full redraw of the page.
                        state.reset();
                    }
                }

                if (state == null) {
                    drawStrokes(c, page);
                } else {
                    cacheCanvas.setBitmap(state.getBitmap());
                    // Shifts drawing below the top padding rows that the draw matrix later
                    // removes.
                    cacheCanvas.translate(0, bitmapPadding);
                    drawCachedStrokes(cacheCanvas, state, page);
                    // Detaches the bitmap so the shared cache canvas holds none between pages.
                    cacheCanvas.setBitmap(null);

                    putCache(page, state);

                    c.save();

                    // 标准化至此页面
                    drawMatrix.postTranslate(0, -bitmapPadding);
                    drawMatrix.postScale(scale, scale);
                    drawMatrix.postTranslate(0, getVirtualHeight() * page);
                    c.concat(drawMatrix);

                    c.drawBitmap(state.getBitmap(), 0, 0, null);
                    c.restore();
                }
            }
        }
    }

    /**
     * Draws objects for the page at the top of the view and, when the scroll is not on a page
     * boundary, the page below. Example: virtualHeight 800 and scrollY 1000 draw pages 1 and 2;
     * scrollY 1600 draws only page 2. The -1 initial height returns early.
     */
    private void drawObjectPages(Canvas c) {
        if (getVirtualHeight() < 0) {
            return;
        }

        int scrollHeight = getScrollY();
        int startPage = scrollHeight / getVirtualHeight();
        boolean partialPage = scrollHeight % getVirtualHeight() != 0;
        if (partialPage) {
            startPage++;
        }

        if (partialPage) {
            drawObjects(c, startPage - 1);
        }
        drawObjects(c, startPage);
    }

    /**
     * Uses the same page selection as drawObjectPages, drawing each page's strokes, then its
     * cursor icon, then its pointer marker so both stay above the strokes.
     */
    private void drawStrokePages(Canvas c) {
        if (getVirtualHeight() < 0) {
            return;
        }

        int scrollHeight = getScrollY();
        int startPage = scrollHeight / getVirtualHeight();
        boolean partialPage = scrollHeight % getVirtualHeight() != 0;
        if (partialPage) {
            startPage++;
        }

        if (partialPage) {
            drawPage(c, startPage - 1);
            drawCursor(c, startPage - 1);
            drawPendingPen(c, startPage - 1);
        }
        drawPage(c, startPage);
        drawCursor(c, startPage);
        drawPendingPen(c, startPage);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        if (getVirtualHeight() < 0) {
            return;
        }

        // With more than 10 queued events the frame is skipped; handleEvents calls postInvalidate
        // after draining, so a redraw follows.
        if (eventQueue.size() > 10) {
            // 积压事件过多时先处理事件，本次不绘制
            scheduleEvents();
        } else {
            // A pending page jump is applied once and cleared before drawing, so the pages drawn
            // match the new scroll position.
            int ctrlOffset = getCtrlOffset();
            if (ctrlOffset >= 0) {
                resetCtrl();
                if (this.getScrollY() != ctrlOffset) {
                    this.setScrollY(ctrlOffset);
                }
            }

            drawObjectPages(canvas);
            drawStrokePages(canvas);
        }
    }

    /**
     * Also called by handleMove, so a drag cancels a jump that has not yet been drawn.
     */
    private void resetCtrl() {
        // 播放只能控制一次
        ctrlPage = -1;
        ctrlOffsetY = -1;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    private VelocityTracker tracker;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        handleTouchMode(event);

        if (tracker == null) {
            tracker = VelocityTracker.obtain();
        }
        tracker.addMovement(event);
        int actionMasked = event.getActionMasked();
        switch (actionMasked) {
        case MotionEvent.ACTION_DOWN:
            tapCandidate = true;
            downScrollY = getScrollY();

            downTime = SystemClock.elapsedRealtime();
            scroller.forceFinished(true);

            downPoint.set(event.getX(), event.getY());
            break;
        case MotionEvent.ACTION_UP:
            // Units of 500 give pixels per half second, which is then compared with the per-second
            // minimum fling velocity.
            tracker.computeCurrentVelocity(500, maxFlingVelocity);
            float velocityY = tracker.getYVelocity();
            boolean hasFling = Math.abs(velocityY) > minFlingVelocity && isScrollable();
            if (hasFling) {
                // 处于滚动状态时不处理点击事件
                scroller.fling(0, getScrollY(), 0, (int) -velocityY, 0, 0, 0, getMaxScrollY());
                uiHandler.removeCallbacks(flingRunnable);
                uiHandler.post(flingRunnable);
            } else if (tapCandidate && SystemClock.elapsedRealtime() - downTime < tapTimeout) {
                // 处于非滚动状态时，除非点击时间过长，都认为是点击事件
                if (clickListener != null) {
                    clickListener.onClick(this);
                }
            }

            // Recycled only on ACTION_UP; after a cancelled gesture the same tracker is reused by
            // the next one.
            tracker.recycle();
            tracker = null;
            break;
        case MotionEvent.ACTION_MOVE:
            handleMove(event);
            break;
        }

        return true;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        virtualOffset = CoordinateConverter.toStdY(getHeight(), y);

        if (scrollCallback != null) {
            scrollCallback.onScrolled(x, y);
        }
    }

    /**
     * Scrolls relative to the position at ACTION_DOWN, clamped to 0..getMaxScrollY(). Example:
     * downScrollY 1000 and a 150 pixel downward drag scroll to 850.
     */
    private void handleMove(MotionEvent event) {
        if (isScrollable()) {
            resetCtrl();

            float deltaX = event.getX() - downPoint.x;
            float deltaY = event.getY() - downPoint.y;
            int currentMaxDist = (int) (deltaX * deltaX + deltaY * deltaY);
            if (currentMaxDist > touchSlopSquared) {
                tapCandidate = false;
            }
            int newY = downScrollY - (int) deltaY;
            int maxScrollY = getMaxScrollY();
            newY = Math.max(newY, 0);
            newY = Math.min(newY, maxScrollY);
            scrollTo(0, newY);
        }
    }

    /**
     * Board size is the view's own size; both are 0 before layout.
     */
    public int getBoardWidth() {
        return getWidth();
    }

    public int getBoardHeight() {
        return getHeight();
    }

    public int getVirtualHeight() {
        return virtualHeight;
    }

    public int getVirtStdHeight() {
        return virtStdHeight;
    }

    /**
     * 表示虚拟高度在标准尺寸下的高度，由虚拟高度转换而来
     */
    private int virtStdHeight = -1;

    /**
     * 每页所占的虚拟高度，翻页使用此高度
     */
    private int virtualHeight = -1;

    /**
     * Converts the page height to standard units using the view height, recomputes the cache scale
     * and redraws; already cached bitmaps are not cleared here.
     */
    public void setVirtualHeight(int virtualHeight) {
        this.virtualHeight = virtualHeight;
        virtStdHeight = CoordinateConverter.toStdY(getHeight(), virtualHeight);
        updateScale();
        postInvalidate();
    }

    /**
     * Returns -1 when neither part is set. Example: ctrlPage 3, virtualHeight 800, ctrlOffsetY
     * 5400, view height 1200 gives 2400 + 600 = 3000.
     */
    private int getCtrlOffset() {
        int offset = -1;
        if (ctrlPage >= 0) {
            offset = ctrlPage * getVirtualHeight();
        }
        // 纵向偏移以10800为整屏高度
        if (ctrlOffsetY >= 0) {
            if (offset < 0) {
                offset = ctrlOffsetY * getBoardHeight() / 10800;
            } else {
                offset += ctrlOffsetY * getBoardHeight() / 10800;
            }
        }
        return offset;
    }

    /**
     * Last positioned pointer event; the -1 and -2 sentinel events never replace it.
     */
    private PointerPenEvent pendingPen;

    /**
     * The pair -1,-1 shows the marker at its previous position, -2,-2 hides it, and any other
     * position shows it there.
     */
    private void applyPenState(PointerPenEvent event) {
        if (event.x == -1 && event.y == -1) {
            penVisible = true;
        } else if (event.x == -2 && event.y == -2) {
            penVisible = false;
        } else {
            penVisible = true;
            pendingPen = event;
        }
    }

    /**
     * Only locally posted strokes move the cursor and restart the idle countdown.
     */
    private void updateCursor(WritingPenEvent line) {
        if (!fromRemote) {
            lastDrawTime = System.currentTimeMillis();
            cursor.x = line.x1;
            cursor.y = line.y1;
            cursor.page = line.page;
            cursor.sequence = line.sequence;
            cursor.pressure = line.flag;
            pointerActive = true;
        }
    }

    /**
     * The pair -2,-2 hides the icon; any other message becomes the cursor itself, not a copy.
     */
    private void setCursor(PenPointMessage p) {
        if (p.x == -2 && p.y == -2) {
            pointerActive = false;
        } else {
            pointerActive = true;
            cursor = p;
        }
    }

    /**
     * Does nothing before layout, leaving events queued until the next scheduled run. Otherwise
     * polls every message and dispatches by type to stroke storage, erase, pointer marker or
     * cursor; unknown types are logged and dropped.
     */
    private void handleEvents() {
        if (getBoardWidth() == 0 || getBoardHeight() == 0) {
            return;
        }
        PenMessage ev;
        while ((ev = eventQueue.poll()) != null) {
            switch (ev.getType()) {
            case 11:
                cacheStroke(ev.asType(WritingPenEvent.class));
                break;
            case 12:
                removePendingStrokes(ev.asType(ErasePenEvent.class));
                break;
            case 1:
                applyPenState(ev.asType(PointerPenEvent.class));
                break;
            case 65280:
                setCursor(ev.asType(PenPointMessage.class));
                break;
            default:
                Logger.error("WhiteBoardView", "WTF! handlePenEvent unknown event type: " + ev.getType());
                break;
            }
        }

        postInvalidate();
    }

    /**
     * Every segment updates the cursor; segments with bit 2 of penType set only move the cursor
     * and are never stored.
     */
    private boolean consumeStroke(WritingPenEvent line) {
        updateCursor(line);
        return (line.penType & 2) == 2;
    }

    private void addStrokeAtPage(WritingPenEvent line) {
        addStroke(line.page, line);
    }

    /**
     * A page with a cache entry also gets the segment queued on that entry, so the next draw adds
     * just this segment to its bitmap.
     */
    private void addStroke(int page, WritingPenEvent line) {
        if (!strokesByPage.containsKey(page)) {
            strokesByPage.put(page, new LinkedList<WritingPenEvent>());
        }
        strokesByPage.get(page).add(line);

        if (pageCache.containsKey(page)) {
            pageCache.get(page).addStroke(line);
        }
    }

    /**
     * 保存笔迹数据并更新该笔的边界
     * @param line
     */
    private void cacheStroke(WritingPenEvent line) {
        if (consumeStroke(line)) {
            return;
        }

        // Timestamp in the high 32 bits, sequence in the low 32, e.g. timestamp 5 and sequence 3
        // give 0x0000000500000003.
        long penkey = (((long) line.timestamp) << 32) | line.sequence;
        if (!pendingStrokes.containsKey(penkey)) {
            pendingStrokes.put(penkey, new ArrayList<WritingPenEvent>());
            // Starts with a null rect so mergeBounds treats the first segment as the initial
            // bounds.
            strokeBounds.put(penkey, new StrokeBounds(line.sequence, line.sequence, line.page, null, penkey));
        }

        pendingStrokes.get(penkey).add(line);
        StrokeBounds bounds = strokeBounds.get(penkey);
        strokeBounds.put(penkey, mergeBounds(bounds, line.x1, line.x2, line.y1, line.y2, line.page));

        addStrokeAtPage(line);
    }

    /**
     * key由时间戳与笔id组成，保存每一笔的线段，擦除时使用
     */
    private Map<Long, List<WritingPenEvent>> pendingStrokes = new HashMap<Long, List<WritingPenEvent>>();

    /**
     * 保存笔画边界，判断选择区域时使用
     */
    private Map<Long, StrokeBounds> strokeBounds = new HashMap<Long, StrokeBounds>();

    /**
     * 将一段线段合并到笔画边界中
     * @param b
     * @param left 原始坐标
     * @param right
     * @param top
     * @param bottom
     * @param page
     * @return
     */
    private StrokeBounds mergeBounds(StrokeBounds b, int left, int right, int top, int bottom, int page) {
        Rect r = b.rect;
        if (r == null) {
            if (left > right) {
                int t = left;
                left = right;
                right = t;
            }
            if (top > bottom) {
                int t = top;
                top = bottom;
                bottom = t;
            }
            b.rect = new Rect(left, top, right, bottom);
            b.penId = page;
        } else {
            if (page < b.penId) {
                r.bottom += virtStdHeight;
                r.top += virtStdHeight;
                b.penId--;
            } else if (page > b.penId) {
                top += virtStdHeight;
                bottom += virtStdHeight;
            }
            if (left > right) {
                int t = left;
                left = right;
                right = t;
            }
            if (top > bottom) {
                int t = top;
                top = bottom;
                bottom = t;
            }
            if (r.left > left) {
                r.left = left;
            }
            if (r.right < right) {
                r.right = right;
            }
            if (r.top > top) {
                r.top = top;
            }
            if (r.bottom < bottom) {
                r.bottom = bottom;
            }
            b.rect = r;
        }
        return b;
    }

    /**
     * 删除指定笔画，并让涉及页面的缓存重绘
     * @param erase
     */
    private void removePendingStrokes(ErasePenEvent erase) {
        List<WritingPenEvent> pen = pendingStrokes.remove(erase.timestamp);
        strokeBounds.remove(erase.timestamp);
        if (pen != null) {
            Set<Integer> pageSet = new HashSet<Integer>();
            for (WritingPenEvent evt : pen) {
                evt.dirty = true;
                pageSet.add((int) evt.page);
            }

            for (int page : pageSet) {
                if (pageCache.containsKey(page)) {
                    pageCache.get(page).clearStrokes();
                }
            }
        }
    }

    /**
     * 暂存尚无对应笔画的擦除事件，其余事件直接入队
     * @param line
     */
    public void deferEvent(PenMessage line) {
        fromRemote = true;
        if (line.getType() == 12
                && !pendingStrokes.containsKey(((ErasePenEvent) line).timestamp)) {
            deferredEvents.add(line);
        } else {
            eventQueue.offer(line);
        }
    }

    /**
     * Held erases are queued behind anything already queued, so strokes delivered earlier are
     * stored before the erases that target them.
     */
    public void flushDeferred() {
        fromRemote = true;
        pendingFlush = true;
        for (PenMessage evt : deferredEvents) {
            eventQueue.offer(evt);
        }
        deferredEvents.clear();
        scheduleEvents();
    }

    /**
     * 在主线程处理队列中的事件
     */
    private void scheduleEvents() {
        uiHandler.removeCallbacks(invalidateRunnable);
        uiHandler.post(invalidateRunnable);
    }

    /**
     * Marks the drain as local, so strokes handled in it update the cursor.
     */
    public void postEvent(PenMessage e) {
        fromRemote = false;
        eventQueue.offer(e);
        scheduleEvents();
    }

    /**
     * A concurrent queue, so offers can come from other threads while the UI thread polls.
     */
    private Queue<PenMessage> eventQueue;

    /**
     * 所有笔画数据
     */
    private Map<Integer, List<WritingPenEvent>> strokesByPage = new HashMap<Integer, List<WritingPenEvent>>();

    /**
     * 各页的位图缓存，按加入顺序排列
     */
    private Map<Integer, CachedPageState> pageCache = new LinkedHashMap<Integer, CachedPageState>();

    /**
     * Frees cached bitmaps and clears all stroke, object and deferred data; the idle timer is
     * stopped separately by stopIdleTimer.
     */
    public void destroy() {
        Logger.info("WhiteBoardView", "white board destroy called obj: " + this.objectIdString());
        clearBitmapCache();

        strokesByPage.clear();
        objectsByPage.clear();
        pendingStrokes.clear();
        strokeBounds.clear();
        objectsById.clear();
        deferredEvents.clear();
    }

    /**
     * A page bitmap plus the segments added since it was last drawn and a flag forcing a full
     * redraw; new and reset states start with that flag set.
     */
    private static class CachedPageState {

        private Bitmap bitmap;
        private List<WritingPenEvent> strokes = new ArrayList<WritingPenEvent>();
        private boolean fullRedraw = true;

        CachedPageState(Bitmap bitmap) {
            this.bitmap = bitmap;
        }

        Bitmap getBitmap() {
            return bitmap;
        }

        void reset() {
            strokes.clear();
            fullRedraw = true;
        }

        List<WritingPenEvent> getStrokes() {
            return strokes;
        }

        void addStroke(WritingPenEvent line) {
            strokes.add(line);
        }

        /**
         * True whenever the bitmap is out of date, either through the full-redraw flag or through
         * queued segments.
         */
        boolean hasStrokes() {
            return fullRedraw || strokes.size() > 0;
        }

        boolean needsFullRedraw() {
            return fullRedraw;
        }

        /**
         * Used after an erase: queued segments are dropped because the full redraw replays the
         * whole page list anyway.
         */
        void clearStrokes() {
            strokes.clear();
            fullRedraw = true;
        }

        /**
         * Called after rendering, making the bitmap current until new segments arrive or an erase
         * occurs.
         */
        void markDrawn() {
            strokes.clear();
            fullRedraw = false;
        }
    }

    /**
     * 按页保存的白板对象
     */
    private Map<Integer, Map<Integer, PageStateMessage.BoardDetail>> objectsByPage = new HashMap<Integer, Map<Integer, PageStateMessage.BoardDetail>>();
    /**
     * Latest object for each id; a replaced object is marked deleted and removed from its page map
     * when that page is next drawn.
     */
    private Map<Integer, PageStateMessage.BoardDetail> objectsById = new HashMap<Integer, PageStateMessage.BoardDetail>();

    /**
     * Only image objects load anything. An unchanged path with a loaded image reuses that bitmap;
     * otherwise Glide loads asynchronously, stores the result on the object and invalidates.
     * Returning false leaves Glide's own handling unchanged, and a failed load keeps the
     * placeholder text.
     */
    private void loadObjectImage(int pageNum, PageStateMessage.BoardDetail oldObj, final PageStateMessage.BoardDetail obj) {
        if (obj.object_type == 2) {
            if (oldObj != null && oldObj.path.equals(obj.path) && oldObj.image != null) {
                // 路径未变时复用已加载的图片
                obj.image = oldObj.image;
            } else {
                Glide.with(getContext()).asBitmap().load(obj.path).listener(new com.bumptech.glide.request.RequestListener<Bitmap>() {

                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, com.bumptech.glide.request.target.Target<Bitmap> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, Object model, com.bumptech.glide.request.target.Target<Bitmap> target,
                            com.bumptech.glide.load.DataSource dataSource, boolean isFirstResource) {
                        obj.image = resource;
                        postInvalidate();
                        return false;
                    }
                }).submit();
            }
        }
    }

    /**
     * Stores the object under its id and on its page, marking any previous object with that id as
     * deleted.
     */
    public void addObject(PageStateMessage.BoardDetail obj) {
        PageStateMessage.BoardDetail oldObj = objectsById.put(obj.getObjectId(), obj);
        if (oldObj != null) {
            oldObj.deleted = true;
        }

        int pageNum = obj.page;
        putObject(pageNum, obj);
        loadObjectImage(pageNum, oldObj, obj);

        postInvalidate();
    }

    private void putObject(int pageNum, PageStateMessage.BoardDetail obj) {
        if (!objectsByPage.containsKey(pageNum)) {
            objectsByPage.put(pageNum, new LinkedHashMap<Integer, PageStateMessage.BoardDetail>());
        }
        objectsByPage.get(pageNum).put(obj.getObjectId(), obj);
    }

    /**
     * The object stays in its page map, marked deleted, until that page is next drawn; unknown ids
     * trigger no redraw.
     */
    public void removeObject(int objectId) {
        PageStateMessage.BoardDetail obj = objectsById.remove(objectId);
        if (obj != null) {
            obj.deleted = true;
            postInvalidate();
        }
    }

    /**
     * 面板打开时处理触摸：选择模式下对笔画做命中测试，否则将手指轨迹转换为笔迹
     * @param event
     */
    private void handleTouchMode(MotionEvent event) {
        boolean eraser = boardInfo.isLeftPanelOpen();
        boolean selector = boardInfo.isRightPanelOpen();

        if (!eraser && !selector)
            return;

        int xT = (int) event.getX();
        int yT = (int) event.getY();

        if (selector) {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastPage = boardInfo.getCurrentPageIndex();
                lastIndex = boardInfo.getCurrentCwId();
                strokeIndex = 0;
                break;
            case MotionEvent.ACTION_UP:
                // Selection is tested on every move and on release, not on press.
                hitTestObjects(xT, yT);
                break;
            case MotionEvent.ACTION_MOVE:
                hitTestObjects(xT, yT);
                break;
            }
        } else {
            switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Seeds the stroke start in standard units, so the first qualifying move draws
                // from the press point.
                lastPenX = CoordinateConverter.toStdX(getWidth(), xT);
                lastPenY = CoordinateConverter.toStdY(getHeight(), yT);
                // Each new touch-drawn stroke gets a new strokeId value, which becomes the
                // timestamp of its segments.
                CourseSession.strokeId++;
                break;
            case MotionEvent.ACTION_UP:
                // 用于标志一笔画的开始和结束
                lastPenX = 0;
                lastPenY = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                long currMoveTime = System.currentTimeMillis();

                // Moves arriving within moveIntervalMs of the last emitted segment are dropped;
                // lastPenTime is not touched on press.
                if (currMoveTime - lastPenTime < moveIntervalMs) {
                    return;
                }

                if (Math.sqrt(xT - lastPenX ^ 2 - (yT - lastPenY) ^ 2) < touchSlop) {
                    return;
                }

                int penx = CoordinateConverter.toStdX(getWidth(), xT);
                int peny = CoordinateConverter.toStdY(getHeight(), yT);

                // 第一条
                if (lastPenX == 0 && lastPenY == 0) {
                    lastPenX = penx;
                    lastPenY = peny;
                    lastPenTime = System.currentTimeMillis();
                    return;
                }

                // 其余笔迹
                WritingPenEvent stroke = new WritingPenEvent();
                stroke.x1 = lastPenX;
                stroke.y1 = lastPenY;

                stroke.x2 = penx;
                stroke.y2 = peny;

                stroke.flag = 2;

                stroke.timestamp = CourseSession.strokeId;

                if (touchListener != null) {
                    touchListener.onStroke(stroke);
                }

                lastPenX = penx;
                lastPenY = peny;

                lastPenTime = System.currentTimeMillis();
                break;
            }
        }
    }

    /**
     * 检查触点选中的笔画并通知监听者
     * @param x
     * @param y
     */
    private void hitTestObjects(int x, int y) {
        if (AppConfig.getInstance().getUid() == null) {
            return;
        }
        for (StrokeBounds s : strokeBounds.values()) {

            if (anyUserSelectable || s.userId == Integer.parseInt(AppConfig.getInstance().getUid())) {
                Rect r = s.rect;
                if (r == null) {
                    continue;
                }

                // The touch is tested against the session's current page, not a page derived from
                // this view's scroll.
                int page = boardInfo.getCurrentPageIndex();

                Logger.verbose("WhiteBoardView", "hbtest x: page:" + page);

                if (hitWithin(x, y, page, r.left, r.right, r.top, r.bottom, s.penId)) {
                    if (touchListener != null) {
                        touchListener.onSelect(s.key);
                    } else {
                        break;
                    }
                }
            }
        }
    }

    private int lastIndex;
    private int lastPage;

    private int strokeIndex;

    /**
     * 判断触点是否落在笔画边界附近
     * @param x 触点视图坐标
     * @param y
     * @param page 当前页
     * @param left
     * @param right
     * @param top
     * @param bottom
     * @param drawPage 笔画所在页
     * @return
     */
    private boolean hitWithin(int x, int y, int page, int left, int right, int top, int bottom,
            int drawPage) {
        boolean ret = true;
        int ptX = CoordinateConverter.toStdX(getWidth(), x);
        int ptY = CoordinateConverter.toStdY(getHeight(), y);

        if (virtualOffset + ptY > virtStdHeight) {
            page++;
        }

        if (page >= drawPage) {
            if (page > drawPage) {
                ptY += pageOffset % virtStdHeight;
            } else {
                if (top < virtStdHeight && bottom < virtStdHeight) {
                    ptY = (ptY + pageOffset) % virtStdHeight;
                } else {
                    ptY += pageOffset % virtStdHeight;
                }
            }
        } else {
            ret = false;
        }

        boolean contain = (ptX > left - hitRadius && ptX < right + hitRadius) && (ptY > top - hitRadius && ptY < bottom + hitRadius);
        boolean contained = left > ptX - hitRadius && right < ptX + hitRadius && top > ptY - hitRadius && bottom < ptY + hitRadius;

        ret = ret && (contained || contain);
        return ret;
    }

    /**
     * Standard-unit offset supplied from outside and used only to adjust touch y in hitWithin.
     */
    private int pageOffset;

    public void setPageOffset(int pageOffset) {
        this.pageOffset = pageOffset;

    }

    /**
     * Replaces any running timer with a new one whose task first runs after 1000 ms and then every
     * 1000 ms on the Timer's own thread. It clears pointerActive once more than a second has
     * passed since the last local stroke, so the icon disappears between one and two seconds after
     * drawing stops.
     */
    private void startIdleTimer() {
        if (idleTask != null) {
            idleTask.cancel();
            idleTimer.cancel();

            idleTask = null;
            idleTimer = null;
        }

        idleTimer = new Timer();
        idleTask = new TimerTask() {

            @Override
            public void run() {
                if (lastDrawTime != 0 && System.currentTimeMillis() - lastDrawTime > 1000) {
                    lastDrawTime = 0;
                    pointerActive = false;
                    postInvalidate();
                }
            }
        };

        idleTimer.schedule(idleTask, 1000, 1000);
    }

    /**
     * Cancels the task and ends the Timer's thread; safe to call repeatedly since it checks for a
     * running task.
     */
    public void stopIdleTimer() {
        if (idleTask != null) {
            idleTask.cancel();
            idleTimer.cancel();

            idleTask = null;
            idleTimer = null;
        }
    }
}
