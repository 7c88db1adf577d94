/*
 * Subclasses AlertDialog.Builder without adding anything; it only forwards the context.
 */
package com.lanmerix.lib;

import android.app.AlertDialog;
import android.content.Context;

public class ecDialog {
    public static class Builder extends AlertDialog.Builder {
        public Builder(Context context) {
            super(context);
        }
    }
}
