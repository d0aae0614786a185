/*
 * Decodes a payload whose first byte is a bit mask: the lowest set bit among its low six picks
 * which following byte becomes the frame's first data byte.
 */
package obd.elm.session;

class BitmaskHandler extends FrameCodec.FrameHandler {
    final FrameCodec owner;

    BitmaskHandler(FrameCodec owner, char type, char code, int length) {
        owner.super(type, code, length);
        this.owner = owner;
    }

    @Override
    char[] decode(final char[] in, final int start, final long rawAttenuation) {
        // Examine the bit mask to pick the first set bit,
        // return that value.
        byte bitmask = (byte) FrameCodec.hexPair(in[start], in[start + 1]);
        // Bit i maps to the hex pair at start+2+2i, e.g. mask 0x04 gives i=2 and reads chars
        // start+6 and start+7; no set bit yields data byte 0.
        for (int i = 0; i < 6; i++) {
            if ((bitmask & 0x01) == 0x01) {
                return owner.buildFrame(codeHi, codeLo, FrameCodec.hexPair(in[start + 2 + i + i], in[start + 3 + i + i]), 0,
                        rawAttenuation);

            }
            bitmask = (byte) (bitmask >>> 1);
        }
        return owner.buildFrame(codeHi, codeLo, 0, 0, rawAttenuation);
    }
}
