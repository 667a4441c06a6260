/*
 * Builds a radio group of the report types in reportSettings and, below it, a question-and-answer
 * block for the checked type. Answers stay in the EditText list until getAnswers reads them, pairs
 * them with the type's questions and stores type and answers in the presenter;
 * isRequiredFieldError checks the same fields. A type restored from the presenter comes back
 * checked with its saved answers, while checking another type rebuilds the block empty.
 */
package com.zalrotia.sdk2.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import java.util.ArrayList;
import java.util.List;

import restmodule.models.ticket.report.ReportModel;
import restmodule.net.wrappers.ReportWrapper;

/**
 * Wizard step 1: the report type (from the report settings) and the answers to its questions.
 */
public class ReportTypeScreen extends Fragment {

    private RadioGroup rgTypes;
    private LinearLayout llQuestions;
    /**
     * One field per question of the shown type, in the same order as type.getQuestions(); rebuilt
     * by showQuestions.
     */
    private final List<EditText> answerFields = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ReportPresenter presenter = ReportPresenter.getInstance();
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        rgTypes = new RadioGroup(getContext());
        root.addView(rgTypes);
        llQuestions = new LinearLayout(getContext());
        llQuestions.setOrientation(LinearLayout.VERTICAL);
        root.addView(llQuestions);
        if (presenter.reportSettings != null) {
            for (ReportModel.ReportType type : presenter.reportSettings.getReportTypes()) {
                RadioButton rb = new RadioButton(getContext());
                // RadioGroup tracks its checked button by view id, so each button needs a unique
                // one.
                rb.setId(View.generateViewId());
                rb.setText(type.getName());
                // The tag carries the type so the listener and getCheckedType can read it back.
                rb.setTag(type);
                rgTypes.addView(rb);
                // Matching by id restores the earlier choice, and its saved answers fill the
                // fields.
                if (presenter.getSelectedType() != null && presenter.getSelectedType().getId() == type.getId()) {
                    // Checked before the listener is set below, so the restore does not go through
                    // the listener and clear the saved answers.
                    rb.setChecked(true);
                    showQuestions(type, presenter.getAnswers());
                }
            }
        }
        // A choice made by the user rebuilds the questions with null answers, so the fields start
        // empty.
        rgTypes.setOnCheckedChangeListener((group, checkedId) ->
                showQuestions((ReportModel.ReportType) group.findViewById(checkedId).getTag(), null));
        ScrollView scrollView = new ScrollView(getContext());
        scrollView.addView(root);
        return scrollView;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventReportUpdate.post();
    }

    private void showQuestions(ReportModel.ReportType type, List<ReportWrapper.ReportAnswers> answers) {
        // Clearing both keeps answerFields index-aligned with the questions shown.
        llQuestions.removeAllViews();
        answerFields.clear();
        for (int i = 0; i < type.getQuestions().size(); i++) {
            TextView tvQuestion = new TextView(getContext());
            tvQuestion.setText(type.getQuestions().get(i));
            llQuestions.addView(tvQuestion);
            EditText etAnswer = new EditText(getContext());
            // Saved answers are matched to questions by index; questions without a saved answer
            // start blank.
            if (answers != null && i < answers.size()) {
                etAnswer.setText(answers.get(i).getAnswer());
            }
            llQuestions.addView(etAnswer);
            answerFields.add(etAnswer);
        }
    }

    private ReportModel.ReportType getCheckedType() {
        // Before onCreateView has built the views, this falls back to the type stored in the
        // presenter.
        if (rgTypes == null) {
            return ReportPresenter.getInstance().getSelectedType();
        }
        View checked = rgTypes.findViewById(rgTypes.getCheckedRadioButtonId());
        // With nothing checked the id is -1, findViewById finds no view, and null is returned.
        return checked == null ? null : (ReportModel.ReportType) checked.getTag();
    }

    /**
     * The answers of the chosen type (kept in the presenter), or null when no type is chosen.
     */
    public ArrayList<ReportWrapper.ReportAnswers> getAnswers() {
        ReportModel.ReportType type = getCheckedType();
        if (type == null) {
            return null;
        }
        // Without views, the stored answers are returned unchanged.
        if (rgTypes == null) {
            return ReportPresenter.getInstance().getAnswers();
        }
        ArrayList<ReportWrapper.ReportAnswers> answers = new ArrayList<>();
        for (int i = 0; i < answerFields.size(); i++) {
            // Each question is taken at the same index as its field, and answers are trimmed.
            answers.add(new ReportWrapper.ReportAnswers(type.getQuestions().get(i),
                    answerFields.get(i).getText().toString().trim()));
        }
        // Saving here keeps the answers for makeReportWrapper and for restoring this step.
        ReportPresenter.getInstance().setSelectedType(type, answers);
        return answers;
    }

    /**
     * Marks the questions left unanswered; true when there is one.
     */
    public boolean isRequiredFieldError() {
        boolean isError = false;
        // Checks every field instead of stopping at the first, so each empty one gets its error
        // mark.
        for (EditText field : answerFields) {
            // Trimmed, so whitespace-only text counts as empty.
            if (TextUtils.isEmpty(field.getText().toString().trim())) {
                field.setError(getString(R.string.report_answer_required));
                isError = true;
            }
        }
        return isError;
    }
}
