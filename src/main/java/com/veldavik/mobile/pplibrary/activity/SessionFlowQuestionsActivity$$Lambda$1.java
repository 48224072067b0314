/*
 * Editor action listener that hands the text view, action id and key event to the bound
 * SessionFlowQuestionsActivity's _lambda$init$431.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.view.KeyEvent;
import android.widget.TextView;

final class SessionFlowQuestionsActivity$$Lambda$1 implements TextView.OnEditorActionListener {
    private final SessionFlowQuestionsActivity arg$1;

    private SessionFlowQuestionsActivity$$Lambda$1(SessionFlowQuestionsActivity sessionFlowQuestionsActivity) {
        this.arg$1 = sessionFlowQuestionsActivity;
    }

    public static TextView.OnEditorActionListener lambdaFactory$(SessionFlowQuestionsActivity sessionFlowQuestionsActivity) {
        return new SessionFlowQuestionsActivity$$Lambda$1(sessionFlowQuestionsActivity);
    }

    /**
     * Returns that method's answer unchanged; under the TextView listener contract, true tells the
     * field the action was handled.
     */
    public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
        return this.arg$1._lambda$init$431(textView, i, keyEvent);
    }
}
