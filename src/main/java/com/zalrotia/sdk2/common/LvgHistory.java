package com.zalrotia.sdk2.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.zalrotia.sdk.db.model.Claims;

import java.util.ArrayList;
import java.util.List;

/**
 * Recently opened tickets (by ticket id, newest first), one list per history type.
 */
public class LvgHistory {

    public enum Type {
        USER_CLAIM_HISTORY,
        USER_SEARCH_HISTORY
    }

    private static final String PREFS_NAME = "LVG_HISTORY";
    private static final int MAX_SIZE = 10;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static List<Integer> loadIds(Context context, Type type) {
        List<Integer> ids = new ArrayList<>();
        String stored = prefs(context).getString(type.name(), "");
        if (!TextUtils.isEmpty(stored)) {
            for (String id : stored.split(",")) {
                ids.add(Integer.valueOf(id));
            }
        }
        return ids;
    }

    /**
     * The stored tickets that still have a local claim, newest first.
     */
    public static List<Claims> loadClaimsHistoryList(Context context, Type type) {
        List<Claims> claims = new ArrayList<>();
        for (Integer ticketId : loadIds(context, type)) {
            Claims claim = Claims.getClaimById(ticketId.intValue());
            if (claim != null) {
                claims.add(claim);
            }
        }
        return claims;
    }

    /**
     * Moves the ticket to the top of the list; the oldest entries beyond ten are dropped.
     */
    public static void updateHistory(Context context, Integer ticketId, Type type) {
        if (ticketId == null) {
            return;
        }
        List<Integer> ids = loadIds(context, type);
        ids.remove(ticketId);
        ids.add(0, ticketId);
        while (ids.size() > MAX_SIZE) {
            ids.remove(ids.size() - 1);
        }
        prefs(context).edit().putString(type.name(), TextUtils.join(",", ids)).apply();
    }

    public static void clearHistory(Context context, Type type) {
        prefs(context).edit().remove(type.name()).apply();
    }
}
