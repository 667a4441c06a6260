package com.zalrotia.sdk2.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import restmodule.models.BaseModel;

/**
 * The ticket's reference code object ("ref_code" of the ticket details), kept for VoIP calls.
 */
public class RefCodeModel extends BaseModel {

    @Expose
    @SerializedName("ref_code")
    private String refCode;

    @Expose
    @SerializedName("ref_id")
    private Integer refId;

    public String getRefCode() {
        return refCode;
    }

    public Integer getRefId() {
        return refId;
    }
}
