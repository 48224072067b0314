/*
 * Runnable that invokes _lambda$showSMSOfferPopup$402 on the activity given to lambdaFactory$, so
 * that call can be passed around as a task.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ShowSmsOfferPopupRunnable implements Runnable {
    private final SessionActivity activity;

    private ShowSmsOfferPopupRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new ShowSmsOfferPopupRunnable(activity);
    }

    public void run() {
        this.activity._lambda$showSMSOfferPopup$402();
    }
}
