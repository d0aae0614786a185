/*
 * Builds BtPacket samples through BtPacket.BtPacketBuilder, each builder seeded with a timestamp
 * and the result of AppBase's initModules(). createEmpty sets only a zero timestamp, while create
 * also sets rpm, speed, MAF, O2 voltage and throttle.
 */
package com.valdatia.testdrive;

import app.car.BtPacket;
import app.lifecycle.AppBase;

public class ResultFactory {

    /**
     * The status argument is not used.
     */
    public static BtPacket createEmpty(int status) {
        BtPacket.BtPacketBuilder builder = new BtPacket.BtPacketBuilder(
                0L,
                AppBase.getCallbacks().initModules());

        return builder.build();
    }

    /**
     * pid is never passed to the builder, so a status read back from the database does not reach
     * the packet.
     */
    public static BtPacket create(long timestamp, float rpm, float speedKmh, float maf, float o2Voltage, float throttle, int pid) {
        BtPacket.BtPacketBuilder builder = new BtPacket.BtPacketBuilder(
                timestamp,
                AppBase.getCallbacks().initModules());

        builder.setRpm(rpm);
        builder.setSpeedKmh(speedKmh);
        builder.setMaf(maf);
        builder.setO2Voltage(o2Voltage);
        builder.setThrottle(throttle);

        return builder.build();
    }
}
