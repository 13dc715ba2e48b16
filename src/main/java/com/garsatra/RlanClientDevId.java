/*
 * Pairs a device id string with a channel number; two instances are equal when both the id text
 * and the channel match.
 */
package com.garsatra;

public class RlanClientDevId {
    public String mId;
    public int mChannel;

    public RlanClientDevId(String id, int channel) {
        mId = id;
        mChannel = channel;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof RlanClientDevId))
            return false;

        RlanClientDevId devId = (RlanClientDevId) obj;

        if (mId.equals(devId.mId) && mChannel == devId.mChannel)
            return true;

        return false;
    }
}
