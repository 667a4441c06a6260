/*
 * Wraps two Retrofit ticket service proxies so the rest of the app can create, read and update
 * tickets, notes, reports, shares and related status changes. Most callback methods call the
 * server first. When Retrofit reports a NETWORK failure, they fall back to the local database
 * (Claims for ticket rows, ClaimDetails for detailed tickets), writing offline edits there and
 * queuing SyncTasks so the change can be sent later. Successful responses are often saved into the
 * same tables, so later offline reads show the last server state. The list and detail reads first
 * run pending ticket sync tasks and continue whether that sync completes or fails. Most Observable
 * and synchronous methods forward straight to the service with no local caching.
 */
package restmodule.net.rest;

import android.location.Location;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.zalrotia.sdk.constants.ApplicationType;
import com.zalrotia.sdk.db.model.ClaimDetails;
import com.zalrotia.sdk.db.model.Claims;
import com.zalrotia.sdk.db.model.LocalSession;
import com.zalrotia.sdk.db.model.SyncTasks;
import com.zalrotia.sdk.db.model.Users;
import com.zalrotia.sdk.preferences.ReportSettingsStore;
import com.zalrotia.sdk.preferences.SessionPrefs;
import com.zalrotia.sdk.services.exception.SyncOfflineDataError;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk.utils.DateUtilities;

import io.reactivex.Observable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import restmodule.ENoAuthSession;
import restmodule.EUserFromOtherTenant;
import restmodule.models.Assigned;
import restmodule.models.LvgSettings;
import restmodule.models.Pagination;
import restmodule.models.SelfServiceTicketsResults;
import restmodule.models.Session;
import restmodule.models.ticket.Author;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.SourceTag;
import restmodule.models.ticket.Ticket;
import restmodule.models.ticket.TicketDetailed;
import restmodule.models.ticket.TwilioObject;
import restmodule.models.ticket.notes.Note;
import restmodule.models.ticket.notes.NoteListRequest;
import restmodule.models.ticket.report.ReportModel;
import restmodule.models.ticket.shares.ShareResponse;
import restmodule.net.IRestApi;
import restmodule.net.Rest;
import restmodule.net.wrappers.AcceptArrivalWrapper;
import restmodule.net.wrappers.ReportWrapper;
import restmodule.net.wrappers.TicketWrapper;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * Extends Rest, which supplies the createThreadService factory, the HTTP client fields and
 * LOG_LEVEL that the constructor uses to build both service proxies.
 */
public class RestTicket extends Rest {

    /**
     * Log tag used by the 404 recovery logging in _getTicketDetailed.
     */
    private static final String TAG = (RestTicket.class.getSimpleName() + "Debug");

    /**
     * Chooses between the location-ordered and date-ordered endpoints. In _getTickets it also
     * picks the ordering of the cached claims, through the boolean passed to Claims.getClaims.
     */
    public enum Sort {SORT_BY_DATE, SORT_BY_LOCATION}

    /**
     * Used only in createTicket's offline path, to turn the custom fields map into a generic
     * object tree. Setting excludeFieldsWithModifiers replaces Gson's default exclusion of
     * transient and static fields, so FINAL is listed as well, and all three modifiers are skipped
     * when objects are serialized.
     */
    private static Gson gson = new GsonBuilder()
        .setDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ")
        .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
        .create();

    /**
     * Same pattern as the Gson date format, with Locale.US so digits and separators do not change
     * with the device locale. SimpleDateFormat is not thread-safe, and this instance belongs to
     * one RestTicket instead of being static.
     */
    DateFormat dateFormat = new SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss'.'SSSZ", Locale.US);

    /**
     * Proxy built on the normal UI HTTP client and used by almost every call here. setService can
     * replace it.
     */
    private IRestApi.ITicket service;

    /**
     * Proxy built on the long-operation client. Only the two postNewTicket overloads that take a
     * Ticket object send through it.
     */
    private IRestApi.ITicket serviceBackground;

    /**
     * Both proxies implement the same ITicket interface and differ only in the HTTP client they
     * run on.
     */
    public RestTicket() {
        service = createThreadService(IRestApi.ITicket.class, true, uiHTTPNormalClient, LOG_LEVEL);
        serviceBackground = createThreadService(IRestApi.ITicket.class, true, srvHTTPLongOperationClient, LOG_LEVEL);
    }

    /**
     * Replaces only the UI proxy. serviceBackground keeps the instance made in the constructor, so
     * the postNewTicket(userUID, ticket) overloads are not affected.
     */
    public void setService(IRestApi.ITicket service) {
        this.service = service;
    }

    /**
     * A null, empty or whitespace-only name is replaced with a prompt string before sending. For
     * example, a firstName of "   " is sent as "Please enter First Name". A null latLng sends null
     * for both coordinates, and longitude goes before latitude in the service's argument order.
     */
    public void postNew(String referenceUid, String note, LatLng latLng, SourceTag sourceTag, final String firstName, final String lastName, String address, String city, String state, String zip, String accountUid, String videoCapture, Callback<Ticket> callback) {
        final String fName = (TextUtils.isEmpty(firstName) || firstName.trim().length() == 0) ? "Please enter First Name" : firstName;
        final String lName = (TextUtils.isEmpty(lastName) || lastName.trim().length() == 0) ? "Please enter Last Name" : lastName;
        String referentTag = null;
        if (sourceTag != null) {
            referentTag = sourceTag.getSourceTagOrTenantId();
        }
        service.postNew(referenceUid, note, latLng != null ? latLng.longitude : null, latLng != null ? latLng.latitude : null, referentTag, fName, lName, address, city, state, zip, accountUid, videoCapture, callback);
    }

    /**
     * Same request as postNew, but the names are sent exactly as given with no placeholder text.
     * The result is an Observable, so nothing is sent until it is subscribed.
     */
    public Observable<Ticket> newTicket(String referenceUid, String note, LatLng latLng, SourceTag sourceTag, final String firstName, final String lastName, String address, String city, String state, String zip, String accountUid, String videoCapture) {
        String referentTag = null;
        if (sourceTag != null) {
            referentTag = sourceTag.getSourceTagOrTenantId();
        }
        return service.rxPostNew(referenceUid, note, latLng != null ? latLng.longitude : null, latLng != null ? latLng.latitude : null, referentTag, firstName, lastName, address, city, state, zip, accountUid, videoCapture);
    }

    /**
     * Synchronous variant that takes an Android Location and returns the created Ticket directly.
     * The caller's thread blocks until the server answers.
     */
    public Ticket postNewTicket(String referenceUid, String note, Location location, SourceTag sourceTag, final String firstName, final String lastName, String address, String city, String state, String zip, String accountUid, String videoCapture) {
        String referentTag = null;
        if (sourceTag != null) {
            referentTag = sourceTag.getSourceTagOrTenantId();
        }
        return service.postNewTicket(referenceUid, note, location != null ? location.getLongitude() : null, location != null ? location.getLatitude() : null, referentTag, firstName, lastName, address, city, state, zip, accountUid, videoCapture);
    }

    /**
     * Reactive update of an existing claim by id. within is passed straight through, and
     * coordinates again go longitude first.
     */
    public Observable<Ticket> updateTicket(int claimID, String referenceUid, LatLng latLng, SourceTag sourceTag, String firstName, String lastName, String address, String city, String state, String zip, String accountUid, Integer within) {
        String referentTag = null;
        if (sourceTag != null) {
            referentTag = sourceTag.getSourceTagOrTenantId();
        }
        return service.rxPutNew(claimID, referenceUid, latLng != null ? latLng.longitude : null, latLng != null ? latLng.latitude : null, referentTag, firstName, lastName, address, city, state, zip, accountUid, within);
    }

    /**
     * Latitude precedes longitude for this endpoint, which is the reverse of the create and update
     * calls above. The within radius and coordinates apply only to location sorting.
     */
    @Deprecated
    public Observable<List<Ticket>> getOrderByLocation(Sort sortBy, int page, int count, Integer within, LatLng location) {
        if (sortBy == Sort.SORT_BY_LOCATION) {
            return service.getTicketsOrderByLocation(page, count, within, location != null ? location.latitude : null, location != null ? location.longitude : null, true);
        } else {
            return service.getTicketsOrderByDate(page, count, true);
        }
    }


    /**
     * Blocking counterpart of getOrderByLocation with the same argument rules. It returns the list
     * directly instead of an Observable.
     */
    public List<Ticket> getSortedListTickets(Sort sortBy, int page, int count, Integer within, LatLng location) {
        if (sortBy == Sort.SORT_BY_LOCATION) {
            return service.getListTicketsOrderByLocation(page, count, within, location != null ? location.latitude : null, location != null ? location.longitude : null, true);
        } else {
            return service.getListTicketsOrderByDate(page, count, true);
        }
    }


    /**
     * Runs pending ticket sync tasks first, so offline edits can reach the server before the list
     * is fetched. Both the complete and the failure branch continue to _getTickets, so a failed
     * sync never stops the list from loading.
     */
    public void getTickets(final Sort sortBy, final int page, final int count, final Integer within, final Location location, final Callback<Pagination> callback) {
        SyncTasks.runAsyncTicketSyncTasks(new SyncTasks.OnSync() {
            @Override
            public void complete() {
                _getTickets(sortBy,page,count,within,location,callback);
            }
            @Override
            public void failure(SyncOfflineDataError error) {
                _getTickets(sortBy,page,count,within,location,callback);
            }
        });
    }

    /**
     * The self-service auth key and token are passed twice, in the two places the service method
     * declares for them. Each returned ticket is saved as a Claims row tied to the given session,
     * and the server list is then passed on unchanged.
     */
    public void getSelfServiceTickets(final Session session, final Callback<List<Ticket>> callback) {
        service.getSelfServiceTickets(session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(),
            "tickets_list", session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(),
            new Callback<SelfServiceTicketsResults>() {
                @Override
                public void success(SelfServiceTicketsResults tickets, Response response) {
                    LocalSession localSession = Session.toLocalSession(session);
                    for (Ticket ticket : tickets.getTickets()) {
                        // toLocalModel(0) is given 0 here, unlike the detail paths, which pass the
                        // ticket's own id.
                        Claims localClaim = ticket.toLocalModel(0);
                        localClaim.setSession(localSession);
                        localClaim.save();
                    }
                    callback.success(tickets.getTickets(), response);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    // Only a NETWORK failure is covered locally. In that case every cached claim
                    // from Claims.getClaims(false) is converted back to a Ticket and delivered as
                    // a success with a null Response. HTTP, conversion and unexpected errors reach
                    // callback.failure.
                    switch (retrofitError.getKind()) {
                        case NETWORK:
                            List<Claims> claims = Claims.getClaims(false);
                            List<Ticket> tickets = new ArrayList<>();
                            for (Claims claim : claims) {
                                tickets.add(Claims.toTicket(claim));
                            }
                            callback.success(tickets, null);
                            break;
                        default:
                            callback.failure(retrofitError);
                            break;
                    }
                }
            });

    }

    /**
     * Forwards with a null userUid, so the request carries no user uid.
     */
    @Deprecated
    public void getSelfServiceTicketDetails(final Session session, final int id, final Callback<TicketDetailed> callback) {
        this.getSelfServiceTicketDetails(session,id,null,callback);
    }

    /**
     * On success the claim row and its details are both cached, and the claim id becomes the
     * current ticket id in CommonSingleton before the callback runs.
     */
    public void getSelfServiceTicketDetails(final Session session, final int id, String userUid, final Callback<TicketDetailed> callback) {
        service.getSelfServiceTicketDetails(session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(), id,
            session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(),userUid,
            new Callback<TicketDetailed>() {
                @Override
                public void success(TicketDetailed ticketDetailed, Response response) {
                    LocalSession localSession = Session.toLocalSession(session);
                    Claims claim = ticketDetailed.toLocalModel(ticketDetailed.getId());
                    claim.setSession(localSession);
                    claim.save();
                    ClaimDetails.toLocal(ticketDetailed);
                    CommonSingleton.getInstance().setCurrentTicketId(claim.getId());
                    callback.success(ticketDetailed, response);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    switch (retrofitError.getKind()) {
                        case NETWORK:
                            // If no connection, load from local db
                            TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(id);
                            // ClaimDetails.fromLocal is passed on without a null check, so a
                            // ticket whose details were never cached reaches the callback as a
                            // null success.
                            callback.success(localTicketDetailed, null);
                            break;
                        default:
                            callback.failure(retrofitError);
                            break;
                    }
                }
            });
    }

    /**
     * The callback can be called twice. The server request is started first, and then any cached
     * claims are delivered at once. When the server answers, the callback is called again with the
     * fresh page. Callers must accept a second success that replaces the first.
     */
    private void _getTickets(final Sort sortBy, final int page, final int count, final Integer within, final Location location, final Callback<Pagination> callback) {
        Callback<List<Ticket>> innerCallback = new Callback<List<Ticket>>() {
            @Override
            public void success(List<Ticket> tickets, Response response) {
                // Each server ticket is saved with toLocalModel(0) before the page is delivered,
                // so the next offline or cache-first read includes it.
                for (Ticket t : tickets) {
                    Claims claim = t.toLocalModel(0);
                    claim.save();
                }
                // The boolean given to Pagination is true when the page came back short. With
                // count 20, a reply of 7 tickets gives true, and a full reply of 20 gives false.
                Pagination<List<Ticket>> pagination = new Pagination<>(tickets, tickets.size() < count);
                callback.success(pagination, response);
            }
            @Override
            public void failure(RetrofitError retrofitError) {
                // With no cached claims to show, the caller is told of the failure.
                if (Claims.getClaims(false).isEmpty()) {
                    callback.failure(retrofitError);
                }
                // Every failure kind ends in a bare break, so failure handling rests only on the
                // empty-cache check above.
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        break;
                    case HTTP:
                        break;
                    case CONVERSION:
                        break;
                    case UNEXPECTED:
                        break;
                }
            }
        };

        // Unlike the Observable variants, this path reads coordinates from an Android Location. A
        // null location sends null for both.
        if (sortBy == Sort.SORT_BY_LOCATION) {
            service.getOrderByLocation(page, count, within, location != null ? location.getLatitude() : null, location != null ? location.getLongitude() : null, true, innerCallback);
        } else {
            service.getOrderByDate(page, count, true, innerCallback);
        }
        // Meanwhile load from local db
        List<Claims> claims = Claims.getClaims(Sort.SORT_BY_LOCATION == sortBy);
        List<Ticket> tickets = new ArrayList<>();
        for (Claims claim : claims) {
            tickets.add(Claims.toTicket(claim));
        }
        // With an empty cache nothing is sent here, and the caller waits for the server callback
        // alone.
        if (tickets.size() > 0) {
            Pagination<List<Ticket>> pagination = new Pagination<>(tickets, true);
            callback.success(pagination, null);
        }
    }



    /**
     * Reactive search with no local fallback. Errors reach the subscriber as they are.
     */
    public Observable<List<Ticket>> getSearchTicket(String query) {
        return service.getTicketSearch(query, true);
    }

    /**
     * Callback search that answers from the local claims through Claims.searchClaim when the
     * network is unreachable.
     */
    public void getSearchTicket(final String query, final Callback<List<Ticket>> callback) {
        service.getTicketSearch(query, true, new Callback<List<Ticket>>() {
            @Override
            public void success(List<Ticket> tickets, Response response) {

                callback.success(tickets, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        // The offline result comes from the local search over the same query
                        // string and is delivered with a null Response.
                        List<Ticket> tickets = Claims.searchClaim(query);
                        callback.success(tickets, null);
                        break;
                    default:
                        callback.failure(retrofitError);
                        break;
                }
            }
        });

    }


    /**
     * Passes straight through. Results are not cached locally.
     */
    public Observable<List<Ticket>> getRxTicketsAssignedToMe() {
        return service.getRxTicketsAssignedToMe();
    }


    /**
     * Blocking call that returns the assigned tickets directly, with no offline fallback.
     */
    public List<Ticket> getTicketsAssignedToMe() {
        return service.getTicketsAssignedToMe();
    }


    /**
     * Reactive detail fetch. Unlike the callback overload, it neither runs sync tasks nor reads or
     * writes ClaimDetails.
     */
    public Observable<TicketDetailed> getTicketDetailed(int id) {
        return service.getTicketDetailed(id);
    }


    /**
     * Creates a ticket with custom fields. If the server cannot be reached, an equivalent ticket
     * is built and saved locally, and the caller still gets a success.
     */
    public void createTicket(String referenceUid,
                             Location location,
                             SourceTag sourceTag,
                             final String customerFirstName,
                             final String customerLastName,
                             String customerAddress,
                             String customerCity, String customerState,
                             String customerZip,
                             String customerAccountUid,
                             String videoCapture,
                             HashMap<String, String> customFields,
                             final Callback<Ticket> callback) {


        // Blank customer names get the same placeholder prompt as in postNew, and that placeholder
        // is also what ends up in the offline copy.
        final String fName = (TextUtils.isEmpty(customerFirstName) || customerFirstName.trim().length() == 0) ? "Please enter First Name" : customerFirstName;
        final String lName = (TextUtils.isEmpty(customerLastName) || customerLastName.trim().length() == 0) ? "Please enter Last Name" : customerLastName;

        service.createTicket(referenceUid,
            location != null ? location.getLongitude() : null,
            location != null ? location.getLatitude() : null,
            sourceTag != null ? sourceTag.getSourceTagOrTenantId() : null,
            fName,
            lName,
            customerAddress,
            customerCity,
            customerState,
            customerZip,
            customerAccountUid,
            videoCapture,
            customFields,
            new Callback<Ticket>() {
                @Override
                public void success(Ticket ticket, Response response) {
                    callback.success(ticket, response);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    switch (retrofitError.getKind()) {
                        case NETWORK:
                            // no connection, save ticket locally
                            Ticket localTicket = new Ticket();
                            // The id is the current time in milliseconds cast to int, which keeps
                            // only the low 32 bits. The value can be negative and repeats about
                            // every 49.7 days (2^32 ms). It acts only as a temporary local id.
                            localTicket.setId((int) System.currentTimeMillis());
                            // getTicketById and _getTicketDetailed skip the server for claims
                            // whose isLocal() is true and serve them from the database.
                            localTicket.isLocal = true;
                            localTicket.setReferenceUid(referenceUid);
                            localTicket.setLocationAsLatLng(location);
                            localTicket.setVideoCapture(videoCapture);
                            localTicket.setCustomer(new Customer());
                            Customer customer = localTicket.getCustomer();
                            customer.setFirstName(fName);
                            customer.setLastName(lName);
                            customer.setAddress(customerAddress);
                            customer.setCity(customerCity);
                            customer.setState(customerState);
                            customer.setZip(customerZip);
                            // The phone is set to an empty string because the create call carries
                            // no phone field.
                            customer.setPhone("");
                            customer.setAccountUid(customerAccountUid);
                            localTicket.setTicketStatus(Ticket.TicketStatus.TICKET_STATUS_OPEN);
                            localTicket.setCreatedAt(new Date());
                            localTicket.setRefreshedAt(new Date());
                            localTicket.setSourceTag(sourceTag);
                            // This second assignment is the one that takes effect: a null
                            // videoCapture is stored as "both".
                            localTicket.setVideoCapture(videoCapture != null ? videoCapture : "both");
                            try {
                                // The map is serialized to JSON with an explicit map type, then
                                // parsed back as Object, which gives a Gson-built generic map of
                                // the same keys and values. setCustomFields receives that
                                // structure instead of the caller's HashMap.
                                Type type = new TypeToken<HashMap<String, String>>() {
                                }.getType();
                                String customFieldsAsJSON = gson.toJson(customFields, type);
                                Type intype = new TypeToken<Object>() {
                                }.getType();
                                Object customFieldsObject = gson.fromJson(customFieldsAsJSON, intype);

                                localTicket.setCustomFields(customFieldsObject);
                            } catch (Exception e) {
                                com.zalrotia.sdk.utils.Log.e("RestTicket", "createTicket - custom fields error -" + e);
                            }
                            localTicket.setSourceTag(sourceTag);
                            // The local row uses the temporary id, so later reads by that id find
                            // it.
                            Claims claim = localTicket.toLocalModel(localTicket.getId());
                            claim.save();
                            // The null Response tells callers this ticket came from the local
                            // fallback and not from the server.
                            callback.success(localTicket, null);
                            break;
                        default:
                            callback.failure(retrofitError);
                            break;
                    }
                }
            });

    }

    /**
     * Blocking full-ticket update. The ticket is wrapped in TicketWrapper because the endpoint
     * expects that body.
     */
    public Ticket updateTicket(final Ticket ticket) {
        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicket(ticket);
        return service.updateTicket(ticket.getId(), ticketWrapper);
    }


    /**
     * Updates the ticket on the server. Without connection the ticket is saved locally
     * and a PUT_TICKET SyncTask is added.
     * @param ticket updated ticket
     * @param callback callback method
     */
    public void updateTicket(final Ticket ticket, final Callback<Ticket> callback) {
        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicket(ticket);

        // The server answers with a TicketDetailed, which is passed to the Ticket callback as is.
        // The claim row and the detail cache are both refreshed before the caller hears of it.
        service.updateTicket(ticket.getId(), ticketWrapper, new Callback<TicketDetailed>() {
            @Override
            public void success(TicketDetailed tc, Response response) {
                Claims claims = tc.toLocalModel(tc.getId());
                claims.save();
                ClaimDetails.toLocal(tc);
                callback.success(tc, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        // Save ticket to local db
                        Claims claims = ticket.toLocalModel(ticket.getId());
                        claims.save();
                        SyncTasks.addTask(SyncTasks.Type.PUT_TICKET, ticket);

                        TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(ticket.getId());
                        // Details that were never cached (a ticket created offline) are left out.
                        if (localTicketDetailed == null) {
                            callback.success(ticket, null);
                            break;
                        }
                        // The cached details are patched field by field from the edited ticket, so
                        // the detail screen shows the offline edit. Notes and other detail-only
                        // data stay as cached.
                        localTicketDetailed.setReferenceUid(ticket.getReferenceUid());
                        localTicketDetailed.setLatLng(ticket.getLatLng());

                        // Only server-known tickets get a rebuilt display name: the server's
                        // ticket label, " #", then the reference uid, or the numeric id when the
                        // reference is empty. A label of "Claim", an empty reference and id 42
                        // give "Claim #42". This reads the server settings from CommonSingleton,
                        // which must already be loaded.
                        if (!ticket.isLocal()) {
                            LvgSettings serverSetting = CommonSingleton.getInstance().getServerSetting();

                            localTicketDetailed.setDisplayName(serverSetting.getTicketLabel() + " #" +
                                (TextUtils.isEmpty(ticket.getReferenceUid()) ? ticket.getId() : ticket.getReferenceUid()));
                        }
                        localTicketDetailed.setVideoCapture(ticket.getVideoCapture());
                        localTicketDetailed.getCustomer().setFirstName(ticket.getCustomer().getFirstName());
                        localTicketDetailed.getCustomer().setLastName(ticket.getCustomer().getLastName());
                        localTicketDetailed.getCustomer().setAddress(ticket.getCustomer().getAddress());
                        localTicketDetailed.getCustomer().setCity(ticket.getCustomer().getCity());
                        localTicketDetailed.getCustomer().setState(ticket.getCustomer().getState());
                        localTicketDetailed.getCustomer().setZip(ticket.getCustomer().getZip());
                        localTicketDetailed.getCustomer().setAccountUid(ticket.getCustomer().getAccountUid());
                        localTicketDetailed.setSourceTag(ticket.getSourceTag());
                        localTicketDetailed.setCustomFields(ticket.getCustomFields());
                        ClaimDetails.toLocal(localTicketDetailed);

                        callback.success(ticket, null); // it's not a real response, just to call the callback method.
                        break;
                    default:
                        callback.failure(retrofitError);
                        break;
                }
            }
        });
    }

    /**
     * Field-by-field variant of the update. Its offline path reloads the ticket from Claims
     * instead of using a Ticket object passed in.
     */
    @Deprecated
    public void updateTicket(final int claimID,
                             String referenceUid,
                             LatLng latLng,
                             SourceTag sourceTag,
                             final String customerFirstName,
                             final String customerLastName,
                             String customerAddress,
                             String customerCity,
                             String customerState,
                             String customerZip,
                             String customerAccountUid,
                             Integer within,
                             final Callback<Ticket> callback) {
        String referentTag = null;
        if (sourceTag != null) {
            referentTag = sourceTag.getSourceTagOrTenantId();
        }
        service.updateTicket(claimID,
            referenceUid,
            latLng != null ? latLng.longitude : null,
            latLng != null ? latLng.latitude : null,
            referentTag,
            customerFirstName,
            customerLastName,
            customerAddress,
            customerCity,
            customerState,
            customerZip,
            customerAccountUid,
            within,
            new Callback<Ticket>() {
                @Override
                public void success(Ticket ticket, Response response) {
                    callback.success(ticket, response);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    switch (retrofitError.getKind()) {
                        case NETWORK:
                            // The local ticket is rebuilt from the cached claim with
                            // Claims.fromLocal, and the new field values are applied before saving
                            // and queuing. Both timestamps are reset to now.
                            Ticket localTicket = Claims.fromLocal(claimID);
                            localTicket.setReferenceUid(referenceUid);
                            localTicket.setLatLng(latLng);
                            localTicket.getCustomer().setFirstName(customerFirstName);
                            localTicket.getCustomer().setLastName(customerLastName);
                            localTicket.getCustomer().setAddress(customerAddress);
                            localTicket.getCustomer().setCity(customerCity);
                            localTicket.getCustomer().setState(customerState);
                            localTicket.getCustomer().setZip(customerZip);
                            localTicket.getCustomer().setPhone("");
                            localTicket.setSourceTag(sourceTag);
                            localTicket.setCreatedAt(new Date());
                            localTicket.setRefreshedAt(new Date());
                            Claims claim = localTicket.toLocalModel(localTicket.getId());
                            claim.save();

                            // The queued PUT_TICKET task holds the patched local ticket, not the
                            // raw arguments.
                            SyncTasks.addTask(SyncTasks.Type.PUT_TICKET, localTicket);

                            // When details were never cached, only the claim row is updated and
                            // the patched ticket is returned.
                            TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(claimID);
                            if (localTicketDetailed == null) {
                                callback.success(localTicket, null);
                                break;
                            }
                            localTicketDetailed.setReferenceUid(referenceUid);
                            localTicketDetailed.setLatLng(latLng);
                            localTicketDetailed.getCustomer().setFirstName(customerFirstName);
                            localTicketDetailed.getCustomer().setLastName(customerLastName);
                            localTicketDetailed.getCustomer().setAddress(customerAddress);
                            localTicketDetailed.getCustomer().setCity(customerCity);
                            localTicketDetailed.getCustomer().setState(customerState);
                            localTicketDetailed.getCustomer().setZip(customerZip);
                            localTicketDetailed.setSourceTag(sourceTag);
                            ClaimDetails.toLocal(localTicketDetailed);
                            callback.success(localTicket, null);
                            break;
                        default:
                            callback.failure(retrofitError);
                            break;
                    }
                }
            });
    }

    /**
     * Adds a note to a claim. Offline, the note is built locally with the logged-in user as
     * author, queued for sync and placed at the top of the cached note list.
     */
    public void createNote(final int claimId, final String content, final Callback<Note> callback) {
        service.createNote(claimId, content, new Callback<Note>() {
            @Override
            public void success(Note note, Response response) {
                callback.success(note, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        // no connection, save note locally
                        Note localNote = new Note();
                        Author author = new Author();
                        // The author fields come from the current login in the Users table, so a
                        // user must be logged in for the offline path.
                        Users currentLoggedUser = Users.getCurrentUserLogin();
                        author.setId(currentLoggedUser.getUserId());
                        author.setFirstName(currentLoggedUser.getFirstName());
                        author.setLastName(currentLoggedUser.getLastName());
                        author.setEmail(currentLoggedUser.getEmail());

                        localNote.setAuthor(author);
                        // Same millisecond-to-int temporary id scheme as offline tickets, so the
                        // id can be negative.
                        localNote.setId((int) System.currentTimeMillis());
                        localNote.setClaimId(claimId);
                        localNote.setContent(content);
                        localNote.setCreatedAt(new Date());
                        localNote.setUpdatedAt(new Date());
                        // The single-argument addTask overload queues the note itself, not a
                        // ticket.
                        SyncTasks.addTask(localNote);

                        // add new note to old existing notes
                        TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(claimId);
                        List<Note> previousNotes = localTicketDetailed.getNotes();
                        if (previousNotes != null) {
                            // Index 0 puts the new note first. The list belongs to the cached
                            // details object, so adding to it in place is enough for the save
                            // below to persist it.
                            previousNotes.add(0, localNote);
                        } else {
                            previousNotes = new ArrayList<>();
                            previousNotes.add(localNote);
                            localTicketDetailed.setNotes(previousNotes);
                        }

                        // update cache
                        ClaimDetails.toLocal(localTicketDetailed);

                        callback.success(localNote, null);
                        break;
                    default:
                        callback.failure(retrofitError);
                        break;
                }
            }
        });
    }

    /**
     * Blocking note creation with no offline fallback.
     */
    public Note createNote(int ticketId, String content) {
        return service.createNote(ticketId, content);
    }

    /**
     * Sends several notes in one request and returns the server's list.
     */
    public List<Note> createBulkNote(int ticketId, NoteListRequest noteBulkRequest) {
        return service.createBulkNote(ticketId, noteBulkRequest);
    }

    /**
     * Claims that exist only locally are answered from the database at once, since the server does
     * not know their temporary id. Otherwise the server is asked and the answer is cached.
     */
    public void getTicketById(final int ticketId, final Callback<Ticket> callback) {
        Claims localClaim = Claims.getClaimById(ticketId);

        if(localClaim != null && localClaim.isLocal()) {
            // Reads by the claim's stored ticket id instead of the ticketId argument.
            callback.success(Claims.fromLocal(localClaim.getTicketId()), null);
            return;
        }

        // The callback endpoint takes the id as a String, while the Observable overload takes it
        // as an int.
        service.getTicketById(String.valueOf(ticketId), new Callback<Ticket>() {
            @Override
            public void success(Ticket ticket, Response response) {
                Claims claims = ticket.toLocalModel(ticket.getId());
                claims.save();
                callback.success(ticket, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        // If no connection, load from local db
                        callback.success(Claims.fromLocal(ticketId), null);
                        break;
                    default:
                        callback.failure(retrofitError);
                        break;
                }
            }
        });
    }

    /**
     * Same sync-first pattern as getTickets: pending ticket tasks run first, and the detail load
     * follows whether that sync completes or fails.
     */
    public void getTicketDetailed(final int claimId, final Callback<TicketDetailed> callback) {
        SyncTasks.runAsyncTicketSyncTasks(new SyncTasks.OnSync() {
            @Override
            public void complete() {
                _getTicketDetailed(claimId,callback);
            }
            @Override
            public void failure(SyncOfflineDataError error) {
                _getTicketDetailed(claimId,callback);
            }
        });
    }

    private void _getTicketDetailed(final int claimId, final Callback<TicketDetailed> callback) {

        // a claim that exists only locally is served
        // from the local db without an api call
        Claims localClaim = Claims.getClaimById(claimId);
        if(localClaim != null && localClaim.isLocal()) {
            callback.success(ClaimDetails.fromLocal(claimId), null);
            return;
        }

        service.getTicketDetailed(claimId,  new Callback<TicketDetailed>() {
            @Override
            public void success(TicketDetailed ticketDetailed, Response response) {
                // Only the detail cache is refreshed here. The Claims row stays as it was.
                ClaimDetails.toLocal(ticketDetailed);
                callback.success(ticketDetailed, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        // If no connection, load from local db TicketDetailed
                        TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(claimId);
                        callback.success(localTicketDetailed, null);
                        break;
                    // HTTP errors have no break, so they fall through to default. A non-404
                    // status, or a 404 with no local match found by either id, ends in
                    // callback.failure.
                    case HTTP:
                        // if returned 404 error
                        if(retrofitError.getResponse().getStatus() == 404) {
                            com.zalrotia.sdk.utils.Log.e(TAG, retrofitError.getResponse().getStatus() + " " + retrofitError.getResponse().getReason());
                            // check if there is a local claim
                            // if there is a UNCYNCED claim
                            // then keep refer to local entity!
                            TicketDetailed detailedClaim = ClaimDetails.fromLocal(claimId);
                            if(detailedClaim != null) {
                                // we found local claim
                                com.zalrotia.sdk.utils.Log.i(TAG, "but we have yetUncyncedTicket!");
                                callback.success(detailedClaim, null);
                                return;
                            }
                            // we could not find local
                            // check if there is given newRemoteid
                            // with id claimId
                            // having newRemoteId it means the local claim was synced
                            int possibleNewRemoteId = CommonSingleton.getInstance().getNewRemoteIdFromRecentlyUpdatedClaim(claimId);
                            // -1 means CommonSingleton has no new remote id recorded for this
                            // claim id.
                            if(possibleNewRemoteId != -1) {
                                TicketDetailed alreadyUpdatedLocal = ClaimDetails.fromLocal(possibleNewRemoteId);
                                if(alreadyUpdatedLocal != null) {
                                    // we found the local claim
                                    callback.success(alreadyUpdatedLocal, null);
                                    com.zalrotia.sdk.utils.Log.i(TAG, "but we have alreadyUpdatedLocalClaim!");
                                    return;
                                }
                            }
                            com.zalrotia.sdk.utils.Log.e(TAG, "yetUncyncedTicket was not found");
                        }
                    default:
                        callback.failure(retrofitError);
                        break;
                }
            }
        });
    }

    /* REACTIVE STYLE */

    public Observable<Note> postNote(int ticketId, final String content) {
        // Reactive note creation with no local caching or offline queue.
        return service.rxPostNote(ticketId, content);
    }

    /**
     * The service expects ticketId, noteId, then content, so the last two arguments swap places
     * relative to this method's parameters.
     */
    public Observable<Note> putNote(int ticketId, final String content, int noteId) {
        return service.rxPutNote(ticketId, noteId, content);
    }

    /**
     * Sends a prebuilt JSON body, unlike createBulkNote, which takes a typed NoteListRequest.
     */
    public Observable<Note> postNoteBulk(int ticketId, JsonObject noteBulkRequest) {
        return service.rxPostNoteBulk(ticketId, noteBulkRequest);
    }

    /**
     * Reactive fetch by numeric id. It does not consult the local isLocal shortcut used by the
     * callback overload.
     */
    public Observable<Ticket> getTicketById(int claimId) {
        return service.getTicketById(claimId);
    }

    /**
     * Uses the long-operation proxy, and setTicketWithSpecificFields instead of setTicket to fill
     * the wrapper. Blocks until the server responds.
     */
    public Ticket postNewTicket(String userUID, Ticket ticket) {
        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicketWithSpecificFields(ticket);
        return serviceBackground.postNewTicket(userUID, ticketWrapper);
    }

    /**
     * Checks the stored session first and then the user's tenant against it. A missing session
     * throws ENoAuthSession, a user from another tenant throws EUserFromOtherTenant, and only when
     * both checks pass is the request sent.
     */
    public Ticket postNewTicket(Users user, String userUID, Ticket ticket) throws ENoAuthSession, EUserFromOtherTenant {
        if (Session.sessionValidation()) {
            if (Session.userValidation(user, SessionPrefs.getSession())) {
                TicketWrapper ticketWrapper = new TicketWrapper();
                ticketWrapper.setTicketWithSpecificFields(ticket);
                return serviceBackground.postNewTicket(userUID, ticketWrapper);
            } else {
                throw new EUserFromOtherTenant();
            }
        } else {
            throw new ENoAuthSession();
        }
    }

    /**
     * A ticket with no customer gets an empty Customer before wrapping, which changes the caller's
     * own object. The call then blocks for the server's reply.
     */
    public Ticket putTicket(Ticket ticket) {
        if (ticket.getCustomer() == null) {
            ticket.setCustomer(new Customer());
        }
        TicketWrapper ticketWrapper = new TicketWrapper();
        ticketWrapper.setTicket(ticket);
        return service.putTicket(ticket.getId(), ticketWrapper);
    }


    /**
     * The caller's callback is passed straight to the service, so there is no offline fallback for
     * accepting an assignment.
     */
    public void acceptAssignment(final int claimId, final Callback<Assigned> callback) {
        // Put accept assignment.. (1 = true)
        service.acceptAssignment(claimId, 1, callback);
    }

    /**
     * The completion time is taken now and sent as an ISO string. Nothing is returned to the
     * caller, and there is no offline handling.
     */
    public void completeJobSync(final int claimId) {
        Date jobCompleteDate = new Date(System.currentTimeMillis());
        String completedAt = DateUtilities.getDateTimeAsISOString(jobCompleteDate);
        service.completeJob(claimId, completedAt);
    }

    /**
     * Marks the job complete on the server with the current time. Offline, the completion is
     * recorded locally and a JOB_COMPLETE task is queued.
     */
    public void completeJob(final int claimId, final Callback<Ticket> callback) {
        Date jobCompleteDate = new Date(System.currentTimeMillis());
        String completedAt = DateUtilities.getDateTimeAsISOString(jobCompleteDate);
        service.completeJob(claimId, completedAt, new Callback<Ticket>() {
            @Override
            public void success(Ticket ticket, Response response) {
                callback.success(ticket, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        // The offline timestamp is taken when the failure arrives, so it is
                        // slightly later than the completedAt string that was sent.
                        Date jobCompletedAt = new Date();
                        Ticket localTicket = Claims.fromLocal(claimId);
                        localTicket.setJobCompletedAt(jobCompletedAt);

                        Claims claims = localTicket.toLocalModel(claimId);
                        claims.save();
                        // JOB_COMPLETE is queued with the whole local ticket, whose jobCompletedAt
                        // was just set.
                        SyncTasks.addTask(SyncTasks.Type.JOB_COMPLETE, localTicket);

                        TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(claimId);
                        if (localTicketDetailed != null) {
                            localTicketDetailed.setJobCompletedAt(jobCompletedAt);
                            ClaimDetails.toLocal(localTicketDetailed);
                        }

                        callback.success(localTicket, null);
                        break;
                    default:
                        callback.failure(retrofitError);
                        break;
                }
            }
        });
    }

    /**
     * A null wrapper is replaced with AcceptArrivalWrapper.getDefault(claimId). The final copy
     * exists because the anonymous callback can only capture a variable that is never reassigned,
     * and wrapper is.
     */
    public void acceptArrival(AcceptArrivalWrapper wrapper, final int claimId, final Callback<Ticket> callback) {
        if (wrapper == null) {
            wrapper = AcceptArrivalWrapper.getDefault(claimId);
        }
        final AcceptArrivalWrapper acceptArrivalWrapper = wrapper;
        service.acceptArrival(claimId, wrapper, new Callback<Ticket>() {
            @Override
            public void success(Ticket ticket, Response response) {
                // A successful send removes any queued CONFIRM_ARRIVAL task with the wrapper's
                // hash, so an arrival that was queued offline and then sent does not stay in the
                // queue.
                SyncTasks.removeSyncTask(acceptArrivalWrapper.getHash(), SyncTasks.Type.CONFIRM_ARRIVAL);
                // The callback may be null here, and every delivery is guarded. The request and
                // the offline bookkeeping still happen without one.
                if (callback != null) {
                    callback.success(ticket, response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        Ticket localTicket = Claims.fromLocal(claimId);
                        // The arrival time stored locally comes from the wrapper, so offline and
                        // online paths record the same moment.
                        localTicket.setArrivalConfirmedAt(acceptArrivalWrapper.getArrivalDate());

                        Claims claims = localTicket.toLocalModel(claimId);
                        claims.save();

                        // Unlike the other offline paths, the queued task holds the wrapper, which
                        // keeps the hash used for removal above.
                        SyncTasks.addTask(SyncTasks.Type.CONFIRM_ARRIVAL, acceptArrivalWrapper);

                        TicketDetailed localDetailedTicket = ClaimDetails.fromLocal(claimId);
                        if(localDetailedTicket != null) {
                            localDetailedTicket.setArrivalConfirmedAt(acceptArrivalWrapper.getArrivalDate());
                            ClaimDetails.toLocal(localDetailedTicket);
                        }

                        if (callback != null) {
                            callback.success(localTicket, null);
                        }

                        break;
                    default:
                        if (callback != null) {
                            callback.failure(retrofitError);
                        }
                        break;
                }
            }
        });
    }


    /**
     * Records inspection completion now. Offline, the local copy is updated and a general
     * PUT_TICKET task is queued, not a dedicated type.
     */
    public void inspectionComplete(final int claimId, final Callback<Ticket> callback) {
        Date inspectionDate = new Date(System.currentTimeMillis());
        String inspectionCompleteAt = DateUtilities.getDateTimeAsISOString(inspectionDate);
        service.putInspectionComplete(claimId, inspectionCompleteAt, new Callback<Ticket>() {
            @Override
            public void success(Ticket ticket, Response response) {
                callback.success(ticket, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                switch (retrofitError.getKind()) {
                    case NETWORK:
                        Date inspectionCompletedAt = new Date();
                        Ticket localTicket = Claims.fromLocal(claimId);
                        localTicket.setInspectionCompletedAt(inspectionCompletedAt);

                        Claims claims = localTicket.toLocalModel(claimId);
                        claims.save();

                        SyncTasks.addTask(SyncTasks.Type.PUT_TICKET, localTicket);

                        TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(claimId);
                        if (localTicketDetailed != null) {
                            localTicketDetailed.setInspectionCompletedAt(inspectionCompletedAt);
                            ClaimDetails.toLocal(localTicketDetailed);
                        }

                        callback.success(localTicket, null);
                        break;
                    default:
                        callback.failure(retrofitError);
                        break;
                }
            }
        });
    }


    /**
     * Both branches hand results to the same two helpers, so caching and fallback behave alike for
     * self-service and regular apps.
     */
    public void getNotes(final int claimId, final int page, final int count, final Callback<Pagination> callback) {
        // 5 is the self-service application type
        if(5 == ApplicationType.getApplicationType()){
            // Self-service credentials come from the session stored with the local claim, so that
            // claim and its session must already be cached.
            Claims claims = Claims.getClaimById(claimId);
            Session session = claims.getSession().toSession();
            service.getSelfServiceNotes(claimId, page, count, session.getSelfServiceAuthKey(), session.getSelfServiceAuthToken(), new Callback<List<Note>>() {
                @Override
                public void success(List<Note> notes, Response response) {
                    successNotesResponse(claimId, page, notes, count, response, callback);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    failureNotesResponse(claimId, callback, retrofitError);
                }
            });

        }else {
            service.getNotes(claimId, page, count, new Callback<List<Note>>() {
                @Override
                public void success(List<Note> notes, Response response) {
                    successNotesResponse(claimId, page, notes, count, response, callback);
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    failureNotesResponse(claimId, callback, retrofitError);
                }
            });
        }
    }

    /**
     * The detail cache for the claim is assumed to exist. Its note list is created if missing,
     * replaced on page 1 and appended to on later pages, so the cache ends up holding every page
     * loaded since the last refresh.
     */
    private void successNotesResponse(int claimId, int page, List<Note> notes, int count,
                                      Response response, Callback<Pagination> callback) {
        TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(claimId);
        List<Note> localNotes = localTicketDetailed.getNotes();
        if (localNotes == null) {
            localNotes = new ArrayList<>();
            localTicketDetailed.setNotes(localNotes);
        }
        if (page == 1){
            localNotes.clear();
            localNotes.addAll(notes);
        } else {
            localNotes.addAll(notes);
        }
        ClaimDetails.toLocal(localTicketDetailed);
        // The Pagination holds only this page's notes, not the merged cache. With count 20, 20
        // notes give false and 12 give true.
        Pagination<List<Note>> pagination = new Pagination<>(notes, notes.size() >= count ? false : true);
        callback.success(pagination, response);
    }

    /**
     * On NETWORK failure, all cached notes are returned as one page flagged as the last. Any other
     * error is passed on.
     */
    private void failureNotesResponse(int claimId, Callback<Pagination> callback, RetrofitError retrofitError) {
        switch (retrofitError.getKind()) {
            case NETWORK:
                TicketDetailed localTicketDetailed = ClaimDetails.fromLocal(claimId);
                List<Note> notes = localTicketDetailed.getNotes();
                Pagination<List<Note>> pagination = new Pagination<>(notes, true);
                callback.success(pagination, null); // it's not a real response, just to call the callback method.
                break;
            default:
                callback.failure(retrofitError);
                break;
        }
    }

    /**
     * On success the settings are stored and the tenant logo is cached. On any failure kind,
     * stored settings are returned when CommonSingleton reports server settings exist, without the
     * null check the per-ticket variant makes.
     */
    public void getReportSettings(final Callback<ReportModel.Settings> callback) {
        service.getReportSettings(new Callback<ReportModel.Settings>() {
            @Override
            public void success(ReportModel.Settings settings, Response response) {
                ReportSettingsStore.set(settings);
                ReportSettingsStore.cacheTenantLogo();
                callback.success(settings, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!CommonSingleton.getInstance().isServerSettingsExist()) {
                    callback.failure(retrofitError);
                    return;
                }
                ReportModel.Settings settings = ReportSettingsStore.get();
                callback.success(settings, null);
            }
        });
    }


    /**
     * The callback comes before the ticket id here. Storage and fallback match getReportSettings,
     * except that a missing stored value turns into a failure instead of a null success.
     */
    public void getReportSettingsByTicketId(Callback<ReportModel.Settings> callback, int ticketId) {
        service.getReportSettingsByTicketId(ticketId, new Callback<ReportModel.Settings>() {
            @Override
            public void success(ReportModel.Settings settings, Response response) {
                ReportSettingsStore.set(settings);
                ReportSettingsStore.cacheTenantLogo();
                callback.success(settings, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (!CommonSingleton.getInstance().isServerSettingsExist()) {
                    callback.failure(retrofitError);
                    return;
                }
                ReportModel.Settings settings = ReportSettingsStore.get();
                if (settings != null) {
                    callback.success(settings, null);
                } else {
                    callback.failure(retrofitError);
                }
            }
        });
    }


    /**
     * Forwards the server result or error unchanged, with no caching or fallback.
     */
    public void getReport(Callback<ReportModel.ReportResult> callback, int ticket_id) {
        service.getReport(ticket_id, new Callback<ReportModel.ReportResult>() {
            @Override
            public void success(ReportModel.ReportResult reportResult, Response response) {
                callback.success(reportResult, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }


    public void downloadFile(final Callback<File> callback, String downloadURL, String innerFileName) {
        downloadURL = "https://" + downloadURL;
        downloadURL = downloadURL.replace(CommonSingleton.getInstance().getLvgConf().getAPIServerConf().server + "/", "");
        String[] paths = downloadURL.split("api/content_entities/");
        String path = paths[1];
        String[] tokens = path.split("t=");
        String token = tokens[1];
        String[] ids = path.split("/download");
        String id = ids[0];

        service.downloadFile(id, token, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                try {
                    // The whole body is read into memory and written to the file named by
                    // innerFileName, which replaces any existing content.
                    File photoFile = new File(innerFileName);
                    FileOutputStream fileOutput = new FileOutputStream(photoFile);
                    TypedByteArray typedByteArray = (TypedByteArray) response.getBody();
                    byte[] responseAsBytes = typedByteArray.getBytes();
                    fileOutput.write(responseAsBytes);
                    fileOutput.close();
                    callback.success(photoFile, response);
                } catch (IOException e) {
                    e.printStackTrace();
                    com.zalrotia.sdk.utils.Log.e("CustomLog", "crash " + e.getMessage());
                    callback.failure(RetrofitError.unexpectedError(response.getUrl(), e));
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }


    /**
     * Builds the ReportWrapper from its parts and passes the outcome through unchanged. This
     * overload expects a non-null callback.
     */
    public void postReport(Callback<ReportModel.ReportResult> callback, int ticket_id, int reportId, ArrayList<ReportWrapper.ReportPhotos> reportPhotos, ArrayList<ReportWrapper.ReportAnswers> reportAnswers) {
        ReportWrapper reportWrapper = new ReportWrapper( ticket_id, reportId, reportPhotos, reportAnswers );

        service.postReport(reportWrapper, new Callback<ReportModel.ReportResult>() {
            @Override
            public void success(ReportModel.ReportResult reportResult, Response response) {
                callback.success(reportResult, response);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                callback.failure(retrofitError);
            }
        });
    }


    /**
     * Sends a prebuilt wrapper and tolerates a null callback, so a report can be sent without
     * waiting for its result.
     */
    public void postReport(final Callback<ReportModel.ReportResult> callback, ReportWrapper reportWrapper) {
        service.postReport(reportWrapper, new Callback<ReportModel.ReportResult>() {
            @Override
            public void success(ReportModel.ReportResult reportResult, Response response) {
                if (callback != null) {
                    callback.success(reportResult, response);
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                if (callback != null) {
                    callback.failure(retrofitError);
                }
            }
        });
    }


    /**
     * Shares the claim with the given email addresses and message. The service's response list
     * goes straight to the callback.
     */
    public void createTicketShares(int claimId, ArrayList<String> emails, String message, Callback<List<ShareResponse>> callback) {
        service.createTicketShares(claimId, emails, message, callback);
    }

    /**
     * Lists the claim's existing shares. No local caching or fallback.
     */
    public void getTicketShares(int claimId, Callback<List<ShareResponse>> callback) {
        service.getTicketShares(claimId, callback);
    }

    /**
     * Deletes one share by its own id, not by claim id.
     */
    public void deleteTicketShare(int shareId, Callback<ShareResponse> callback) {
        service.deleteShare(shareId, callback);
    }


    /**
     * Forwards the claim id and token unchanged. The caller's callback receives the service result
     * directly.
     */
    public void getCapabilityToken(int claimId, String token, Callback<TwilioObject> callback) {
        service.getCapabilityToken(claimId, token, callback);
    }

}
