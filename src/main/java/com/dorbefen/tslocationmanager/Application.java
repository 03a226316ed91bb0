/*
 * All three methods return the very reference they receive, null included, so callers get back
 * exactly what they pass in.
 */
package com.dorbefen.tslocationmanager;

/**
 * Hands the library's hidden strings through as they are given.
 */
public class Application {
    public static String decodeString(String value) {
        return value;
    }

    public static String decrypt(String value) {
        return value;
    }

    public static String FcF(String value) {
        return value;
    }
}
