/*
 * Turns a click on any view it is attached to into a call of the bound NoticeDialog's
 * _lambda$new$428, passing the clicked view; lambdaFactory$ makes a new listener per call.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.view.View;

final class SessionActivity$NoticeDialog$$Lambda$1 implements View.OnClickListener {
    private final SessionActivity.NoticeDialog arg$1;

    private SessionActivity$NoticeDialog$$Lambda$1(SessionActivity.NoticeDialog noticeDialog) {
        this.arg$1 = noticeDialog;
    }

    public static View.OnClickListener lambdaFactory$(SessionActivity.NoticeDialog noticeDialog) {
        return new SessionActivity$NoticeDialog$$Lambda$1(noticeDialog);
    }

    public void onClick(View v) {
        this.arg$1._lambda$new$428(v);
    }
}
