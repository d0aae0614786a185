package com.valdatia.testdrive;

import app.car.BtPacket;
import app.lifecycle.AppBase;

/**
 * Builds BtPackets for the stored history. Each packet gets its module set from AppBase's
 * initModules() at build time.
 */
public class ResultFactory {

    /**
     * Timestamp 0 and no values set.
     */
    public static BtPacket createEmpty(int status) {
        BtPacket.BtPacketBuilder builder = new BtPacket.BtPacketBuilder(
                0L,
                AppBase.getCallbacks().initModules());

        return builder.build();
    }

    public static BtPacket create(long timestamp, float schubBetrieb, float kraftstoffverbrauchL100km, float currentKwFromBt, float fkm, float l, int pid) {
        BtPacket.BtPacketBuilder builder = new BtPacket.BtPacketBuilder(
                timestamp,
                AppBase.getCallbacks().initModules());

        builder.setRpm(schubBetrieb);
        builder.setSpeedKmh(kraftstoffverbrauchL100km);
        builder.setMaf(currentKwFromBt);
        builder.setO2Voltage(fkm);
        builder.setThrottle(l);

        return builder.build();
    }
}
