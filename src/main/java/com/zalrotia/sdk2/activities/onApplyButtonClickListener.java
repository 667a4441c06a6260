package com.zalrotia.sdk2.activities;

/**
 * Answer of a yes/no dialog (LvgDialogs.showEnableGPSDialog): which button was pressed, or that it
 * was cancelled.
 */
public interface onApplyButtonClickListener {
    void onClick(boolean isPositive);

    void onCancel();
}
