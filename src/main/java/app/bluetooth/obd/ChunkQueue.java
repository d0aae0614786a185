/*
 * Holds outgoing bytes as a FIFO of chunks no longer than chunkSize; add splits payloads, and
 * pollPacket hands out one chunk, merged with the next when both fit together.
 */
package app.bluetooth.obd;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class ChunkQueue {
    final int chunkSize;
    final Queue<byte[]> chunks = new LinkedList<>();

    public ChunkQueue(int chunkSize) {
        this.chunkSize = chunkSize;
    }

    /**
     * Longer payloads are copied into slices: with size 20, a 45-byte payload yields chunks of 20,
     * 20 and 5 bytes.
     */
    void add(byte[] payload) {
        if (payload.length <= chunkSize) {
            chunks.add(payload);
        } else {
            int chunkStart = 0;
            for (; chunkStart < payload.length; ) {
                byte[] copyOfRange = Arrays.copyOfRange(payload, chunkStart, Math.min(chunkSize, payload.length - chunkStart) + chunkStart);
                chunkStart += chunkSize;
                chunks.add(copyOfRange);
            }
        }
    }

    /**
     * Joins at most two chunks: queued chunks of 8 and 10 bytes become one 18-byte packet, while
     * 20 and 5 stay apart. Returns null on an empty queue.
     */
    public byte[] pollPacket() {
        byte[] chunk1 = pollChunk();
        if (hasChunks()) {
            byte[] chunk2 = chunks.peek();
            if (chunk2.length + chunk1.length <= chunkSize) {
                chunk2 = pollChunk();
                byte[] packet = new byte[chunk1.length + chunk2.length];
                System.arraycopy(chunk1, 0, packet, 0, chunk1.length);
                System.arraycopy(chunk2, 0, packet, chunk1.length, chunk2.length);
                return packet;
            }
        }
        return chunk1;
    }

    public byte[] pollChunk() {
        return chunks.poll();
    }

    public boolean hasChunks() {
        return !chunks.isEmpty();
    }

    public void clear() {
        chunks.clear();
    }
}
