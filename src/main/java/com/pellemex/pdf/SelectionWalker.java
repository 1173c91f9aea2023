/*
 * Passes a LineVisitor the words of each grid row that the selection rectangle covers, one
 * startLine, addWord, endLine round per row; a null grid or selection passes nothing.
 */
package com.pellemex.pdf;

import android.graphics.RectF;

import java.util.ArrayList;

class SelectionWalker {
    private final TextWord[][] cells;
    private final RectF selection;

    public SelectionWalker(TextWord[][] cells, RectF selection) {
        this.cells = cells;
        this.selection = selection;
    }

    public void visit(LineVisitor tv) {
        if (cells == null || selection == null) return;

        ArrayList<TextWord[]> lines = new ArrayList<TextWord[]>();

        for (TextWord[] line : cells) {
            // Rows are picked by their first word's vertical overlap, so each row needs at least
            // one word.
            if (line[0].bottom > selection.top && line[0].top < selection.bottom)
                lines.add(line);
        }

        for (TextWord[] line : lines) {
            // Crossing the top keeps words from left onward, crossing the bottom keeps words up to
            // right, crossing both keeps the span between, and neither keeps the whole row; e.g. a
            // row from 90 to 110 against a selection from 100 to 200 crosses only the top.
            boolean edge0 = line[0].top < selection.top;
            boolean edge1 = line[0].bottom > selection.bottom;

            float start, end;

            if (edge0 && edge1) {
                start = Math.min(selection.left, selection.right);
                end = Math.max(selection.left, selection.right);
            } else if (edge0) {
                start = selection.left;
                end = Float.POSITIVE_INFINITY;
            } else if (edge1) {
                start = Float.NEGATIVE_INFINITY;
                end = selection.right;
            } else {
                start = Float.NEGATIVE_INFINITY;
                end = Float.POSITIVE_INFINITY;
            }

            tv.startLine();
            for (TextWord word : line)
                if (word.right > start && word.left < end)
                    tv.addWord(word);
            tv.endLine();
        }
    }
}
