package obd.elm.session;

import android.util.Log;

import java.util.Arrays;

/**
 * Reassembles messages from one or more raw chunks.
 * Two concrete types handle CAN and KLine.
 */
abstract class FrameBuilder {
    final int start;
    final char headerHi;
    final char headerLo;
    final char              kind;

    boolean corrupt = false;
    int filled = 0;
    char[] buffer = new char[70];

    private FrameBuilder(int source, char[] chunks) {
        start = source;
        headerHi = chunks[source];
        headerLo = chunks[source + 1];
        kind = FrameCodec.hexPair(headerHi, headerLo);
    }

    boolean isCorrupt() {
        return corrupt;
    }

    abstract void parse(final char[] chunks);

    abstract void finish();

    // only accepts chunks carrying the same header as the first one
    final void checkHeader(final char[] chunk) {
        if (chunk[start] == headerHi && chunk[start + 1] == headerLo) {
            parse(chunk);
            return;
        }
        throw new IllegalArgumentException("check mit falschem header");
    }

    /**
     * Factory: builder for the given type with its first chunk already parsed,
     * null for unknown types.
     */
    static FrameBuilder create(final int lineLen, final char[] source) {
        FrameBuilder result = null;
        switch (lineLen) {
            case 1:
            case 2:
                result = new CanMultiBuilder(source, true);
                break;
            case 3:
            case 4:
                result = new CanMultiBuilder(source, false);
                break;
            case 5:
            case 10:
            case 9:
            case 6:
            case 7:
                result = new KLineBuilder(source);
                break;
        }
        if (null != result)
            result.checkHeader(source);
        return result;
    }

    static char readId(final int lineLen, final char[] buf) {
        switch (lineLen) {
            case 1:
            case 2:
                if (buf.length >= 7) {
                    return FrameCodec.hexPair(buf[1], buf[2]);
                }
                break;
            case 3:
            case 4:
                if (buf.length >= 2 + 10) {
                    return FrameCodec.hexPair(buf[2 + 4], buf[2 + 5]);
                }
                break;
            case 5:
            case 10:
            case 9:
            case 6:
            case 7:
                if (buf.length >= 2 + 12 && buf[2 + 4] == '4' && (buf[2 + 5] == '1' || buf[2 + 5] == '9')) {
                    return FrameCodec.hexPair(buf[2 + 2], buf[2 + 3]);
                }
                break;
        }
        return '\u0000';
    }

    /**
     * CAN message reassembly: handles single ('0'), first ('1') and
     * subsequent indexed continuation frames.
     */
    static class CanMultiBuilder extends FrameBuilder {
        int remaining = 0;

        public CanMultiBuilder(final char[] source, final boolean multi) {
            super(multi ? 1 : 6, source);
        }

        @Override
        void finish() {
            if (remaining > 0) {
                corrupt = true;
                Log.w("test", "CAN Multi message build corrupt close (len " + remaining + ") " + Arrays.toString(buffer));
            }
        }

        @Override
        void parse(final char[] chunk) {
            if (chunk[start + 2] == '0') {
               if ((filled > 0) || (chunk[start + 4] != '4')) {
                   // flusch
                   corrupt = true;
                   Log.w("test", "CAN message build corrupt 1 " + Arrays.toString(chunk));
               } else {
                   remaining = chunk[start + 3] - '0';
                   remaining = remaining*2;
                   if (chunk.length < start + 4 + remaining || filled + remaining > buffer.length) {
                       // flusch
                       corrupt = true;
                       Log.w("test", "CAN message build corrupt 2 zu kurz " + Arrays.toString(chunk));
                   } else {
                       for (int i = 0; (remaining--) > 0; i++)
                           buffer[filled++] = chunk[start + 4 + i];
                   }
               }
            } else if (chunk[start + 2] == '1') {
                if (filled > 0) {
                    // new message, line error in previous
                    corrupt = true;
                    Log.w("test", "CAN Multi message build corrupt 2.1 " + Arrays.toString(chunk));
                } else if (chunk.length < start + 18) {
                    corrupt = true;
                    Log.w("test", "CAN Multi message build corrupt 2.2 " + Arrays.toString(chunk));
                } else if (chunk[start + 6] != '4') {
                    //flush
                    corrupt = true;
                    Log.w("test", "CAN Multi message build corrupt 2.3 " + Arrays.toString(chunk));
                } else {
                    remaining = FrameCodec.hexValue(chunk[start + 4]) * 16 + FrameCodec.hexValue(chunk[start + 5]);
                    remaining = remaining*2;
                    if (remaining > buffer.length) {
                        corrupt = true;
                        Log.w("test", "CAN Multi message build corrupt 2.4 " + Arrays.toString(chunk));
                    } else {
                        for (int idx = 6; idx < 18; idx++) {
                            buffer[filled++] = chunk[start + idx];
                            remaining--;
                        }
                    }
                }
            } else {
                // check order
                if (filled == 0) {
                    // new message, line error in previous
                    corrupt = true;
                    Log.w("test", "CAN Multi message build corrupt 3.1 " + Arrays.toString(chunk));
                } else if ((filled / 14 + 1) != (chunk[start + 3] - '0')) {
                    // index != correct chunk 1, 2, ....
                    corrupt = true;
                    Log.w("test", "CAN Multi message build corrupt 3.2 " + Arrays.toString(chunk));
                } else if (chunk.length < start + 4 + Math.min(14, remaining)) {
                    corrupt = true;
                    Log.w("test", "CAN Multi message build corrupt 3.3 " + Arrays.toString(chunk));
                } else {
                    for (int idx = 0; idx < 14; idx++) {
                        if (remaining > 0 && filled < buffer.length) {
                            buffer[filled++] = chunk[start + 4 + idx];
                            remaining--;
                        } else
                            break;
                    }
                }
            }
        }
    }

    /**
     * KLine reassembly: collects the lines and merges them when the message is finished.
     */
    static class KLineBuilder extends FrameBuilder {
        int chunkCount = 0;
        int chunksCnt = 0;
        char[] chunks = new char[70];

        public KLineBuilder(final char[] first) {
            super(4, first);
        }

        @Override
        void finish() {
            if ((chunksCnt % 2) == 1) {
                corrupt = true;
                Log.w("test", "KLine message build corrupt " + Arrays.toString(chunks) + " rfil " + chunksCnt);
            } else if (chunkCount <= 1) {
                for (int i = 0; i < chunksCnt; i++)
                    buffer[filled++] = chunks[i];
            } else if (chunksCnt < ((chunkCount * 7 - 3) * 2)) {
                corrupt = true;
                Log.w("test", "KLine Multi message build corrupt 1 " + Arrays.toString(chunks));
            } else if ((chunks[4] != '0') || (chunks[5] != '1')) {
                // flusch
                corrupt = true;
                Log.w("test", "KLine Multi message build corrupt 2 " + Arrays.toString(chunks));
            } else {
                int idx = 1;
                for (; idx < chunkCount; idx++) {
                    if ((chunks[1] != chunks[idx * 14 + 1]) || (chunks[2] != chunks[idx * 14 + 2]) ||
                            (chunks[3] != chunks[idx * 14 + 3]) || ('0' != chunks[idx * 14 + 4]))
                        // ( hdr nochmal, 0  prll)
                        break;
                    if ((idx + '1') != chunks[idx * 14 + 5])
                        // sequenz
                        break;
                }
                if (idx < chunkCount) {
                    // flusch
                    corrupt = true;
                    Log.w("test", "KLine Multi message build corrupt 3 " + Arrays.toString(chunks));
                } else {
                    buffer[filled++] = chunks[0];
                    buffer[filled++] = chunks[1];
                    buffer[filled++] = chunks[2];
                    buffer[filled++] = chunks[3];
                    int chrLeft = chunksCnt;
                    for (int cnkIdx = 0; cnkIdx < chunkCount; cnkIdx++) {
                        chrLeft = chrLeft - 6;
                        for (int i = 6; (i < 14) && (chrLeft > 0); i++) {
                            buffer[filled++] = chunks[cnkIdx * 14 + i];
                            chrLeft--;
                        }
                    }
                    Log.i("test", "KLine Multi Message gebaut: " + Arrays.toString(buffer) + " chr left " + chrLeft);
                }
            }
        }

        @Override
        void parse(final char[] chunk) {
            // skip line prefix and header, the last 2 chars are dropped
            chunkCount++;
            if (chunksCnt + chunk.length - 8 > chunks.length) {
                corrupt = true;
                Log.w("test", "KLine message build corrupt zu lang " + Arrays.toString(chunk));
                return;
            }
            for (int idx = 6; idx < (chunk.length - 2); idx++)
                chunks[chunksCnt++] = chunk[idx];
        }

    }

}
