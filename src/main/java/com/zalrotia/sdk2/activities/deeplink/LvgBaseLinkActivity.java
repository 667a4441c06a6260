package com.zalrotia.sdk2.activities.deeplink;

import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.zalrotia.sdk.activities.LvgDeepLinkActivity;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.exceptions.LvgConfException;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.CommonUtils;
import com.zalrotia.sdk2.LvgStream;

import restmodule.ENetworkError;
import restmodule.deeplink.ActionViewObject;
import restmodule.deeplink.AssignmentAcceptObject;
import restmodule.deeplink.BaseDeepLink;
import restmodule.deeplink.NoteViewObject;
import restmodule.models.Session;
import restmodule.models.ticket.TicketDetailed;
import restmodule.net.RestManager;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Opens the ticket a link stands for. The session the link carries is stored (its key and token
 * serve as the self-service credentials too) when no other user is signed in, then the SDK goes
 * on with the link (LvgBaseStream's deep-link flow: the claim detail, the disclaimer first if
 * the terms are not accepted yet, or the change-session question for another signed-in user),
 * after loading a customer's ticket so that it is stored with the session.
 */
public class LvgBaseLinkActivity extends LvgDeepLinkActivity {

    @Override
    protected void onDeepLinkReady(String link, ENetworkError error, final BaseDeepLink linkContainer, LvgDeepLinkActivity.Type type) {
        if (error != null || linkContainer == null || linkContainer.action == null) {
            new AlertDialog.Builder(this)
                    .setTitle("Link")
                    .setMessage("This link cannot be opened" + (error != null && error.getKind() == ENetworkError.Kind.NETWORK
                            ? ": no connection to the server." : "."))
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> finish())
                    .setCancelable(false)
                    .show();
            return;
        }
        saveSession(linkContainer);
        CommonSingleton.getInstance().setBaseDeepLink(linkContainer);
        Session session = SessionPrefs.getSession();
        int ticketId = ticketId(linkContainer);
        if (session == null || session.getSelfServiceAuthKey() == null || ticketId == -1) {
            goOn(linkContainer);
            return;
        }
        // The customer's ticket is loaded first: it is stored with the session, so the screens
        // that follow find it (offline too).
        RestManager.getTicket().getSelfServiceTicketDetails(session, ticketId, null, new Callback<TicketDetailed>() {
            @Override
            public void success(TicketDetailed ticketDetailed, Response response) {
                goOn(linkContainer);
            }

            @Override
            public void failure(RetrofitError error) {
                goOn(linkContainer);
            }
        });
    }

    private void goOn(BaseDeepLink linkContainer) {
        try {
            LvgStream.run(this, linkContainer);
        } catch (LvgConfException e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * The ticket the link is about, as LvgBaseStream's deep-link flow reads it (-1: none).
     */
    private static int ticketId(BaseDeepLink link) {
        switch (link.action) {
            case BaseDeepLink.ACTION_ASSIGNMENT_ACCEPT:
                return link.createObject(AssignmentAcceptObject.class).id;
            case BaseDeepLink.ACTION_TICKET_VIEW:
                return link.createObject(ActionViewObject.class).id;
            case BaseDeepLink.ACTION_VIEW_NOTE:
                return link.createObject(NoteViewObject.class).getTicketID();
            default:
                return -1;
        }
    }

    private void saveSession(BaseDeepLink link) {
        if (TextUtils.isEmpty(link.authKey) || TextUtils.isEmpty(link.authToken)) {
            return;
        }
        Session current = SessionPrefs.getSession();
        if (current != null && !link.authKey.equals(current.getEmail())) {
            return;
        }
        Session session = new Session();
        session.setEmail(link.authKey);
        session.setToken(link.authToken);
        session.setId(CommonUtils.parseInt(link.authUserId, 0));
        session.setSelfServiceAuthKey(link.authKey);
        session.setSelfServiceAuthToken(link.authToken);
        SessionPrefs.saveSession(session);
        Users.updateUserBySession(session, null);
        LvgStream.keepUserProfile(session);
    }
}
