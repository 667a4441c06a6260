package com.zalrotia.sdk2.activities;

/**
 * The SDK's terms screen: the base class shows the disclaimer, and Agree records acceptance and
 * goes on to backToActivity.
 */
public class LvgDisclaimerActivity extends LvgBaseDisclaimerActivity {
}
