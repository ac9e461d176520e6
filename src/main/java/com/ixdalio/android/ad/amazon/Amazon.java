/*
 * Offers a static consent setter that takes a context and a flag and does nothing with either.
 */
package com.ixdalio.android.ad.amazon;

import android.content.Context;

public class Amazon {

    public static void setConsent(Context context, boolean consent) {

    }
}
