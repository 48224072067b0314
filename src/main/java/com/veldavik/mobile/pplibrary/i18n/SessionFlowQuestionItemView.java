package com.veldavik.mobile.pplibrary.i18n;

import android.content.Context;
import android.util.TypedValue;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.pplibrary.R;

/**
 * One session question: the question text above a single-line answer field. The label is the key
 * the answer is stored under.
 */
public class SessionFlowQuestionItemView extends LinearLayout
{
    private final PPTextView questionView;
    private final EditText answerView;
    private String questionLabel;

    public SessionFlowQuestionItemView(Context context)
    {
        super(context);
        setOrientation(VERTICAL);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int spacing = getResources().getDimensionPixelSize(R.dimen.form_vertical_spacing);
        setPadding(0, spacing, 0, spacing);

        questionView = new PPTextView(context);
        questionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.form_font_size));
        addView(questionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        answerView = new EditText(context);
        answerView.setSingleLine(true);
        // Every field but the last moves on to the next one; the screen sets the last one to Done.
        answerView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        addView(answerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setQuestionText(String text)
    {
        questionView.setText(text);
    }

    public void setQuestionLabel(String label)
    {
        questionLabel = label;
    }

    public String getQuestionLabel()
    {
        return questionLabel;
    }

    /**
     * Leading and trailing blanks are dropped, so a blank answer counts as empty.
     */
    public String getAnswer()
    {
        return answerView.getText().toString().trim();
    }

    public void setEditAction(int imeAction)
    {
        answerView.setImeOptions(imeAction);
    }

    public void setEditActionListener(TextView.OnEditorActionListener listener)
    {
        answerView.setOnEditorActionListener(listener);
    }
}
