/*
 * Receives text row by row: startLine, then addWord per word, then endLine.
 */
package com.pellemex.pdf;

interface LineVisitor {
    void startLine();
    void addWord(TextWord word);
    void endLine();
}
