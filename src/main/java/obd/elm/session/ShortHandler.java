/*
 * Reads one data byte from start+2 when the payload's second hex digit is '1' and from start+4
 * otherwise, always leaving the frame's second data byte zero.
 */
package obd.elm.session;

class ShortHandler extends FrameCodec.FrameHandler {
    final FrameCodec owner;

    ShortHandler(FrameCodec owner, char type, char code, int length) {
        owner.super(type, code, length);
        this.owner = owner;
    }

    @Override
    char[] decode(final char[] in, final int start, final long rawAttenuation) {
        // single byte payload
        if (in[start + 1] == '1') {
            return owner.buildFrame(codeHi, codeLo, FrameCodec.hexPair(in[start + 2], in[start + 3]), 0,
                    rawAttenuation);
        } else {
            return owner.buildFrame(codeHi, codeLo, FrameCodec.hexPair(in[start + 4], in[start + 5]), 0,
                    rawAttenuation);
        }
    }
}
