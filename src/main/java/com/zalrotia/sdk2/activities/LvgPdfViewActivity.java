/*
 * starter keeps the chosen attachment in a static field rather than the Intent; onCreate closes at
 * once if none is set. A local path is rendered directly, while an http or https URL is first
 * downloaded by DownloadTask and rendered when the download ends. showPages turns each page into a
 * screen-wide bitmap in a vertical list.
 */
package com.zalrotia.sdk2.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.DownloadFiles;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.DownloadTask;

import java.io.File;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;

/**
 * Shows a ticket's PDF document page by page. A document on the server is downloaded first
 * (DownloadTask, into the app's documents).
 */
public class LvgPdfViewActivity extends AppCompatActivity {

    private static Attachment attachment;

    public static void starter(AppCompatActivity activity, Claims claim, TicketDetailed td, int position) {
        attachment = td.getDocumentAttachmentsCollection().get(position);
        activity.startActivity(new Intent(activity, LvgPdfViewActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (attachment == null) {
            finish();
            return;
        }
        setContentView(R.layout.lvg_pdf_view_activity);
        ((TextView) findViewById(R.id.tvPdfTitle)).setText(attachment.getTitle());
        final String url = attachment.getContent().getUrl();
        // Both http and https pass this test and are downloaded; any other value is opened as a
        // file path.
        if (!url.startsWith("http")) {
            showPages(new File(url));
            return;
        }
        DownloadFiles download = new DownloadFiles();
        new DownloadTask(download) {
            @Override
            protected void onPostExecute(String message) {
                super.onPostExecute(message);
                // Only status 1 on the record is treated as a finished download; anything else
                // puts the error text in the title.
                if (download.getStatus() == 1) {
                    showPages(new File(download.getFilePath()));
                } else {
                    ((TextView) findViewById(R.id.tvPdfTitle)).setText(R.string.pdf_view_error);
                }
            }
        }.execute(url);
    }

    private void showPages(File file) {
        LinearLayout pages = findViewById(R.id.llPdfPages);
        // Closing the renderer also closes the file descriptor. Any failure, such as an unreadable
        // or non-PDF file, puts the error text in the title, and pages already added stay shown.
        try (PdfRenderer renderer = new PdfRenderer(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY))) {
            int width = getResources().getDisplayMetrics().widthPixels;
            for (int i = 0; i < renderer.getPageCount(); i++) {
                // Each page is closed before the next one opens, as PdfRenderer allows only one
                // open page at a time.
                try (PdfRenderer.Page page = renderer.openPage(i)) {
                    // Height keeps the page's proportions at screen width: a 612 by 792 page on a
                    // 1080-pixel screen gives 1080 * 792 / 612 = 1397 pixels, rounded down.
                    Bitmap bitmap = Bitmap.createBitmap(width, width * page.getHeight() / page.getWidth(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    ImageView imageView = new ImageView(this);
                    imageView.setAdjustViewBounds(true);
                    imageView.setImageBitmap(bitmap);
                    pages.addView(imageView);
                }
            }
        } catch (Exception e) {
            ((TextView) findViewById(R.id.tvPdfTitle)).setText(R.string.pdf_view_error);
        }
    }
}
