/*
 * A plain mutable holder with public fields and no behaviour; each field keeps Java's default (0,
 * null or false) until it is set.
 */
package com.dorbefen.locationmanager.settings;

/**
 * One setting that SettingsManager reads from JSON, stores and reflects onto its fields.
 * type: 0 String, 1 Integer, 2 Float, 3 Boolean, 4 Long, 5 JSONObject, 6 JSONArray.
 */
public class Setting {
    public int type;
    public String key;
    public Object defaultValue;
    public String setterName;
    public boolean skipJson;
    public Object minValue;
    public boolean preserveExisting;
}
