/*
 * Collects HUD display state (time, distance, a progress bar, status bits) in a PacketBuilder, and
 * build() packs it into a fixed 43-byte frame wrapped in a Packet. The frame begins with '|' and
 * the type byte 2, followed by filler bytes and two little-endian 32-bit progress masks. Next come
 * flag bytes, text bytes and a little-endian distance, and it ends with a 16-bit little-endian sum
 * of bytes 2 to 40. Setters only write builder fields, so they can be called in any order before
 * build(); the packet's description is the builder's toString() at build time.
 */
package com.valdatia.commons.hud;

import app.lifecycle.AppBase;

/**
 * HUD packet data.
 */
public final class Packet {

    /**
     * getData() hands out this same array, so a caller that edits it changes the packet's bytes.
     */
    private final byte[] data;
    private final String description;

    /**
     * Null data is rejected, but a null description is accepted and then returned by toString().
     */
    Packet(byte[] data, String description) {
        if (data == null) throw new IllegalArgumentException();
        this.data = data;
        this.description = description;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public String toString() {
        return description;
    }

    /**
     * Builds a packet by populating an internal buffer of state variables.
     */
    public static final class PacketBuilder {
        /**
         * The default -1 reaches bytes 34 and 35 as 0xFF when setTime() is never called.
         */
        private byte seText = -1;
        private byte msText = -1;
        private byte bitSP = 0;
        private byte statusflags = 0;
        /**
         * Both masks stay 0 until setProgress() fills them.
         */
        private int blockkarenz = 0x0;
        private int blockkarink = 0;
        /**
         * Only distanztext reaches the frame; the fields below it only feed toString().
         */
        short distanztext = -1;
        boolean wifiSymbol;
        int seconds;
        int milliseconds;
        boolean destinationReached;
        int distance;
        float progress;

        // Encodes the progress into the segment mask of the lower half of the bar
        private int encProg63low(float progress) {
            // Each band uses strict '>', so the boundary value falls in the lower band: 0.30
            // passes 0.25 but not 0.33 and returns 67735552, while 0.08 or less returns 0.
            if (progress == 0) return 0;
            if (progress > 0.08) {
                if (progress > 0.12) {
                    if (progress > 0.20) {
                        if (progress > 0.25) {
                            if (progress > 0.33) {
                                if (progress > 0.37) {
                                    if (progress > 0.45) return (67736616);
                                    else return (67736608);
                                } else return (67736576);
                            } else return (67735552);
                        } else return (67731456);
                    } else return (67633152);
                } else return (67108864);
            } else return 0;
        }

        // Encodes the progress into the segment mask of the upper half of the bar
        private int encProg63high(float progress) {
            // Any nonzero progress up to 0.5 returns 2. Only exactly 1 returns 437569555, and
            // values above 1 pass 0.95 but fail ==1, so they return 437569554.
            if (progress == 0) return 0;
            if (progress > 0.5) {
                if (progress > 0.58) {
                    if (progress > 0.62) {
                        if (progress > 0.7) {
                            if (progress > 0.75) {
                                if (progress > 0.83) {
                                    if (progress > 0.87) {
                                        if (progress > 0.95) {
                                            if (progress == 1) return 437569555;
                                            else return 437569554;
                                        } else return 437569538;
                                    } else return 437567490;
                                } else return 437518338;
                            } else return 437256194;
                        } else return 436207618;
                    } else return 402653186;
                } else return 268435458;
            } else return 2;
        }

        private int clamp(int value, int min, int max) {
            // For example, clamp(120, 0, 99) gives 99 and clamp(-5, 0, 99) gives 0.
            return Math.max(Math.min(value, max), min);
        }

        public Packet build() {
            // The layout is a start byte, a type byte, bytes 2 to 40 as the payload, and bytes 41
            // and 42 as the checksum.
            byte[] daten = new byte[43];
            daten[0] = '|';
            daten[1] = (byte) 2;
            int pruefsumme = 0;
            // erst einmal alles mit 0 initialisieren
            for (int i = 2; i < 22; i++)
                daten[i] = 0;
            // These bytes are set after the zero-fill loop, which would otherwise overwrite them
            // with 0.
            daten[15] = -1;
            daten[16] = -1;
            daten[17] = -1;

            // The lowest byte goes first (little-endian); the same order is used for blockkarink
            // and the checksum.
            daten[22] = (byte) (blockkarenz >>> 0 & 0xff);
            daten[23] = (byte) (blockkarenz >>> 8 & 0xff);
            daten[24] = (byte) (blockkarenz >>> 16 & 0xff);
            daten[25] = (byte) (blockkarenz >>> 24 & 0xff);

            daten[26] = (byte) (blockkarink >>> 0 & 0xff);
            daten[27] = (byte) (blockkarink >>> 8 & 0xff);
            daten[28] = (byte) (blockkarink >>> 16 & 0xff);
            daten[29] = (byte) (blockkarink >>> 24 & 0xff);

            daten[30] = (byte) 127;
            daten[31] = (byte) 0;
            daten[32] = bitSP;
            daten[33] = statusflags;
            daten[34] = seText;
            daten[35] = msText;
            // The low byte goes first, so the default -1 becomes 0xFF 0xFF.
            daten[36] = (byte) (distanztext & 0x00ff);
            daten[37] = (byte) ((distanztext >>> 8) & 0x00ff);
            daten[38] = (byte) 255;
            daten[39] = (byte) 1;
            daten[40] = (byte) 0;
            // checksum
            for (int i = 2; i < 41; i++)
                pruefsumme += (daten[i] & 0xff);
            // Masking with 0xff adds each byte as unsigned, so 0xFF counts 255 rather than -1. The
            // largest sum, 39 times 255 = 9945, fits in the two bytes.
            daten[41] = (byte) (pruefsumme & 0xff);
            daten[42] = (byte) ((pruefsumme >>> 8) & 0xff);
            return new Packet(daten, this.toString());
        }

        public PacketBuilder setDistance(int distanz) {
            this.distance = distanz;
            if (AppBase.getPrefs().units.isMetric()) {
                // Negative distances are not clamped from below and pass through unchanged.
                distanztext = (short) Math.min(distanz, 9999);
                statusflags |= (1 << 1);// 0x02=km
            } else {
                // Feet are capped at 9999 as a double and then cast to short.
                distanztext = (short) Math.min(AppBase.getPrefs().units.metersToFeet(distanz), 9999.0);
                bitSP |= (1 << 5);
            }
            return this;
        }

        public PacketBuilder setProgress(float pro) {

            progress = pro;
            // Both halves are recomputed from the same value, so the two masks always match one
            // progress.
            blockkarenz = encProg63low(progress);
            blockkarink = encProg63high(progress);
            return this;
        }

        public PacketBuilder setTime(int seconds, int milliseconds) {

            // The clamped values go into the frame, while the raw values are kept for toString().
            seText = (byte) clamp(seconds, 0, 99);
            msText = (byte) clamp(milliseconds, 0, 99);
            bitSP |= (1 << 1);
            this.seconds = seconds;
            this.milliseconds = milliseconds;
            return this;
        }

        public PacketBuilder setDestinationReached() {

            // No method clears this bit once it is set.
            bitSP |= (1 << 0);
            destinationReached = true;
            return this;
        }

        @Override
        public String toString() {
            // Called by build(), so each Packet keeps a snapshot of the values at that moment.
            return "Paket: wifisym=" + wifiSymbol + ", sek=" + seconds
                    + ", msek=" + milliseconds + ", zielfl=" + destinationReached
                    + ", distanz=" + distance + ", progress=" + progress + "]";
        }

        public PacketBuilder(boolean warWifiAn) {
            if (warWifiAn) {
                // Bit 6 of statusflags is set once here and is never touched by the setters.
                statusflags |= (1 << 6);// wifisymbol
            }
            wifiSymbol = warWifiAn;
        }
    }


}
