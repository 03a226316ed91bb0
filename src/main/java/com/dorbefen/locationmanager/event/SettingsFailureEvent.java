/*
 * Holds a title and a text for a settings failure, both fixed at construction.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    private final String title;
    private final String text;

    public SettingsFailureEvent(String title, String text) {
        this.title = title;
        this.text = text;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
