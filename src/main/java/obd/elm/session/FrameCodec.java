/*
 * Turns a hex-text payload into a 9-char frame through a table of handlers indexed by a code char.
 * The constructor fills the table; decode looks up the handler, moves the offset past two chars,
 * and the handler reads hex pairs and hands them to buildFrame. buildFrame writes into one buffer
 * owned by the codec and returns that same array every time, so a caller must consume a frame
 * before the next decode overwrites it. frameLength lets a caller ask how long a code's payload is
 * before decoding.
 */
package obd.elm.session;

/**
 * Decodes hex payloads into 9 char frames starting with 'B',
 * using one handler per frame code.
 */
public class FrameCodec {

    public FrameCodec() {
        registerHandlers();
    }

    /**
     * Inner, non-static class: each handler belongs to a FrameCodec, which is why subclasses in
     * other files call owner.super and why the anonymous ones here can call buildFrame directly.
     */
    abstract class FrameHandler {
        final char codeHi;
        final char codeLo;
        final int length;
        /**
         * Always 0, so the default decode reads from payloadOffset itself.
         */
        final int offset;

        public FrameHandler(final char codeHi, final char codeLo, final int length) {
            this.codeHi = codeHi;
            this.codeLo = codeLo;
            this.length = length;
            this.offset = 0;
        }

        /**
         * True for lengths above 5; among the registered handlers that covers lengths 7, 10 and
         * 11.
         */
        final boolean hasLongPayload() {
            return length > 5;
        }

        final int getLength() {
            return length;
        }

        /**
         * Length 1 reads one hex pair into slot 3 and leaves slot 4 zero; any other length reads
         * two pairs, so lengths 2 and 4 decode alike. E.g. payload "1A2B" at offset 0 gives data
         * bytes 0x1A and 0x2B.
         */
        char[] decode(final char[] in, final int payloadOffset, final long forward) {
            if (length == 1)
                return buildFrame(codeHi, codeLo,
                        hexPair(in[payloadOffset + offset], in[payloadOffset + 1 + offset]), 0, forward);
            return buildFrame(codeHi, codeLo,
                    hexPair(in[payloadOffset + offset], in[payloadOffset + 1 + offset]),
                    hexPair(in[payloadOffset + 2 + offset], in[payloadOffset + 3 + offset]), forward);
        }
    }

    /**
     * Indexed by the code char's numeric value; unregistered slots stay null, and codes of 128 or
     * more fall outside the array.
     */
    final FrameHandler[] handlers = new FrameHandler[128];

    /**
     * Several codes share the same type and code chars but get their own handler instances; the
     * length passed here is what frameLength reports.
     */
    void registerHandlers() {
        handlers[60] = new FrameHandler('4', 'A', 2) {};
        handlers[61] = new FrameHandler('4', 'A', 2) {};
        handlers[62] = new FrameHandler('4', 'A', 2) {};
        handlers[63] = new FrameHandler('4', 'A', 2) {};
        handlers[108] = new MarkerHandler(this, '4', '4', 5);
        handlers[73] = new FrameHandler('6', '2', 1) {};
        handlers[31] = new FrameHandler('5', '3', 2) {};

        handlers[11] = new FrameHandler('5', '2', 1) {};
        handlers[12] = new FrameHandler('4', '0', 2) {};
        handlers[13] = new FrameHandler('4', '1', 1) {};
        handlers[14] = new FrameHandler('4', '8', 1) {};
        handlers[15] = new FrameHandler('4', '9', 1) {};
        handlers[16] = new FrameHandler('4', '2', 2) {};
        handlers[17] = new FrameHandler('4', '4', 1) {};
        handlers[34] = new FrameHandler('4', 'F', 2) {};
        handlers[35] = new FrameHandler('4', 'E', 2) {};
        handlers[36] = new FrameHandler('4', 'D', 4) {};
        handlers[37] = new FrameHandler('4', 'D', 4) {};
        handlers[38] = new FrameHandler('4', 'D', 4) {};
        handlers[39] = new FrameHandler('4', 'D', 4) {};
        handlers[40] = new FrameHandler('4', 'D', 4) {};
        handlers[41] = new FrameHandler('4', 'D', 4) {};
        handlers[42] = new FrameHandler('4', 'D', 4) {};
        handlers[43] = new FrameHandler('4', 'D', 4) {};
        handlers[51] = new FrameHandler('4', 'B', 1) {};
        handlers[52] = new FrameHandler('4', 'D', 4) {};
        handlers[53] = new FrameHandler('4', 'D', 4) {};
        handlers[54] = new FrameHandler('4', 'D', 4) {};
        handlers[55] = new FrameHandler('4', 'D', 4) {};
        handlers[56] = new FrameHandler('4', 'D', 4) {};
        handlers[57] = new FrameHandler('4', 'D', 4) {};
        handlers[58] = new FrameHandler('4', 'D', 4) {};
        handlers[59] = new FrameHandler('4', 'D', 4) {};
        handlers[66] = new FrameHandler('4', 'C', 2) {};
        handlers[67] = new FrameHandler('4', '6', 2) {};
        handlers[89] = new FrameHandler('4', 'E', 2) {};

        handlers[4] = new FrameHandler('4', '5', 1) {};
        handlers[5] = new FrameHandler('4', '7', 1) {};
        handlers[76] = new FrameHandler('4', '4', 1) {};
        handlers[20] = new FrameHandler('4', '3', 2) {};
        handlers[21] = new FrameHandler('4', '3', 2) {};
        handlers[22] = new FrameHandler('4', '3', 2) {};
        handlers[23] = new FrameHandler('4', '3', 2) {};
        handlers[24] = new FrameHandler('4', '3', 2) {};
        handlers[25] = new FrameHandler('4', '3', 2) {};
        handlers[26] = new FrameHandler('4', '3', 2) {};
        handlers[27] = new FrameHandler('4', '3', 2) {};

        handlers[102] = new ConditionalHandler(this, '6', 'A', 5);
        handlers[103] = new ShortHandler(this, '4', '7', 3);
        handlers[104] = new BitmaskHandler(this, '4', '9', 7);
        handlers[109] = new FixedPayloadHandler(this, '4', 'E', 11);
        handlers[92] = new FrameHandler('6', '7', 1) {};
        handlers[112] = new FlagHandler(this, '6', 'B', 10);
    }

    /**
     * The single output array filled by buildFrame; every returned frame is this same object.
     */
    private char[] buffer = new char[9];

    /**
     * -1 marks a code with no registered handler.
     */
    int frameLength(final char code) {
        if (handlers[code] != null)
            return handlers[code].getLength();
        return -1;
    }

    // the payload starts 2 chars after the given offset
    char[] decode(final char code, final char[] in, final int payloadOffset, final long forward) {
        FrameHandler h = handlers[code];
        // Unknown codes give null instead of a frame, so callers must check before reading.
        if (h == null)
            return null;
        return h.decode(in, payloadOffset + 2, forward);
    }

    static char hexPair(final char a, final char b) {
        // Each char goes through the lookup table, so non-hex chars count as 0; e.g. 'A','5' gives
        // 0xA5.
        return (char) (((nibbleTable[a] << 4) | nibbleTable[b]));
    }

    private static final char[] nibbleTable = buildNibbleTable();

    private static char[] buildNibbleTable() {
        // Precomputes hexValue for every ASCII char so hexPair needs no range tests.
        char[] t = new char[128];
        for (char c = 0; c < 128; c++)
            t[c] = (char) hexValue(c);
        return t;
    }

    public static int hexValue(final char c) {
        if ('0' <= c && c <= '9')
            return c - '0';
        if ('a' <= c && c <= 'f')
            return c - 'a' + 10;
        if ('A' <= c && c <= 'F')
            return c - 'A' + 10;
        // Any char outside 0-9, a-f and A-F maps to 0 rather than failing.
        return 0;
    }

    /**
     * Slot 0 is always 'B'; the char casts keep the low 16 bits of s and attenuation.
     */
    char[] buildFrame(final char type, final char code, final int s, final int attenuation, final long value) {
        buffer[0] = 'B';
        buffer[1] = type;
        buffer[2] = code;
        buffer[3] = (char) s;
        buffer[4] = (char) attenuation;
        // For a value from 0 to 0xFFFFFFFF its four bytes land big-endian in slots 5 to 8, e.g.
        // 0x01020304 gives chars 1, 2, 3, 4.
        buffer[5] = (char) ((value & 0xFF000000) >> 24);
        buffer[6] = (char) ((value & 0x00FF0000) >> 16);
        buffer[7] = (char) ((value & 0x0000FF00) >> 8);
        buffer[8] = (char) ((value & 0x000000FF));
        return buffer;
    }

}
