/*
 * A Runnable that only captures a title and a reason and, when run, shows them on two lines in a
 * long toast. The thread it runs on is the caller's choice.
 */
package com.dorbefen.locationmanager.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows a licence error to the user.
 */
public class LicenseErrorNotifier implements Runnable {
    private final Context context;
    private final String title;
    private final String reason;

    public LicenseErrorNotifier(Context context, String title, String reason) {
        this.context = context;
        this.title = title;
        this.reason = reason;
    }

    @Override
    public void run() {
        Toast.makeText(context, title + "\n" + reason, Toast.LENGTH_LONG).show();
    }
}
