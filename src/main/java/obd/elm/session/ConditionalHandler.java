/*
 * Decodes two data bytes from one of two positions chosen by the payload's second hex digit: '1'
 * reads the pairs at start+2 and start+4, any other digit reads those at start+6 and start+8.
 */
package obd.elm.session;

class ConditionalHandler extends FrameCodec.FrameHandler {
    final FrameCodec owner;

    ConditionalHandler(FrameCodec owner, char type, char code, int length) {
        owner.super(type, code, length);
        this.owner = owner;
    }

    @Override
    char[] decode(final char[] in, final int start, final long rawAttenuation) {
        if (in[start + 1] == '1') {
            return owner.buildFrame(codeHi, codeLo, FrameCodec.hexPair(in[start + 2], in[start + 3]),
                    FrameCodec.hexPair(in[start + 4], in[start + 5]), rawAttenuation);
        } else {
            return owner.buildFrame(codeHi, codeLo, FrameCodec.hexPair(in[start + 6], in[start + 7]),
                    FrameCodec.hexPair(in[start + 8], in[start + 9]), rawAttenuation);
        }
    }
}
