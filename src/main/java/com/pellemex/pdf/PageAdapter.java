package com.pellemex.pdf;

import android.content.Context;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Gives one PdfPageItem per page of the core's document.
 */
public class PageAdapter extends BaseAdapter {
    private final Context context;
    private final MuPDFCore core;
    /**
     * Page sizes already read from the core, by page.
     */
    private final SparseArray<PointF> pageSizes;

    /**
     * pageSizes may be null; sizes are then read from the core as pages are shown.
     */
    public PageAdapter(Context context, SparseArray<PointF> pageSizes, MuPDFCore core) {
        this.context = context;
        // A given array is filled in place, so sizes read here stay available to the caller.
        this.pageSizes = pageSizes != null ? pageSizes : new SparseArray<PointF>();
        this.core = core;
    }

    @Override
    public int getCount() {
        return core.countPages();
    }

    @Override
    public Object getItem(int position) {
        // Views are built from the position alone; there is no item object.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a PdfPageItem is reused; any other view is replaced.
        PdfPageItem item = convertView instanceof PdfPageItem
                ? (PdfPageItem) convertView : new PdfPageItem(context, core);
        PointF size = pageSizes.get(position);
        if (size == null) {
            // Each page's size is read from the core once, then cached.
            size = core.getPageSize(position);
            pageSizes.put(position, size);
        }
        item.setPage(position, size);
        return item;
    }
}
