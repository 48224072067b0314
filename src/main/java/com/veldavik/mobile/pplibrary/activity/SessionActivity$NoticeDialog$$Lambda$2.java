/*
 * Click listener that calls the bound NoticeDialog's _lambda$new$429 with two strings fixed when
 * lambdaFactory$ created it, plus the clicked view.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.view.View;

final class SessionActivity$NoticeDialog$$Lambda$2 implements View.OnClickListener {
    private final SessionActivity.NoticeDialog arg$1;
    private final String arg$2;
    private final String arg$3;

    private SessionActivity$NoticeDialog$$Lambda$2(SessionActivity.NoticeDialog noticeDialog, String str, String str2) {
        this.arg$1 = noticeDialog;
        this.arg$2 = str;
        this.arg$3 = str2;
    }

    public static View.OnClickListener lambdaFactory$(SessionActivity.NoticeDialog noticeDialog, String str, String str2) {
        return new SessionActivity$NoticeDialog$$Lambda$2(noticeDialog, str, str2);
    }

    /**
     * Both strings are final and captured at creation, in the order given to lambdaFactory$, and
     * are passed ahead of the clicked view.
     */
    public void onClick(View v) {
        this.arg$1._lambda$new$429(this.arg$2, this.arg$3, v);
    }
}
