package com.zalrotia.sdk2.controllers;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;

/**
 * Hook through which a build may change a list row after the adapter has bound it (args carries
 * the row's data, e.g. "ticket"). This app sets no change, so rows stay as bound.
 */
public class RemoteControl {

    public static void onRemoteAdapterControl(RecyclerView.ViewHolder holder, Map<String, Object> args) {
    }
}
