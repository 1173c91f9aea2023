/*
 * Shows one downloaded PDF courseware item, loading it lazily and dropping it when hidden.
 * onResult marks the file ready, and since loading also needs the view visible and sized,
 * onResult, onSizeChanged and onVisibilityChanged all lead to loadDocument, where openDocument
 * builds the MuPDFCore and PageFlipper and layoutPages sizes, scales and attaches them. Hiding the
 * view schedules unloadDocument after a delay that a new visible request cancels. Positions asked
 * for before loading are kept in pendingPage and pendingOffset and replayed by layoutPages.
 */
package com.pellemex.pdf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obbelix.rtc.pellemex.Logger;
import com.obbelix.pellemex.R;
import com.obbelix.pellemex.model.CoursewareMessage;
import com.obbelix.pellemex.util.Downloader;
import com.obbelix.pellemex.util.FileUtils;
import com.obbelix.pellemex.view.BasePageView;

public class PdfPageView extends BasePageView implements Downloader.DownloadListener {
    /**
     * Widest layout width for the flipper; wider views scale it up to fill.
     */
    private final int maxWidth = 1280;
    private Context context;

    private View container;
    private MuPDFCore core;

    private int viewWidth;
    private int viewHeight;

    /**
     * Set once onSizeChanged sees a non-zero size.
     */
    private boolean sizeKnown;
    /**
     * -1 means no stored page; any other value is replayed once by layoutPages.
     */
    private int pendingPage = -1;
    private int pendingOffset;

    private boolean pageSyncEnabled = true;
    private boolean continuous = true;
    private int currentPage = 0;

    private int pageCount;
    private TextView pageNumberView;
    private PageFlipper pdfView;
    private View separator;

    /**
     * Flipper scale from layoutPages, 1 unless the view is wider than maxWidth; setPosition
     * divides by it.
     */
    private float scale;
    /**
     * Set by onResult for this cwId; openDocument refuses to run before it.
     */
    private boolean documentReady = false;

    private Handler handler = new Handler(Looper.myLooper());
    /**
     * Posted by scheduleUnload and removed by requestLoad, so only a view that stays hidden for
     * the full delay is unloaded.
     */
    private Runnable unloadTask = new Runnable() {
        @Override
        public void run() {
            Logger.verbose("CoursePdfView", "lqp unload task run,cwId: " + getPageMeta().cw_id);
            unloadDocument();
        }
    };

    private String filePath;
    private int cwId;

    public PdfPageView(Context context, CoursewareMessage pageMessage) {
        super(context, pageMessage, 3);
        init(context, FileUtils.getCoursewarePath() + pageMessage.getDisplayName(), pageMessage.cw_id);
    }

    /**
     * Safe to repeat: openDocument returns once the flipper exists, and layoutPages re-attaches it
     * with fresh sizes.
     */
    public void loadDocument() {
        openDocument();
        layoutPages();
    }

    /**
     * Acts only while a flipper exists: children are released as PdfPageItem, both views removed
     * and the core destroyed.
     */
    private void unloadDocument() {
        Logger.verbose("CoursePdfView", String.format("lqp do unload pdf, cwId: %s, has loaded: %s", getPageMeta().cw_id, hasDocument()));
        if (pdfView != null) {
            pdfView.forEachChild(new ViewUtils.ViewVisitor() {
                @Override
                void visit(View view) {
                    ((PdfPageItem) view).release();
                }
            });

            FrameLayout layout = (FrameLayout) container.findViewById(R.id.mupdf_parentLayout);

            layout.removeView(pdfView);
            layout.removeView(separator);

            pdfView = null;
            separator = null;

            if (core != null) {
                Logger.info("lqp", "unload mupdf core");
                core.onDestroy();
                core = null;
            }
        }
    }

    private boolean needShow() {
        return getVisibility() == VISIBLE;
    }

    private boolean isAttached() {
        return pdfView != null && pdfView.getParent() != null;
    }

    private boolean hasDocument() {
        return pdfView != null;
    }

    private void requestLoad(String cause) {
        Logger.verbose("CoursePdfView", String.format("lqp try ***load pdf, cwId: %s, cause: %s, has loaded: %s, need show: %s, is showing: %s", getPageMeta().cw_id, cause, hasDocument(), needShow(), isAttached()));

        // Cancelling first means a view shown again within the delay keeps its document.
        handler.removeCallbacks(unloadTask);
        // Nothing to do while hidden, or when the flipper already exists and has a parent.
        if (!needShow() || (hasDocument() && isAttached())) {
            Logger.verbose("CoursePdfView", String.format("lqp ***load pdf, cwId: %s, request already satisfied, do nothing", getPageMeta().cw_id));
            return;
        }
        loadDocument();
    }

    private void scheduleUnload() {
        // Replaces any earlier pending unload, so the 1200 ms delay restarts from now.
        handler.removeCallbacks(unloadTask);
        if (hasDocument() && !needShow()) {
            handler.postDelayed(unloadTask, 1200);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) {
            requestLoad("visibility changed");
        } else {
            scheduleUnload();
        }
    }

    private void init(Context context, String mCoursewarePath, int cwId) {
        Downloader.getCachedInstance().addListener(this, cwId);

        this.context = context;
        container = LayoutInflater.from(this.context).inflate(R.layout.view_mupdf, null);
        pageNumberView = (TextView) container.findViewById(R.id.mupdf_pageNumber);

        addContent(container);
        filePath = mCoursewarePath;
        this.cwId = cwId;
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        if (w == 0 || h == 0) {
            return;
        }
        sizeKnown = true;

        viewWidth = w;
        // Height is 16:9 of the width, e.g. a width of 1920 gives 1080.
        viewHeight = w * 9 / 16;
        if (getVisibility() == VISIBLE) {
            // Posted, so the load runs later from the message queue rather than inside this
            // callback.
            post(new Runnable() {
                @Override
                public void run() {
                    requestLoad("size changed");
                }
            });
        }
    }

    private void openDocument() {
        // Returns when a core is open, the download has not reported back, or the flipper exists.
        if (core != null || !documentReady || pdfView != null)
            return;

        if (core == null) {
            try {
                core = new MuPDFCore(context, filePath);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Zero pages counts as a failure to open.
        if (core != null && core.countPages() == 0) {
            core.onDestroy();
            core = null;
        }
        // On failure a dialog is shown and no flipper is built, so layoutPages returns at once.
        if (core == null) {
            final AlertDialog alert = new AlertDialog.Builder(context)
                    .create();
            alert.setTitle(R.string.cannot_open_document);
            alert.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.dismiss),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            alert.dismiss();
                        }
                    });
            alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                }
            });
            alert.show();
            return;
        }

        pageCount = core.countPages();
        pdfView = new PageFlipper(context, continuous) {

            @Override
            protected void onPageChanged(int page) {
                // Applied only while a core is open and sync is on; the label is 1-based, so index
                // 0 shows as 1 / N.
                if (core != null && pageSyncEnabled) {
                    currentPage = page;
                    pageNumberView.setText(String.format("%d / %d", page + 1, core.countPages()));
                    super.onPageChanged(page);
                }
            }

            @Override
            protected void onLayoutChanged() {
                // not need handle
            }

            @Override
            protected void onDetach() {
                // not need handle
            }

            @Override
            protected void onHit(HitType what) {
                // not need handle
            }
        };
        pdfView.setAdapter(new PageAdapter(context, null, core));
    }

    private void layoutPages() {
        if (!sizeKnown || pdfView == null) return;

        FrameLayout layout = (FrameLayout) container.findViewById(R.id.mupdf_parentLayout);
        // Detaching first lets a repeat call avoid adding the views twice.
        if (pdfView.getParent() != null) {
            layout.removeView(pdfView);
            layout.removeView(separator);
        }

        // pdfHeight keeps page 0's aspect ratio at full width: a width of 1920 and a 595 by 842
        // page give 2717.
        PointF pageSize = core.getPageSize(0);
        int pdfHeight = (int) (viewWidth * pageSize.y / pageSize.x);
        if (null != pageController) {
            pageController.setVirtualHeight(pdfHeight);
        }
        int w;
        int h;
        float s = 1F;
        // Above maxWidth: w = 1280, h = 2717 * 1280 / 1920 = 1811, s = 1.5.
        if (viewWidth > maxWidth) {
            w = maxWidth;
            h = pdfHeight * maxWidth / viewWidth;
            s = (float) viewWidth / maxWidth;
        } else {
            w = viewWidth;
            h = pdfHeight;
        }
        scale = s;

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        layout.addView(pdfView, 0, lp);
        // A top-left pivot makes the scaled flipper grow right and down to cover the full width.
        pdfView.setPivotX(0f);
        pdfView.setPivotY(0f);
        pdfView.setScaleX(s);
        pdfView.setScaleY(s);

        // White strip from viewHeight down to pdfHeight; with the numbers above it is 1637 tall at
        // a 1080 top margin.
        separator = new View(context);
        separator.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams separatorLP = new FrameLayout.LayoutParams(viewWidth, pdfHeight - viewHeight);
        separatorLP.topMargin = viewHeight;
        layout.addView(separator, separatorLP);

        pageNumberView.setText(String.format("%d / %d", currentPage + 1, core.countPages()));

        showPage(currentPage);
        // Replays a position stored before layout once, whatever its offset (a page's top is 0).
        if (pendingPage >= 0) {
            setPosition(pendingPage, pendingOffset);
            pendingPage = -1;
        }
    }

    public void showPage(int page) {
        // The page is stored even if out of range or not loaded; the flipper moves only for 0 to
        // pageCount - 1 once open.
        currentPage = page;
        if (page >= 0 && page <= pageCount - 1) {
            if (documentReady && pdfView != null)
                pdfView.setDisplayedViewIndex(currentPage);
        }
    }

    public void setPosition(int page, int offset) {
        // The offset is kept even before loading, so getCurrOffset reports it. Until the document
        // is ready, sized and loaded, only the page is stored.
        pendingOffset = offset;
        if (!documentReady || !sizeKnown || pdfView == null) {
            pendingPage = page;
        } else {
            // The offset is multiplied by viewHeight / 10800, then divided by scale for the
            // unscaled flipper: viewHeight 1080, scale 1.5 and offset 5400 give 360.
            int ofs = (int) (viewHeight * (float) offset / scale / 10800);
            if (currentPage != page)
                pdfView.setDisplayedViewIndex(page);
            pdfView.scrollTo(ofs);
            if (null != pageController) {
                pageController.setCtrlPosition(page, offset);
            }
        }
    }

    @Override
    public void onResult(int cwId, int result) {
        Logger.info("CoursePdfView", String.format("lqp onDownload called, cw_id: %d, result: %d, mCwId: %d", cwId, result, this.cwId));

        // Other cwIds are ignored; documentReady is set whatever the result code.
        if (cwId != this.cwId) {
            return;
        }
        documentReady = true;
        // Posted and rechecked because the view may be hidden when the download ends; a hidden
        // view loads later via requestLoad.
        container.post(new Runnable() {
            @Override
            public void run() {
                // refresh only once this view is visible
                if (PdfPageView.this.getVisibility() == View.VISIBLE) {
                    loadDocument();
                }
            }
        });
    }

    @Override
    protected void onRelease() {
        // Unloads at once, without the delay.
        Downloader.getCachedInstance().removeListener(cwId);
        unloadDocument();
    }

    @Override
    public void setPageMeta(CoursewareMessage pageMeta) {
        super.setPageMeta(pageMeta);
        // Each new meta starts a download that reports back through onResult.
        Downloader.getCachedInstance().downloadAsync(pageMeta.cw_id, pageMeta.cw_ori_url, pageMeta.cw_conv_url, pageMeta.cw_name);
    }

    @Override
    public int getCurrPage() {
        return currentPage;
    }

    @Override
    public int getCurrOffset() {
        // The last offset given to setPosition, not one read from the flipper.
        return pendingOffset;
    }
}
