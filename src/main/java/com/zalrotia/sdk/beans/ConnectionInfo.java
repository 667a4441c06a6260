/*
 * Holds one measurement of the network: its speed with units, network and telephony type,
 * connection kind, carrier and the stream quality it allows. The values are written through
 * setters, and mTypeNetwork is the only field with a getter here.
 */
package com.zalrotia.sdk.beans;

import com.zalrotia.sdk.enums.ConnectionInfoEnum;

/**
 * The current connection as CommonUtils measures it: type, speed and the stream quality it allows.
 */
public class ConnectionInfo {

    /**
     * Declared from weakest to strongest, so ordinal order follows stream quality.
     */
    public enum QualityConnectionStreamType {
        ONLY_SNAPSHOTS, SD, HD
    }

    /**
     * A plain number, read in the unit that mSpeedUnitsConnection names.
     */
    private int mSpeedConnection;
    private String mSpeedUnitsConnection;
    private String mTypeNetwork;
    private int mTelephonyTypeNetwork;
    private ConnectionInfoEnum mTypeConnection;
    private String mCellularProvider;
    private QualityConnectionStreamType mQualityType;

    public void setmSpeedConnection(int speedConnection) {
        mSpeedConnection = speedConnection;
    }

    public void setmSpeedUnitsConnection(String speedUnitsConnection) {
        mSpeedUnitsConnection = speedUnitsConnection;
    }

    public String getmTypeNetwork() {
        return mTypeNetwork;
    }

    public void setmTypeNetwork(String typeNetwork) {
        mTypeNetwork = typeNetwork;
    }

    public void setmTelephonyTypeNetwork(int telephonyTypeNetwork) {
        mTelephonyTypeNetwork = telephonyTypeNetwork;
    }

    public void setmTypeConnection(ConnectionInfoEnum typeConnection) {
        mTypeConnection = typeConnection;
    }

    public void setmCellularProvider(String cellularProvider) {
        mCellularProvider = cellularProvider;
    }

    public void setmQualityType(QualityConnectionStreamType qualityType) {
        mQualityType = qualityType;
    }
}
