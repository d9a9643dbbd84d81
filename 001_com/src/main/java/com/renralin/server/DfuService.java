/*
 * Hooks the app into the DFU library's base service: tapping its notifications opens
 * AboutActivity, and library debug output is turned off.
 */
package com.renralin.server;

import android.app.Activity;

import com.renralin.activity.AboutActivity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Service for DFU.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget () {
        return AboutActivity.class;
    }

    @Override
    protected boolean isDebug () {
        return false;
    }
}
