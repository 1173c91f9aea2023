/*
 * Shows one page view per courseware inside a 16:9 container and keeps that set in step with a
 * key-value stream and with pen traffic in both directions. Key-value sync messages are only
 * recorded (coursewares in courseWares, page-state ops in pendingOps) until the sync-end opcode,
 * when flushCachedOps builds the views, replays the ops and shows the highest zorder. Live
 * key-value messages then create, update, delete or switch coursewares directly. Remote pen bytes
 * are decoded through receiveBuffer and routed to the page whose cw id is carried in the event's
 * length field, while local strokes from the touch listener are converted to board coordinates,
 * encoded into sendBuffer and sent through the SDK. Position i in courseWares is used as child
 * index i in pageContainer, so both must grow and shrink together.
 */
package com.obbelix.pellemex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.rtc.pellemex.ObbelixPellemexSdk;
import com.obbelix.pellemex.CourseSession;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.BaseMessage;
import com.obbelix.pellemex.model.CoursewareMessage;
import com.obbelix.pellemex.model.MessageRegistry;
import com.obbelix.pellemex.model.PackedId;
import com.obbelix.pellemex.model.PageStateMessage;
import com.obbelix.pellemex.pen.ErasePenEvent;
import com.obbelix.pellemex.pen.PenMessage;
import com.obbelix.pellemex.pen.MessageCodec;
import com.obbelix.pellemex.pen.PenPointMessage;
import com.obbelix.pellemex.pen.WhiteBoardView;
import com.obbelix.pellemex.pen.WritingPenEvent;
import com.obbelix.pellemex.util.AppConfig;
import com.obbelix.pellemex.util.Downloader;
import com.obbelix.pellemex.util.TextUtil;
import com.pellemex.pdf.Pdf2PageView;
import com.pellemex.pdf.PdfPageView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 课件操作、管理 ，该类包括主白板、图片课件
 */
public class CourseWareView extends LinearLayout implements WhiteBoardView.TouchChangeListener {
    private static final String TAG = "CourseWareView";

    /**
     * Step codes accepted by onGraphSync: 1 carries one encoded pen event and 2 resets every page.
     */
    private static final int STEP_BY_GRAPH_DATA = 1;
    private static final int STEP_BY_CLEAR = 2;

    /**
     * Ordered list of known coursewares. findCwIndex results are used directly as child indexes of
     * pageContainer, so entries are appended and removed in the same order as the page views.
     */
    private List<CoursewareMessage> courseWares = new ArrayList<CoursewareMessage>();

    // cw_id -> list of page_state op
    private Map<Integer, List<PageStateMessage>> pendingOps = new HashMap<Integer, List<PageStateMessage>>();

    /**
     * Page views keyed by cw id. Pen events look pages up here using their length field as the cw
     * id.
     */
    private HashMap<Integer, BasePageView> pageViews = new HashMap<Integer, BasePageView>();

    private Context context;

    private FrameLayout pageContainer;

    /**
     * -1 means no courseware is shown; switchToCw sets it and reset or clearAll put it back to -1.
     */
    private int curCwId = -1;
    private int lastCwId = -1;
    private int viewWidth;
    private int viewHeight;

    private OnSizeChangeListener sizeChangeListener;

    /**
     * Reused for every outgoing pen event: it is cleared, encoded into, then its backing array is
     * sent with position() as the byte count.
     */
    private ByteBuffer sendBuffer = ByteBuffer.allocate(50);

    /**
     * Limits live pen parse failures to one warning; nothing in this class sets it back to false.
     */
    private boolean parseErrorLogged = false;
    /**
     * Reused for every incoming pen payload, so any payload longer than 128 bytes is rejected
     * before decoding.
     */
    private ByteBuffer receiveBuffer = ByteBuffer.wrap(new byte[128]);

    public CourseWareView(Context context) {
        super(context);
        init(context);
    }

    public CourseWareView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The container is only attached to this layout on the first non-zero onSizeChanged, and the
     * main whiteboard goes into courseWares without a view; its view is made when flushCachedOps
     * runs.
     */
    private void init(Context context) {
        this.context = context;

        pageContainer = new FrameLayout(context);
        pageContainer.setBackgroundColor(getResources().getColor(R.color.white));
        addMainWhiteboard();
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);

        // A zero size would produce a zero container, so it is skipped and the last fitted size is
        // kept.
        if (newWidth == 0 && newHeight == 0) {
            return;
        }
        Logger.info(TAG,
                String.format("courseware view: onSizeChanged: %d, %d -> %d, %d", oldWidth, oldHeight, newWidth, newHeight));

        // Fits the largest 16:9 box into the new size. For 1920x1080 both sides give 12000, so the
        // size is used as is; 2400x1080 (ratio 2.22) becomes 1920x1080; 1920x1200 (ratio 1.6)
        // becomes 1920x1080.
        if (newWidth * 100 / 16 == newHeight * 100 / 9) {
            viewWidth = newWidth;
            viewHeight = newHeight;
        } else if (1.0f * newWidth / newHeight > 16.0 / 9) {
            viewWidth = newHeight * 16 / 9;
            viewHeight = newHeight;
        } else {
            viewWidth = newWidth;
            viewHeight = newWidth * 9 / 16;
        }
        // The first time, the container is added centred at the top; after that only its layout
        // params change, posted so the change is applied outside the current size pass.
        if (pageContainer.getParent() == null) {
            LinearLayout.LayoutParams params =
                    new LayoutParams(viewWidth, viewHeight);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            addView(pageContainer, params);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    int width = pageContainer.getWidth();
                    int height = pageContainer.getHeight();

                    pageContainer.getLayoutParams().width = viewWidth;
                    pageContainer.getLayoutParams().height = viewHeight;
                    pageContainer.requestLayout();

                    Logger.info(TAG, String.format("onSizeChanged request container "
                                    + " view size: %d, %d -> %d, %d",
                            width, height,
                            pageContainer.getLayoutParams().width, pageContainer.getLayoutParams().height));
                }
            });
        }

        // The listener gets the fitted 16:9 size, not the raw size of this view.
        if (sizeChangeListener != null) {
            sizeChangeListener.onViewSizeChanged(viewWidth, viewHeight);
        }
    }

    /**
     * Only registers the whiteboard with cw id 1 and type 1 in courseWares; no view is built here.
     */
    private void addMainWhiteboard() {
        CoursewareMessage cw = new CoursewareMessage();
        cw.cw_name = "主白板";
        cw.cw_type = 1;
        cw.cw_id = 1;

        upsertCourseWare(cw);
    }

    /**
     * Appending the child keeps pageContainer order equal to the order in which views are created.
     */
    private void addPageView(BasePageView pageView) {
        pageContainer.addView(pageView);
        pageViews.put(pageView.getCwId(), pageView);
    }

    /**
     * Builds the view for the courseware type; types 2 and 3 also start a background download of
     * the file. Types 7, 8 and unknown types get an ErrorView, so every courseware passed in gets
     * some child view and index alignment holds.
     */
    private void createPageView(CoursewareMessage cw) {
        BasePageView pageView = null;

        switch (cw.cw_type) {
            case 1: // 白板
                pageView = new BoardView(context, cw);
                break;
            case 2: // pdf
                pageView = new Pdf2PageView(context, cw);
                downloadCourseWare(cw.cw_id, cw.cw_ori_url, cw.cw_conv_url, cw.cw_name);
                break;
            case 3: // pdf
                pageView = new PdfPageView(context, cw);
                downloadCourseWare(cw.cw_id, cw.cw_ori_url, cw.cw_conv_url, cw.cw_name);
                break;
            case 4: // ppt
                pageView = new PptPageView(context, cw, cw.cw_conv_url);
                break;
            case 5: // 音频
                pageView = new AudioView(context, cw);
                break;
            case 6: // 视频
                pageView = new VideoPageView(context, cw);
                break;
            case 7:
            case 8:
                break;
            default:
                Logger.error(TAG, "unknow courseware type: " + cw.cw_type);
                break;
        }

        if (pageView == null) {
            pageView = new ErrorView(context, cw);
        }
        if (pageView != null) {
            // Routes this page's touch selections and strokes back to onSelect and onStroke.
            pageView.pageController.setOnTouchChanged(this);
            addPageView(pageView);
        }
    }

    /**
     * 添加课件，不根据zoder确定currView
     */
    private void addCourseWare(CoursewareMessage cw) {
        createPageView(cw);
    }

    /**
     * 删除页面
     */
    private void removePage(int cwId) {
        //删除currentView
        int cwIndex = findCwIndex(cwId);
        // The same index is removed from both the container and the list to keep them aligned; the
        // view is then destroyed after leaving the map.
        if (cwIndex >= 0) {
            Logger.verbose(TAG, "removePageView pageContainer:" + pageContainer + " index :" + cwIndex);
            pageContainer.removeViewAt(cwIndex);
            courseWares.remove(cwIndex);
        }
        BasePageView pageView = pageViews.remove(cwId);
        if (pageView != null) {
            pageView.destroy();
        }
    }

    /**
     * 切换课件页面
     */
    private void switchToCw(int cwId) {
        Logger.verbose(TAG, "checkPage cw_id:" + cwId + " curCwId:" + curCwId);
        // Does nothing when the id is already current or not in courseWares; otherwise hides every
        // child and shows only the one at the courseware's list index.
        if (curCwId != cwId) {
            int cwIndex = findCwIndex(cwId);
            Logger.verbose(TAG, "checkPage index:" + cwIndex);
            if (cwIndex >= 0) {
                hideAllPages();
                pageContainer.getChildAt(cwIndex).setVisibility(VISIBLE);
                curCwId = cwId;
            }
        }
    }

    private void hideAllPages() {
        int childCount = pageContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (pageContainer.getChildAt(i) != null) {
                pageContainer.getChildAt(i).setVisibility(GONE);
            }
        }
    }

    /**
     * 查找课件
     */
    private int findCwIndex(int cwId) {
        // Linear scan returning the first match, or -1 when the id is unknown.
        for (int i = 0; i < courseWares.size(); i++) {
            if (cwId == courseWares.get(i).cw_id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 添加或更新课件，已存在时返回true
     */
    private boolean upsertCourseWare(CoursewareMessage cw) {
        // Replacement keeps the entry's position so its view index stays valid; a new id is
        // appended at the end. Returns true only when an existing entry was replaced.
        boolean replaced = false;
        for (int i = 0; i < courseWares.size(); i++) {
            if (courseWares.get(i).cw_id == cw.cw_id) {
                courseWares.set(i, cw);
                replaced = true;
                break;
            }
        }
        if (!replaced) {
            courseWares.add(cw);
        }

        return replaced;
    }


    private void onKvDelete(int kvid) {
        PackedId id = new PackedId(kvid);
        Logger.info(TAG, "on kv delete: " + id);

        // Types 0 and 1 delete a whole courseware. Its queued sync ops are dropped, and the
        // highest remaining zorder is shown. Type 3 removes board object objId from that page.
        switch (id.type) {
            case 0:
            case 1: {
                // Dropping queued ops first keeps a later flush from replaying ops for a page that
                // no longer exists.
                pendingOps.remove(id.cwId);
                removePage(id.cwId);
                // If no remaining courseware has a zorder above 0, curCwId keeps the deleted id.
                switchToTopZorder();
            }
            break;
            case 3: {
                removeBoardObject(id.cwId, id.objId);
            }
            break;
            default:
                break;
        }
    }

    /**
     * 应用白板
     */
    private void applyDetailBoard(BasePageView pageView, PageStateMessage op) {
        // Board-object ops carry their object in detailBoard; an op without one is ignored.
        if (op == null || op.detailBoard == null) {
            return;
        }
        //应用白板对象
        if (pageView != null) {
            pageView.addObject(op.detailBoard);
        }
    }


    /**
     * Used by key-value deletes of type 3; a missing page only logs an error.
     */
    private void removeBoardObject(int cwId, int objId) {
        BasePageView pageView = pageViews.get(cwId);
        if (pageView == null) {
            Logger.error(TAG, "updatePageUI error, no page view for cwId: " + cwId);
            return;
        }
        pageView.removeObject(objId);
    }

    /**
     * 课件页面状态处理
     */
    private void updatePageUI(PageStateMessage op, boolean reset) {
        // Dispatches on the type of the existing view, not on anything in the op. reset is true
        // when replaying cached sync ops and false for live ops, and is passed through to ppt,
        // audio and video pages.
        BasePageView pageView = pageViews.get(op.cw_id);
        if (pageView == null) {
            Logger.error(TAG, "updatePageUI error, no page view for cwId: " + op.cw_id);
            return;
        }

        // 白板操作
        if (op.cw_cmd_type == 1) {
            applyDetailBoard(pageView, op);
            return;
        }

        switch (pageView.getCwType()) {
            case 1: {
                BoardView boardView = pageView.castTo(BoardView.class);
                if (op.detailMainBoard != null) {
                    // The scroll position and the controller's offset are set together so later
                    // strokes are measured from the shown position.
                    boardView.setScrollOffset(op.detailMainBoard.pos);
                    boardView.pageController.setCtrlOffsetY(op.detailMainBoard.pos);
                }
            }
            break;
            case 2: {
                Pdf2PageView pdf2PageView = pageView.castTo(Pdf2PageView.class);
                PageStateMessage.PdfWordDetail pdfDetail;

                if ((pdfDetail = op.detailPdfWord) != null) {
                    pdf2PageView.setPosition(pdfDetail.page, pdfDetail.offset);
                    pdf2PageView.pageController.setCtrlOffsetY(pdfDetail.offset);
                }
            }
            break;
            case 3: {
                PdfPageView pdfPageView = pageView.castTo(PdfPageView.class);
                PageStateMessage.PdfWordDetail pdfDetail;
                if ((pdfDetail = op.detailPdfWord) != null) {
                    pdfPageView.setPosition(pdfDetail.page, pdfDetail.offset);
                    pdfPageView.pageController.setCtrlOffsetY(pdfDetail.offset);
                }
            }
            break;
            case 4: {
                PptPageView pptPageView = pageView.castTo(PptPageView.class);
                PageStateMessage.PptDetail pptDetail = null;

                if ((pptDetail = op.detailPPT) == null) {
                    // A ppt op without ppt detail is ignored.
                    return;
                }
                pptPageView.syncState(pptDetail.step, pptDetail.slide, pptDetail.flag, reset);
            }
            break;
            case 5: {
                AudioView audioPageView = pageView.castTo(AudioView.class);
                PageStateMessage.AudioVideoDetail audioDetail = op.detailAudioVideo;

                if (audioDetail != null) {
                    audioPageView.applyPlaybackState(audioDetail.flag, audioDetail.pos, reset);
                }
            }
            break;
            case 6: {
                VideoPageView videoPageView = pageView.castTo(VideoPageView.class);
                PageStateMessage.AudioVideoDetail videoDetail = op.detailAudioVideo;

                if (videoDetail != null) {
                    videoPageView.applyState(videoDetail.flag, videoDetail.pos, reset);
                }
            }
            break;
            case 7:
            case 8:
                break;
            default:
                Logger.error(TAG, "updatePageUI: unknow courseware type: " + pageView.getCwType());
                break;
        }
    }

    /**
     * 缓存课件操作
     */
    private void cacheOp(PageStateMessage pageOp) {
        // Ops are grouped per cw id in arrival order so the last op of a courseware wins at flush
        // time.
        if (!pendingOps.containsKey(pageOp.cw_id)) {
            pendingOps.put(pageOp.cw_id, new ArrayList<PageStateMessage>());
        }
        pendingOps.get(pageOp.cw_id).add(pageOp);
    }

    /**
     * kv同步完成
     */
    private void flushCachedOps() {
        // Each courseware's zorder becomes that of its last non-board op; board ops (command type
        // 1) keep the stored zorder. Example: ops for cw 5 with zorders 3 then 7 leave cw 5 at 7.
        // Views are then created in list order, which aligns container children with courseWares.
        for (CoursewareMessage cw : courseWares) {
            // 用最后一次zorder（操作）
            if (pendingOps.containsKey(cw.cw_id)) {
                for (PageStateMessage op : pendingOps.get(cw.cw_id)) {
                    if (op.cw_cmd_type != 1) {
                        cw.cw_zorder = op.cw_zorder;
                    }
                }
            }
            addCourseWare(cw);
        }

        // Replays with reset true. Within one courseware the order is arrival order, but the order
        // between courseware ids follows HashMap iteration.
        for (int cwId : pendingOps.keySet()) {
            for (PageStateMessage op : pendingOps.get(cwId)) {
                updatePageUI(op, true);
            }
        }
        pendingOps.clear();
        // The caches are cleared before showing the top page so a second flush replays nothing.
        switchToTopZorder();
    }

    /**
     * 切换至zorder最高的对象
     */
    private void switchToTopZorder() {
        // Strict comparison means ties go to the earliest courseware in the list and zorders of 0
        // or less are never chosen. Example: zorders 1:0, 5:3, 6:3 select cw 5. When nothing is
        // above 0 the shown page stays as it is.
        int maxOrder = 0;
        int topCwId = 0;
        for (CoursewareMessage cw : courseWares) {
            if (cw.cw_zorder > maxOrder) {
                maxOrder = cw.cw_zorder;
                topCwId = cw.cw_id;
            }
        }
        if (topCwId > 0) {
            switchToCw(topCwId);
        }
    }

    /**
     * 处理kv创建/更新操作
     */
    private void onCourseOperation(int kvid, byte[] value) {
        // Bytes are decoded with the platform default charset. Message type 4 is a courseware and
        // type 5 is a page-state op; any decoding or handling exception is logged with its stack
        // trace and the message is dropped.
        try {
            String valueStr = new String(value);
            Logger.verbose(TAG, "kv op: " + valueStr);
            BaseMessage message = MessageRegistry.decodeString(valueStr);
            switch (message.getType()) {
                // 课件
                case 4: {
                    CoursewareMessage cw = message.cast(CoursewareMessage.class);
                    // A known id only updates its view's meta; a new id was appended by
                    // upsertCourseWare and gets its view appended here, keeping both orders
                    // aligned.
                    if (upsertCourseWare(cw)) {
                        if (pageViews.containsKey(cw.cw_id)) {
                            pageViews.get(cw.cw_id).setPageMeta(cw);
                        } else {
                            Logger.error(TAG, "onCourseOperation error, cw meta update but no course view found!");
                        }
                    } else {
                        addCourseWare(cw);
                    }
                    if (shouldSwitchCw(cw)) {
                        switchToCw(cw.cw_id);
                    }
                }
                break;
                // 课件详情操作
                case 5: {
                    PageStateMessage pageOp = message.cast(PageStateMessage.class);
                    // A page-state op with zorder above 0 switches pages unless the current
                    // courseware is a different one with a higher stored zorder. Example: current
                    // cw 2 at zorder 9 and an op for cw 3 at zorder 4 leaves cw 2 shown.
                    boolean canSwitchCw = true;
                    if (pageOp.cw_zorder > 0) {
                        if (curCwId != -1) {
                            if (pageOp.cw_id == curCwId) {
                                canSwitchCw = true;
                            } else {
                                for (CoursewareMessage cw : courseWares) {
                                    if (cw.cw_id == curCwId) {
                                        if (cw.cw_zorder > pageOp.cw_zorder) {
                                            canSwitchCw = false;
                                            Logger.error(TAG, "Server cw_order is smaller than current cw_order");
                                            break;
                                        }
                                    }
                                }
                            }
                        } else {
                            canSwitchCw = true;
                        }
                    }

                    if (pageOp.cw_zorder > 0) {
                        if (canSwitchCw) {
                            switchToCw(pageOp.cw_id);
                        }
                        // The op's zorder is stored even when the switch was refused, so later
                        // zorder comparisons see it.
                        if (findCwIndex(pageOp.cw_id) >= 0) courseWares.get(findCwIndex(pageOp.cw_id)).cw_zorder = pageOp.cw_zorder;
                    }

                    // The op is applied whether or not its page became visible.
                    updatePageUI(pageOp, false);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, "onCourseOperation exception: " + TextUtil.getStackTraceString(e));
        }
    }

    /**
     * True when the courseware has zorder 0 or less, or nothing is shown yet; false when it is
     * already current or the current courseware has a higher stored zorder.
     */
    private boolean shouldSwitchCw(CoursewareMessage cw) {
        if (cw.cw_zorder <= 0 || curCwId == -1) {
            return true;
        }

        if (cw.cw_id == curCwId) {
            return false;
        }

        for (CoursewareMessage _cw : courseWares) {
            if (_cw.cw_id == curCwId) {
                if (_cw.cw_zorder > cw.cw_zorder) {
                    Logger.error(TAG, "Server cw_order is smaller than current cw_order");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * During sync nothing is built: coursewares only enter the list and ops only enter the cache,
     * until onKvSync gets opcode 2. Failures log only the exception message.
     */
    private void onSyncCourseOperation(int kvid, byte[] value) {
        try {
            String valueStr = new String(value);
            Logger.verbose(TAG, "kv sync, key: " + kvid + ", data: " + valueStr);
            BaseMessage message = MessageRegistry.decodeString(valueStr);
            switch (message.getType()) {
                // 课件加载
                case 4:
                    CoursewareMessage cw = message.cast(CoursewareMessage.class);
                    upsertCourseWare(cw);
                    break;
                // 课件详情操作
                case 5: {
                    PageStateMessage pageOp = message.cast(PageStateMessage.class);
                    // 缓存课件操作
                    cacheOp(pageOp);
                }
                break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.error(TAG, "onSyncCourseOperation exception: " + e.getMessage());
        }
    }

    /**
     * Opcode 1 is a create or update with a value; opcode 2 is a delete that uses only kvid.
     */
    public void onKvOperation(int opcode, int kvid, byte[] value) {
        switch (opcode) {
            case 1:
                onCourseOperation(kvid, value);
                break;
            case 2:
                onKvDelete(kvid);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Opcode 1 delivers one synced item; opcode 2 ends the sync and triggers the flush.
     */
    public void onKvSync(int opcode, int kvid, byte[] value) {
        switch (opcode) {
            case 1:
                onSyncCourseOperation(kvid, value);
                break;
            case 2:
                flushCachedOps();
                break;
            default:
                // do nothing
                break;
        }
    }


    /**
     * The buffer is cleared before use and flipped after the copy so decoding reads exactly the
     * payload bytes. The decoded event's length field names the target cw id; events for unknown
     * pages are dropped silently.
     */
    public void onPenData(int sequence, byte[] payload) {
        ((Buffer) receiveBuffer).clear();
        try {
            if (payload == null || payload.length > receiveBuffer.remaining()) {
                throw new IllegalArgumentException("pen payload size out of range: "
                        + (payload == null ? -1 : payload.length));
            }
            receiveBuffer.put(payload);
            ((Buffer) receiveBuffer).flip();
            PenMessage penEvent = MessageCodec.decode(receiveBuffer);
            penEvent.sequence = sequence;

            BasePageView pageView = pageViews.get(penEvent.length);
            if (pageView != null) {
                pageView.postEvent(penEvent);
            }
        } catch (Exception e) {
            if (!parseErrorLogged) {
                Logger.warn(TAG, "parse pen error: " + TextUtil.getStackTraceString(e));
                parseErrorLogged = true;
            }
        }
    }

    public void onGraphSync(int step, int sequence, byte[] data) {
        if (step == STEP_BY_GRAPH_DATA) {
            ((Buffer) receiveBuffer).clear();
            try {
                if (data == null || data.length > receiveBuffer.remaining()) {
                    throw new IllegalArgumentException("pen data size out of range: "
                            + (data == null ? -1 : data.length));
                }
                receiveBuffer.put(data);
                ((Buffer) receiveBuffer).flip();
                PenMessage penEvent = MessageCodec.decode(receiveBuffer);
                penEvent.sequence = sequence;
                // Events from this user's own sequence (the user name parsed as an int) raise
                // CourseSession.strokeId to the largest stroke timestamp seen. A non-numeric user
                // name throws and drops the event.
                String userName = AppConfig.getInstance().getUid();
                if (userName != null) {
                    if (sequence == Integer.parseInt(userName)) {
                        if (penEvent instanceof WritingPenEvent) {
                            if (((WritingPenEvent) penEvent).timestamp > CourseSession.strokeId) {
                                CourseSession.strokeId = ((WritingPenEvent) penEvent).timestamp;
                            }
                        }
                    }
                }
                // Synced events go to deferEvent, while live events in onPenData and onPenEvent go
                // to postEvent.
                BasePageView pageView = pageViews.get(penEvent.length);
                if (pageView != null) {
                    pageView.deferEvent(penEvent);
                }
            } catch (Exception e) {
                Logger.warn(TAG, "parse pen error on sync: " + TextUtil.getStackTraceString(e));
            }
        } else if (step == STEP_BY_CLEAR) {
            // Step 2 resets every page, including pages not shown.
            for (BasePageView pageView : pageViews.values()) {
                pageView.reset();
            }
        } else {
            Logger.error(TAG, "on_graph_sync_data, unknown status: " + step);
        }
    }

    /**
     * Handles strokes made on this device: sequence is the user id and the current cw id is stored
     * in length, so the receiving side can route the event. Events are dropped when no page is
     * shown or the page is audio or video.
     */
    public void onPenEvent(int sequence, PenMessage penEvent) {
        penEvent.sequence = sequence;
        penEvent.length = curCwId;

        BasePageView pageView = pageViews.get(penEvent.length);
        if (pageView == null) {
            return;
        }

        //音视频不支持画笔。
        if (pageView instanceof VideoPageView || pageView instanceof AudioView) {
            return;
        }

        if (penEvent instanceof WritingPenEvent) {
            int currPageIndex = pageView.getCurrPage();
            // Stroke y values are made absolute by adding the page's current offset. On the main
            // board an absolute y1 of 10800 or more moves the stroke to the next page: offset
            // 10000 and y1 1200 give 11200, sent as next page with y1 400.
            int y1OnBoard = pageView.getCurrOffset() + ((WritingPenEvent) penEvent).y1;
            int y2OnBoard = pageView.getCurrOffset() + ((WritingPenEvent) penEvent).y2;

            if (y1OnBoard >= 10800 && pageView instanceof BoardView) {
                currPageIndex += 1;
                y1OnBoard = y1OnBoard - 10800;
                y2OnBoard = y2OnBoard - 10800;
            } else {
                if (pageView instanceof Pdf2PageView) {
                    //处理上下翻边界问题
                    if (handleVirtBoundary(((WritingPenEvent) penEvent).x1, ((WritingPenEvent) penEvent).x2, y1OnBoard, y2OnBoard,
                            currPageIndex, pageView, penEvent)) return;
                }
            }
            // sendPenEvent writes the page and board y values into the event itself, so the local
            // post at the end sees the same coordinates as the sent copy.
            sendPenEvent(penEvent, y1OnBoard, y2OnBoard, currPageIndex);


        } else if (penEvent instanceof PenPointMessage) {
            // 转换为WritingPenEvent
            WritingPenEvent event = new WritingPenEvent();
            ((PenPointMessage) penEvent).page = (short) pageView.getCurrPage();
            // Point events are sent as a WritingPenEvent on channel 0. An x and y of -2 marks pen
            // up (penType 0) and keeps y unshifted; any other point is pen down (penType 2) with y
            // made absolute. Pressure is cut to a byte.
            event.page = (short) pageView.getCurrPage();
            // 会修改原对象
            if (((PenPointMessage) penEvent).x == -2 && ((PenPointMessage) penEvent).y == -2) {
                event.penType = 0; //抬笔
            } else {
                event.penType = 2; //下笔
                ((PenPointMessage) penEvent).y += pageView.getCurrOffset();
            }
            event.x1 = ((PenPointMessage) penEvent).x;
            event.x2 = ((PenPointMessage) penEvent).x;
            event.y1 = ((PenPointMessage) penEvent).y;
            event.y2 = ((PenPointMessage) penEvent).y;
            event.flag = (byte) ((PenPointMessage) penEvent).pressure;
            event.length = penEvent.length;
            event.sequence = penEvent.sequence;


            try {
                ((Buffer) sendBuffer).clear();
                MessageCodec.encode(event, sendBuffer);
                ObbelixPellemexSdk.getInstance().sendPenData(0, sendBuffer.array(), sendBuffer.position());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (penEvent instanceof ErasePenEvent) {
            try {
                ((Buffer) sendBuffer).clear();
                MessageCodec.encode(penEvent, sendBuffer);
                // Erase events are sent unchanged on channel 1.
                ObbelixPellemexSdk.getInstance().sendPenData(1, sendBuffer.array(), sendBuffer.position());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The local page gets the event after sending, with any page and y changes already
        // applied.
        pageView.postEvent(penEvent);
    }

    /**
     * Overwrites page and y values on the passed event, then encodes it into the shared sendBuffer
     * and sends position() bytes on channel 1. Send or encode failures are only printed.
     */
    private void sendPenEvent(PenMessage penEvent, int y1, int y2, int currPageIndex) {
        ((WritingPenEvent) penEvent).page = (short) currPageIndex;
        ((WritingPenEvent) penEvent).y1 = y1;
        ((WritingPenEvent) penEvent).y2 = y2;

        try {
            ((Buffer) sendBuffer).clear();
            MessageCodec.encode(penEvent, sendBuffer);

            ObbelixPellemexSdk.getInstance().sendPenData(1, sendBuffer.array(), sendBuffer.position());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false, sending nothing, when neither y is above virtStdHeight; otherwise sends and
     * posts the event itself and returns true. With virtStdHeight 1000: y 1200 and 1300 go to the
     * next page as 200 and 300; y1 1100 and y2 900 go to the next page as 100 and -100; y1 900 and
     * y2 1100 stay on the current page unshifted.
     */
    private boolean handleVirtBoundary(int x1, int x2, int y1OnBoard, int y2OnBoard, int currPageIndex, BasePageView pageView, PenMessage penEvent) {
        boolean ret = true;
        int virtStdHeight = pageView.pageController.getVirtStdHeight();
        if (y1OnBoard > virtStdHeight || y2OnBoard > virtStdHeight) {
            if (y1OnBoard >= virtStdHeight && y2OnBoard >= virtStdHeight) {
                sendPenEvent(penEvent, y1OnBoard - virtStdHeight, y2OnBoard - virtStdHeight, currPageIndex + 1);
                pageView.postEvent(penEvent);
            } else if (y1OnBoard > virtStdHeight) {
                sendPenEvent(penEvent, y1OnBoard - virtStdHeight, y2OnBoard - virtStdHeight, currPageIndex + 1);
                pageView.postEvent(penEvent);
            } else {
                sendPenEvent(penEvent, y1OnBoard, y2OnBoard, currPageIndex);
                pageView.postEvent(penEvent);
            }
        } else {
            ret = false;
        }
        return ret;
    }

    public int getCurCwId() {
        return curCwId;
    }

    /**
     * Returns -1 when no courseware is shown or its id has no view.
     */
    public int getCurPageIndex() {
        BasePageView pageView = pageViews.get(curCwId);
        if (pageView != null) {
            return pageView.getCurrPage();
        } else {
            return -1;
        }
    }

    /**
     * Only ppt pages take media state; any other id or type is ignored.
     */
    public void setMediaState(int cwId, String mediaUrl, int action, int pos) {
        BasePageView pageView = pageViews.get(cwId);
        if (pageView != null && pageView instanceof PptPageView) {
            ((PptPageView) pageView).setMediaState(mediaUrl, action, pos);
        }
    }

    //课件下载
    private void downloadCourseWare(int cw_id, String cw_ori_url, String cw_conv_url, String cw_name) {
        Downloader.getCachedInstance().downloadAsync(cw_id, cw_ori_url, cw_conv_url, cw_name);
    }

    /**
     * Unlike reset, this also detaches the container from this layout and does not re-register the
     * main whiteboard. The container is re-added only when onSizeChanged next runs with a non-zero
     * size.
     */
    public void clearAll() {
        if (pendingOps != null) {
            pendingOps.clear();
        }

        for (BasePageView pageView : pageViews.values()) {
            pageView.destroy();
        }
        pageViews.clear();
        courseWares.clear();
        curCwId = -1;
        pageContainer.removeAllViews();
        removeAllViews();
    }

    public void setOnSizeChangeListener(OnSizeChangeListener onSizeChangeListener) {
        this.sizeChangeListener = onSizeChangeListener;
    }

    /**
     * Keeps the container attached and puts the main whiteboard back into courseWares; its view is
     * built at the next flushCachedOps.
     */
    public void reset(boolean full) {
        curCwId = -1;
        lastCwId = -1;

        ((Buffer) sendBuffer).clear();

        if (pendingOps != null) {
            pendingOps.clear();
        }

        for (BasePageView pageView : pageViews.values()) {
            pageView.destroy();
        }
        pageViews.clear();
        courseWares.clear();
        pageContainer.removeAllViews();

        addMainWhiteboard();
    }

    @Override
    public void onSelect(long timestamp) {
        ErasePenEvent penEvent = new ErasePenEvent();
        penEvent.timestamp = timestamp;

        if (AppConfig.getInstance().getUid() != null) {
            onPenEvent(Integer.parseInt(AppConfig.getInstance().getUid()), penEvent);
        }
    }

    @Override
    public void onStroke(PenMessage penEvent) {
        if (AppConfig.getInstance().getUid() != null) {
            onPenEvent(Integer.parseInt(AppConfig.getInstance().getUid()), penEvent);
        }
    }

    /**
     * Receives the fitted 16:9 size from onSizeChanged, not the raw view size.
     */
    public interface OnSizeChangeListener {
        /**
         * View尺寸时的回调（16：9）
         *
         * @param width  当前view的宽度
         * @param height 当前view的高度
         */
        void onViewSizeChanged(int width, int height);
    }
}
