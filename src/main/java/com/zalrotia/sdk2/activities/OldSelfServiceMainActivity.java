package com.zalrotia.sdk2.activities;

/**
 * The ticket screen used when the focus UI is off; this app always runs the focus UI, so it is
 * the same screen.
 */
public class OldSelfServiceMainActivity extends SelfServiceMainActivity {
}
