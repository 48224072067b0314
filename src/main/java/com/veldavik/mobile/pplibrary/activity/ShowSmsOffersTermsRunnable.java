/*
 * Runnable that invokes _lambda$showSMSOffersTerms$400 on the activity given to lambdaFactory$, so
 * that call can be passed around as a task.
 */
package com.veldavik.mobile.pplibrary.activity;

final class ShowSmsOffersTermsRunnable implements Runnable {
    private final SessionActivity activity;

    private ShowSmsOffersTermsRunnable(SessionActivity sessionActivity) {
        this.activity = sessionActivity;
    }

    public static Runnable lambdaFactory$(SessionActivity activity) {
        return new ShowSmsOffersTermsRunnable(activity);
    }

    public void run() {
        this.activity._lambda$showSMSOffersTerms$400();
    }
}
