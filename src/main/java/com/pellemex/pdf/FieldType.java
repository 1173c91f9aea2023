/*
 * Enumerates form field kinds, with NONE standing for no field.
 */
package com.pellemex.pdf;

public enum FieldType {
    NONE,
    TEXT,
    LISTBOX,
    COMBOBOX,
    SIGNATURE
}
