package com.zalrotia.sdk.utils;

import android.text.TextUtils;

import com.zalrotia.sdk.db.model.Claims;

import java.util.Locale;

import restmodule.models.profile.UserProfile;
import restmodule.models.ticket.Contact;
import restmodule.models.ticket.Customer;
import restmodule.models.ticket.Ticket;

/**
 * Texts shown for tickets, people and sizes.
 */
public class TextFormatterUtils {

    /**
     * Analytics event names allow 40 letters, digits and underscores; "Init_" takes 5 of them.
     */
    private static final int MAX_ESCAPED_APP_NAME = 35;

    /**
     * The app name with every character other than a letter, digit or underscore made an
     * underscore, cut to 35 characters.
     */
    public static String escapeAppName() {
        String escaped = CommonUtils.getAppName().replaceAll("[^A-Za-z0-9_]", "_");
        return escaped.length() > MAX_ESCAPED_APP_NAME ? escaped.substring(0, MAX_ESCAPED_APP_NAME) : escaped;
    }

    /**
     * The claim number, or "#" and the ticket id when it has none.
     */
    public static String ticketName(Ticket ticket) {
        return name(ticket.getClaimNumber(), ticket.getId());
    }

    public static String ticketName(Claims claim) {
        return name(claim.getClaimNumber(), claim.getTicketId());
    }

    public static String getTicketName(Claims claim) {
        return ticketName(claim);
    }

    private static String name(String claimNumber, Integer id) {
        return TextUtils.isEmpty(claimNumber) ? "#" + id : claimNumber;
    }

    public static String customerName(Ticket ticket, String defaultName) {
        Customer customer = ticket.getCustomer();
        String name = customer == null ? null : customer.getDisplayedName();
        return TextUtils.isEmpty(name) ? defaultName : name;
    }

    public static String contactDisplayedName(Contact contact) {
        return contact == null ? "" : userProfileDisplayedName(contact.getUserProfile());
    }

    /**
     * First and last name, or the email when both are missing.
     */
    public static String userProfileDisplayedName(UserProfile profile) {
        if (profile == null) {
            return "";
        }
        String first = profile.getFirstName() == null ? "" : profile.getFirstName();
        String last = profile.getLastName() == null ? "" : profile.getLastName();
        String name = (first + " " + last).trim();
        return name.isEmpty() && profile.getEmail() != null ? profile.getEmail() : name;
    }

    /**
     * For example 1536 gives "1.5 KB" and 26214400 gives "25.0 MB".
     */
    public static String bytesToString(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
