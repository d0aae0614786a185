/*
 * Decodes a payload by always skipping its first six hex digits and taking the pairs at start+6
 * and start+8 as the frame's two data bytes.
 */
package obd.elm.session;

class FixedPayloadHandler extends FrameCodec.FrameHandler {
    final FrameCodec owner;

    FixedPayloadHandler(FrameCodec owner, char type, char code, int length) {
        owner.super(type, code, length);
        this.owner = owner;
    }

    @Override
    char[] decode(final char[] in, final int start, final long rawAttenuation) {
        return owner.buildFrame(codeHi, codeLo, FrameCodec.hexPair(in[start + 6], in[start + 7]),
                FrameCodec.hexPair(in[start + 8], in[start + 9]), rawAttenuation);
    }
}
