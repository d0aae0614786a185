/*
 * Stand-in for the bootloader of the project's OBD dongle: what the stand-in dongle
 * (StandinDongle) does once the phone sends the bootloader sequence on a link, as the app's
 * firmware flasher (cardataservice.flash.BootloaderFlasher) speaks it. Host side only.
 */
package standin.dongle;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import standin.bluetooth.Link;

/**
 * One flash session, bytes without framing: the dongle echoes the sequence '"!bootloader"' and
 * its CR; then 'C' (connect) is answered 'A'; "KBootloader" (the key) 'A'; each page ('F', 272
 * data bytes, a check byte = the byte sum of 'F' and the data) 'A' when its check byte is right,
 * else 'E'; 'G' (go) 'A': the image is taken and the dongle restarts. Anything out of turn is
 * answered 'E'.
 */
public final class DongleBootloader {

    /** The command line (without its CR) that puts the dongle into its bootloader. */
    public static final String ENTER = "\"!bootloader\"";
    static final int PAGE = 274;
    private static final byte[] KEY = "KBootloader".getBytes(StandardCharsets.ISO_8859_1);

    final Link link;
    private int step;
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();
    private int pages;
    private final int failPage;
    private boolean started;
    private int errors;

    DongleBootloader(Link link, int failPage) {
        this.link = link;
        this.failPage = failPage;
        byte[] enter = (ENTER + "\r").getBytes(StandardCharsets.ISO_8859_1);
        link.send(enter);
    }

    /** The image received so far: the data of every page taken, in order (the last one padded). */
    public synchronized byte[] image() {
        return image.toByteArray();
    }

    /** Pages taken with a right check byte. */
    public synchronized int pages() {
        return pages;
    }

    /** Whether the phone sent 'G' after its pages: the new firmware runs. */
    public synchronized boolean started() {
        return started;
    }

    /** Bytes answered 'E' (wrong check byte, out of turn). */
    public synchronized int errors() {
        return errors;
    }

    synchronized void receive(byte[] data) {
        for (byte b : data) {
            switch (step) {
                case 0:
                    answer(b == 'C');
                    if (b == 'C') step = 1;
                    break;
                case 1:
                    in.write(b);
                    if (in.size() == KEY.length) {
                        boolean ok = java.util.Arrays.equals(in.toByteArray(), KEY);
                        in.reset();
                        answer(ok);
                        if (ok) step = 2;
                    }
                    break;
                case 2:
                    if (in.size() == 0 && b == 'G') {
                        started = true;
                        step = 3;
                        answer(true);
                        break;
                    }
                    in.write(b);
                    if (in.size() == PAGE) page(in.toByteArray());
                    break;
                default:
                    answer(false);
            }
        }
    }

    private void page(byte[] p) {
        in.reset();
        int sum = 0;
        for (int i = 0; i < PAGE - 1; i++) sum += p[i] & 0xff;
        boolean ok = p[0] == 'F' && (sum & 0xff) == (p[PAGE - 1] & 0xff) && pages + 1 != failPage;
        if (ok) {
            image.write(p, 1, PAGE - 2);
            pages++;
        }
        answer(ok);
    }

    private void answer(boolean ok) {
        if (!ok) errors++;
        link.send(new byte[]{(byte) (ok ? 'A' : 'E')});
    }
}
