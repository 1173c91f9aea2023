/*
 * Enumerates hit results: nothing, a widget or an annotation.
 */
package com.pellemex.pdf;

enum HitType {
    Nothing,
    Widget,
    Annotation
}
