/*
 * Decodes a payload whose first byte carries flags, reading two data bytes from one of two fixed
 * positions or falling back to zeros.
 */
package obd.elm.session;

// The flag bits in the first byte select where the payload pairs are read from.
class FlagHandler extends FrameCodec.FrameHandler {
    final FrameCodec owner;

    FlagHandler(FrameCodec owner, char type, char code, int length) {
        owner.super(type, code, length);
        this.owner = owner;
    }

    @Override
    char[] decode(final char[] in, final int start, final long rawAttenuation) {
        byte flags = (byte) FrameCodec.hexPair(in[start], in[start + 1]);
        // Mask 2 is tested before mask 8, so a flags byte with both set, e.g. 0x0A, reads from
        // start+6 and the pairs at start+14 are never looked at.
        if ((flags & 2) > 0) {
            return owner.buildFrame(codeHi, codeLo, FrameCodec.hexPair(in[start + 6], in[start + 7]),
                    FrameCodec.hexPair(in[start + 8], in[start + 9]), rawAttenuation);
        }
        if ((flags & 8) > 0) {
            return owner.buildFrame(codeHi, codeLo, FrameCodec.hexPair(in[start + 14], in[start + 15]),
                    FrameCodec.hexPair(in[start + 16], in[start + 17]), rawAttenuation);
        }
        // With neither flag set, type, code and the passed long are still written, but both data
        // bytes are zero.
        return owner.buildFrame(codeHi, codeLo, 0, 0, rawAttenuation);
    }
}
