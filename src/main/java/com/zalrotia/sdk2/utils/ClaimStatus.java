package com.zalrotia.sdk2.utils;

import restmodule.models.ticket.TicketDetailed;

/**
 * An enumeration that represents various statuses associated with a claim's progress.
 */
public enum ClaimStatus {

    /**
     * Indicates no specific status.
     */
    NONE,

    /**
     * Indicates that an assignment to the current user is waiting to be accepted.
     */
    ACCEPT_ASSIGNMENT,

    /**
     * Indicates that the claim is assigned but arrival has not been confirmed yet.
     */
    WAIT_ASSIGNMENT,

    /**
     * Indicates that the adjuster needs to confirm arrival at the site of the claim.
     */
    CONFIRM_ARRIVAL,

    /**
     * Indicates that arrival is confirmed and the inspection can be marked as complete.
     */
    INSPECTION_COMPLETE,

    /**
     * Indicates that the inspection was completed on the claim.
     */
    INSPECTION_COMPLETED,

    /**
     * Indicates that the roof work can be marked as complete.
     */
    ROOF_COMPLETE,

    /**
     * Indicates that the roof work can be marked as complete, but there are no trades assigned to the claim.
     */
    ROOF_COMPLETE_EMPTY_TRADES,

    /**
     * Indicates that the roof work was completed.
     */
    ROOF_COMPLETED,

    /**
     * Indicates that all work on the claim has been completed.
     */
    JOB_COMPLETED;

    /**
     * Retrieves the appropriate claim status based on the provided claim details.
     *
     * @param claimDetail The claim details used to determine the status.
     * @return The claim status that corresponds to the provided claim details.
     */
    public static ClaimStatus getStatusByClaimDetail(TicketDetailed claimDetail) {
        // The "disabled" workflow takes priority over every assignment and timestamp field.
        if (isSlidersWorkflowDisabled(claimDetail)) {
            return ClaimStatus.NONE;
        }

        // In the arrival-only workflow the result is either CONFIRM_ARRIVAL, for a claim assigned
        // to me with no arrival time, or NONE.
        if (isSlidersModeOnlyArrival(claimDetail)) {
            if (claimDetail.isAssignedToMe() && null == claimDetail.getArrivalConfirmedAt()) {
                return ClaimStatus.CONFIRM_ARRIVAL;
            } else {
                return ClaimStatus.NONE;
            }
        }

        // Determine the appropriate claim status based on various conditions related to the claim's progress

        if (!claimDetail.isAssigned() && claimDetail.isAssignedToMe() && null != claimDetail.getArrivalConfirmedAt() && null == claimDetail.getInspectionCompletedAt()) {
            return ClaimStatus.INSPECTION_COMPLETE;
        }
        if (!claimDetail.isAssigned() && claimDetail.isAssignedToMe() && null != claimDetail.getArrivalConfirmedAt() && null != claimDetail.getInspectionCompletedAt()) {
            return ClaimStatus.INSPECTION_COMPLETED;
        }

        // The three unassigned-but-mine checks are split by the arrival and inspection timestamps,
        // so at most one of them matches.
        if (!claimDetail.isAssigned() && claimDetail.isAssignedToMe() && null == claimDetail.getArrivalConfirmedAt()) {
            return ClaimStatus.CONFIRM_ARRIVAL;
        }

        // An assignment to someone else with no arrival time is waited for; one to me is accepted
        // below, whatever the arrival time.
        if (claimDetail.isAssigned() && !claimDetail.isAssignedToMe() && null == claimDetail.getArrivalConfirmedAt()) {
            return ClaimStatus.WAIT_ASSIGNMENT;
        }

        if (claimDetail.isAssigned() && claimDetail.isAssignedToMe()) {
            return ClaimStatus.ACCEPT_ASSIGNMENT;
        }

        // This method never returns the ROOF_* values or JOB_COMPLETED.
        return ClaimStatus.NONE;
    }

    /**
     * Checks if the claim is set to the "Confirm Arrival" workflow state.
     *
     * @param claimDetail The claim details to be checked.
     * @return {@code true} if the claim is in the "Confirm Arrival" workflow, {@code false} otherwise.
     */
    public static boolean isSlidersModeOnlyArrival(TicketDetailed claimDetail) {
        // A null claim gives false instead of throwing.
        return (claimDetail != null && "confirm_arrival_flow".equals(claimDetail.getSlidersWorkflow()));
    }

    /**
     * Checks if the Sliders workflow is disabled for the given claim.
     *
     * @param claimDetail The claim for which the Sliders workflow is being checked.
     * @return {@code true} if the Sliders workflow is disabled, {@code false} otherwise.
     */
    private static boolean isSlidersWorkflowDisabled(TicketDetailed claimDetail) {
        return (claimDetail != null && "disabled".equals(claimDetail.getSlidersWorkflow()));
    }

    /**
     * Retrieves the picture tag based on the claim's status.
     *
     * @param claimDetail The claim details used to determine the picture tag.
     * @return The picture tag corresponding to the claim's status.
     */
    public static String getPictureTagByClaimDetail(TicketDetailed claimDetail) {
        // Appraisals builds always get an empty tag, never null.
        if (SystemUtils.isAppraisals()) {
            return "";
        }

        // Each branch recomputes the status from the same claim, and the first match decides the
        // tag.
        if (ClaimStatus.getStatusByClaimDetail(claimDetail) == INSPECTION_COMPLETED) {
            return "#In Progress";
        } else if (ClaimStatus.getStatusByClaimDetail(claimDetail) == ROOF_COMPLETE) {
            return "#In Progress";
        } else if (ClaimStatus.getStatusByClaimDetail(claimDetail) == ROOF_COMPLETED) {
            return "#In Progress";
        } else if (ClaimStatus.getStatusByClaimDetail(claimDetail) == ROOF_COMPLETE_EMPTY_TRADES) {
            return "#In Progress";
        } else if (ClaimStatus.getStatusByClaimDetail(claimDetail) == JOB_COMPLETED) {
            return "#Job Completed";
        }

        // Returns null, not an empty string, when no status matches, so callers must handle both.
        return null;
    }
}
