/*
 * Holds one alert request: title, icon, message and button set are fixed at construction, while
 * answer stays mutable so a reply can be stored after creation.
 */
package com.pellemex.pdf;

public class Alert {

    public enum Icon { Error, Warning, Question, Status }
    public enum Buttons { Ok, OkCancel, YesNo, YesNoCancel }
    public enum Answer {
        None,
        Ok,
        Cancel,
        No,
        Yes
    }

    public final String title;
    public final Icon icon;
    public final String message;
    public final Buttons buttons;
    public Answer answer;


    Alert(String title, Icon icon, Buttons buttons, String message, Answer answer) {
        this.title = title;
        this.icon = icon;
        this.buttons = buttons;
        this.message = message;
        this.answer = answer;
    }
}
