/*
 * Dialog for one document attachment of a ticket, picked by its index in the ticket's document
 * collection. The constructor resolves the attachment immediately; onCreate fills the title and
 * MIME-type views and shows Open only for an http or https URL, which it sends out as an
 * ACTION_VIEW intent.
 */
package com.zalrotia.sdk2.dialog;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk2.R;

import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.attachment.Attachment;

/**
 * A ticket's document that is not a PDF: its name and type, and an Open button that hands a
 * document on the server to an app that can show it.
 */
public class LoadDocumentDialog extends Dialog {

    private final Attachment attachment;

    public LoadDocumentDialog(Context context, Claims claim, TicketDetailed td, int position) {
        super(context);
        // position must be a valid index into the document collection, or get throws here during
        // construction.
        attachment = td.getDocumentAttachmentsCollection().get(position);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_load_document);
        ((TextView) findViewById(R.id.tvDocumentTitle)).setText(attachment.getTitle());
        ((TextView) findViewById(R.id.tvDocumentType)).setText(attachment.getMimeType());
        final String url = attachment.getContent().getUrl();
        View btnOpen = findViewById(R.id.btnDocumentOpen);
        // startsWith("http") matches both http and https; a missing URL or any other scheme hides
        // the button.
        btnOpen.setVisibility(url != null && url.startsWith("http") ? View.VISIBLE : View.GONE);
        btnOpen.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Setting the MIME type with the URI lets the system choose an app that handles this
            // kind of file.
            intent.setDataAndType(Uri.parse(url), attachment.getMimeType());
            try {
                getContext().startActivity(intent);
                // Dismisses only once an app has been found; otherwise the dialog stays open and a
                // toast is shown.
                dismiss();
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), R.string.document_no_app, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.btnDocumentClose).setOnClickListener(v -> dismiss());
    }
}
