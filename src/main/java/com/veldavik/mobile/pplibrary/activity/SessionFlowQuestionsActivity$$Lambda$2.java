/*
 * Runnable bound to a SessionFlowQuestionsActivity that calls its _lambda$null$430 when run; the
 * activity posts it to its scroll view from the done-key handler.
 */
package com.veldavik.mobile.pplibrary.activity;

final class SessionFlowQuestionsActivity$$Lambda$2 implements Runnable {
    private final SessionFlowQuestionsActivity arg$1;

    private SessionFlowQuestionsActivity$$Lambda$2(SessionFlowQuestionsActivity sessionFlowQuestionsActivity) {
        this.arg$1 = sessionFlowQuestionsActivity;
    }

    public static Runnable lambdaFactory$(SessionFlowQuestionsActivity sessionFlowQuestionsActivity) {
        return new SessionFlowQuestionsActivity$$Lambda$2(sessionFlowQuestionsActivity);
    }

    public void run() {
        this.arg$1._lambda$null$430();
    }
}
