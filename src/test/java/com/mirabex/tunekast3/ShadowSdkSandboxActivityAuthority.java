/*
 * Robolectric shadow that replaces SdkSandboxActivityAuthority's static intent check, and it is
 * active only in tests that install it.
 */
package com.mirabex.tunekast3;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Lets an ActivityGroup's child start on SDK 35, where Robolectric can't answer this check. */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {

    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        // Reporting every intent as not a sandbox activity intent sends each start down the normal
        // activity path.
        return false;
    }
}
