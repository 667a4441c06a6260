/*
 * Final step of an offline report. onCreateView shows how many photos the report holds. drawPdf
 * builds the request body from the presenter, draws one A4 PDF page with the type name, each
 * question and answer and each caption, and saves it in the app's external documents folder. It
 * then queues that same body as a sync task and shows the queued alert.
 */
package com.zalrotia.sdk2.fragments;

import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.activities.LvgBaseReportActivity;
import com.zalrotia.sdk2.activities.event.EventReportUpdate;
import com.zalrotia.sdk2.controllers.ui.ReportPresenter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import restmodule.net.wrappers.ReportWrapper;

/**
 * Offline report: a local PDF of the type, answers and captions, and the report queued to be
 * posted once the network is back.
 */
public class ReportOfflineScreen extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView tvInfo = new TextView(getContext());
        // sortedPhotos must have been set by the earlier steps.
        tvInfo.setText(getString(R.string.report_offline_info, ReportPresenter.getInstance().sortedPhotos.size()));
        return tvInfo;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventReportUpdate.post();
        ((LvgBaseReportActivity) getActivity()).showSpinner(false);
    }

    public void drawPdf() {
        ReportPresenter presenter = ReportPresenter.getInstance();
        // Built first so that the PDF and the queued task come from the same data.
        ReportWrapper report = presenter.makeReportWrapper();
        PdfDocument document = new PdfDocument();
        // 595 x 842 points is A4 size; all content goes on this single page, drawn top-down from y
        // 40 in steps of 20 points.
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, 1).create());
        Paint paint = new Paint();
        int y = 40;
        // An empty title is drawn when no type is chosen.
        page.getCanvas().drawText(presenter.getSelectedType() != null ? presenter.getSelectedType().getName() : "", 40, y, paint);
        // Needs answers to have been set in the presenter, because the wrapper passes them through
        // as given.
        for (ReportWrapper.ReportAnswers answer : report.reportAnswers) {
            y += 20;
            page.getCanvas().drawText(answer.getQuestion() + ": " + answer.getAnswer(), 40, y, paint);
        }
        for (ReportWrapper.ReportPhotos photo : report.reportPhotos) {
            y += 20;
            page.getCanvas().drawText(photo.getCaption(), 40, y, paint);
        }
        document.finishPage(page);
        // The name is built from pdfSystemNameId, and FileOutputStream truncates, so a later
        // report with the same id replaces this file.
        File pdf = new File(requireContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
                "report_" + presenter.pdfSystemNameId + ".pdf");
        try (FileOutputStream out = new FileOutputStream(pdf)) {
            document.writeTo(out);
        } catch (IOException e) {
            // A write failure is only logged; the task below is still queued.
            e.printStackTrace();
        } finally {
            // The document is closed whether or not writing succeeded.
            document.close();
        }
        // Queues the same body that postReportToServer would send online.
        SyncTasks.addTask(report);
        ((LvgBaseReportActivity) getActivity()).showSendingAlert(getString(R.string.report_queued, pdf.getName()));
    }
}
