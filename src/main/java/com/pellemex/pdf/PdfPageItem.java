package com.pellemex.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

/**
 * One PDF page. The page image is fitted into the view keeping the page's aspect, centred
 * horizontally and at the top, and is made on the first draw at that size.
 */
public class PdfPageItem extends View {
    private final MuPDFCore core;
    /**
     * -1 until setPage; while it is negative nothing is drawn.
     */
    private int page = -1;
    private PointF pageSize;
    private Bitmap pageImage;

    public PdfPageItem(Context context, MuPDFCore core) {
        super(context);
        this.core = core;
    }

    /**
     * A different page drops the old image; it is made again on the next draw.
     */
    void setPage(int page, PointF pageSize) {
        // Passing the same page again keeps the earlier pageSize and image.
        if (page != this.page) {
            release();
            this.page = page;
            this.pageSize = pageSize;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No page, a non-positive page size or a view with no size draws nothing and makes no
        // image.
        if (page < 0 || pageSize == null || pageSize.x <= 0 || pageSize.y <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        // E.g. a 1280 x 960 view with a 595 x 842 page gives a 678 x 960 image at x 301.
        float s = Math.min(getWidth() / pageSize.x, getHeight() / pageSize.y);
        // Truncation can reach 0 for a tiny page; a minimum of 1 keeps createBitmap from rejecting
        // the size.
        int w = Math.max(1, (int) (pageSize.x * s));
        int h = Math.max(1, (int) (pageSize.y * s));
        // Only a size change remakes the image, so after a resize the page is rendered again at
        // the new scale.
        if (pageImage == null || pageImage.getWidth() != w || pageImage.getHeight() != h) {
            release();
            pageImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            core.drawPage(pageImage, page);
        }
        canvas.drawBitmap(pageImage, (getWidth() - w) / 2, 0, null);
    }

    /**
     * Frees the page image. Drawing again makes a new one.
     */
    public void release() {
        // A second call does nothing.
        if (pageImage != null) {
            pageImage.recycle();
            pageImage = null;
        }
    }
}
