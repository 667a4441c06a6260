package com.zalrotia.sdk2.activities.deeplink;

/**
 * The app's link activity (LvgConf.setOpenLinkActivity): opened by the inspection links the
 * manifest's intent filter names.
 */
public class LvgOpenLinkActivity extends LvgBaseLinkActivity {
}
