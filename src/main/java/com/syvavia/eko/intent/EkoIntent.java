/*
 * Base for the app's Intent builders. Subclasses append suffixes to the ACTION and EXTRA prefixes,
 * and the package-private constructors keep subclasses inside this package.
 */
package com.syvavia.eko.intent;

import android.content.Context;
import android.content.Intent;

public class EkoIntent extends Intent {

    public static final String ACTION = "com.ekocustom.csos.intent.action.";
    public static final String EXTRA = "com.ekocustom.csos.intent.extra.";

    EkoIntent(String action) {
        super(action);
    }

    EkoIntent(Context packageContext, Class<?> cls) {
        super(packageContext, cls);
    }
}
