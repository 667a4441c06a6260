package com.zalrotia.sdk.activities;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrotia.sdk.LvgConf;
import com.zalrotia.sdk.singletons.CommonSingleton;
import com.zalrotia.sdk2.R;
import com.zalrotia.sdk2.utils.LvgCommonUtils;

/**
 * About the app: the company logo, the product name and version, and the copyright the app
 * configured.
 */
public class LvgInfoActivity extends LvgBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the findViewById lookups below, which would otherwise
        // return null and fail on the casts' calls.
        setContentView(R.layout.lvg_info_activity);
        LvgConf conf = CommonSingleton.getInstance().getLvgConf();
        ((ImageView) findViewById(R.id.lvg_info_logo)).setImageResource(conf.getCompanyLogoResource());
        ((TextView) findViewById(R.id.lvg_info_version)).setText(LvgCommonUtils.getVersionName(this));
        ((TextView) findViewById(R.id.lvg_info_copyright)).setText(conf.getCopyright());
    }
}
