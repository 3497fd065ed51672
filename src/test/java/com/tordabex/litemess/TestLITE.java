package com.tordabex.litemess;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

/**
 * LITE as the tests' application: before LITE starts, the host gets what a device gives it, the
 * INTERNET permission and no Google advertising-id service (which Robolectric would answer with a
 * null binder).
 */
public class TestLITE extends LITE {
    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET);
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
