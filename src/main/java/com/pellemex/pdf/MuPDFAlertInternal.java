/*
 * Flattens an Alert into plain fields by storing its icon, buttons and answer enums as ordinals,
 * and toAlert rebuilds them by indexing each enum's values(). buttonPressed is the only mutable
 * field, and toAlert reads it as the answer. An ordinal outside its enum's range throws
 * ArrayIndexOutOfBoundsException.
 */
package com.pellemex.pdf;

public class MuPDFAlertInternal {
    final public  String message;
    final public  int iconType;
    final public  int buttonGroupType;
    final public  String title;
    public int buttonPressed;

     MuPDFAlertInternal(String m, int i, int b, String t, int p) {
        message = m;
        iconType = i;
        buttonGroupType = b;
        title = t;
        buttonPressed = p;
    }

    MuPDFAlertInternal(Alert alert) {
        message = alert.message;
        iconType = alert.icon.ordinal();
        buttonGroupType = alert.buttons.ordinal();
        title = alert.title;
        buttonPressed = alert.answer.ordinal();
    }

    Alert toAlert() {
        return new Alert(title, Alert.Icon.values()[iconType], Alert.Buttons.values()[buttonGroupType], message, Alert.Answer.values()[buttonPressed]);
    }
}
