// Stand-in for MuPDF's MuPDFCore (the Java face of the native libmupdf renderer). It opens the PDF
// with pdfbox and reads the page count and every page's media-box size; it draws no content, so a
// page image is a plain white page of the asked size.
package com.pellemex.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

import java.io.File;
import java.io.IOException;

public class MuPDFCore {
    private PointF[] pageSizes;

    /**
     * Throws when the file is missing or is not a PDF. The sizes are read here and the file is
     * closed again, so nothing stays open.
     */
    public MuPDFCore(Context context, String path) throws IOException {
        PDDocument document = Loader.loadPDF(new File(path));
        try {
            pageSizes = new PointF[document.getNumberOfPages()];
            for (int i = 0; i < pageSizes.length; i++) {
                // MuPDF sizes a page by its crop box, turned by the page's /Rotate; this stub
                // takes the unrotated media box.
                PDRectangle box = document.getPage(i).getMediaBox();
                pageSizes[i] = new PointF(box.getWidth(), box.getHeight());
            }
        } finally {
            document.close();
        }
    }

    public int countPages() {
        return pageSizes == null ? 0 : pageSizes.length;
    }

    /**
     * Page size in PDF points, e.g. 595 x 842 for A4.
     */
    public PointF getPageSize(int page) {
        return new PointF(pageSizes[page].x, pageSizes[page].y);
    }

    /**
     * Fills the bitmap with the page image: a plain white page.
     */
    public void drawPage(Bitmap bitmap, int page) {
        bitmap.eraseColor(Color.WHITE);
    }

    public void onDestroy() {
        pageSizes = null;
    }
}
