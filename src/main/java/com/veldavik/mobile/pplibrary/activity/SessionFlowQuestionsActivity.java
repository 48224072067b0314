/*
 * Shows the current zone's session questions as answer fields above a next button and, once every
 * field has text, stores the answers in Session and finishes. init builds the views from the
 * zone's JSON, then makes the last field's done key hide the keyboard and scroll down.
 */
package com.veldavik.mobile.pplibrary.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;
import com.veldavik.mobile.pplibrary.i18n.PPButton;
import com.veldavik.mobile.pplibrary.i18n.SessionFlowQuestionItemView;
import com.veldavik.mobile.pplibrary.utils.PDialog;
import com.veldavik.mobile.pplibrary.utils.ParkingSessionUtils;
import com.veldavik.mobile.pplibrary.utils.Session;
import com.veldavik.mobile.pplibrary.utils.Strings;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SessionFlowQuestionsActivity extends PActivity {
    private LinearLayout container;
    private PPButton nextButton;
    private ArrayList<SessionFlowQuestionItemView> questionItems = new ArrayList();
    private ScrollView scrollContainer;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_flow_questions);
        setupUI(findViewById(R.id.parent));
        init();
    }

    private void init() {
        this.scrollContainer = (ScrollView) findViewById(R.id.session_questions_scroll_container);
        this.container = (LinearLayout) findViewById(R.id.session_questions);
        this.nextButton = (PPButton) findViewById(R.id.next_button);
        // The two lastQuestionItem calls below need at least one displayed question; with none,
        // get(-1) throws.
        displayQuestions(Session.getZone().getSessionQuestions());
        // 6 = EditorInfo.IME_ACTION_DONE
        lastQuestionItem().setEditAction(6);
        lastQuestionItem().setEditActionListener(SessionFlowQuestionsActivity$$Lambda$1.lambdaFactory$(this));
    }

    boolean _lambda$init$431(TextView view, int actionId, KeyEvent event) {
        // Only the done action posts the hide-and-scroll; every action returns true, marking it
        // handled.
        if (actionId == 6) {
            this.scrollContainer.post(SessionFlowQuestionsActivity$$Lambda$2.lambdaFactory$(this));
        }
        return true;
    }

    /**
     * Runs later from the scroll view's queue: hides the keyboard, then scrolls fully down to show
     * the next button.
     */
    void _lambda$null$430() {
        ((InputMethodManager) getSystemService("input_method")).hideSoftInputFromWindow(this.container.getWindowToken(), 0);
        // 130 = View.FOCUS_DOWN
        this.scrollContainer.fullScroll(130);
    }

    private void displayQuestions(JSONArray arr) {
        for (int i = 0; i < arr.length(); i++) {
            try {
                JSONObject questionJson = arr.getJSONObject(i);
                SessionFlowQuestionItemView qV = new SessionFlowQuestionItemView(this);
                qV.setQuestionText(questionJson.getString("question"));
                qV.setQuestionLabel(questionJson.getString("label"));
                this.questionItems.add(qV);
                // Inserting at the button's index keeps questions in order above it: with the
                // button at 0, question one takes 0 and pushes the button to 1, where question two
                // goes.
                this.container.addView(qV, this.container.indexOfChild(this.nextButton));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean checkAnswers() {
        JSONObject session_questions = new JSONObject();
        Iterator<SessionFlowQuestionItemView> iterator = this.questionItems.iterator();
        while (iterator.hasNext()) {
            SessionFlowQuestionItemView v = iterator.next();
            String answer = v.getAnswer();
            // One empty answer aborts, so Session never gets a partial set.
            if (answer.isEmpty()) {
                return false;
            }
            try {
                // Keyed by label; a repeated label keeps only the later answer.
                session_questions.put(v.getQuestionLabel(), answer);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Session.setSessionFlowQuestionAnswers(session_questions);
        return true;
    }

    private SessionFlowQuestionItemView lastQuestionItem() {
        return this.questionItems.get(this.questionItems.size() - 1);
    }

    public void onNextButtonClick(View v) {
        if (checkAnswers()) {
            // The answers travel through Session; the caller gets only code 127 and an empty
            // Intent.
            setResult(127, new Intent());
            finish();
            return;
        }
        new PDialog(this, Strings.get("sfq_invalid_inputs_error_title"), Strings.get("sfq_invalid_inputs_error_message"), null).show();
    }

    public void navigateBack() {
        // Cancels the quote for the session id passed as parkerentryid, or id 0 if absent.
        ParkingSessionUtils.cancelQuote(ParkingSessionUtils.getSessionById(this.activityParams.getInt("parkerentryid", 0)));
    }
}
