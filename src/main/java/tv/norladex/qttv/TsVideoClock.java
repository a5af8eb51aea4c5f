/*
 * Parses MPEG transport-stream bytes that arrive in chunks of any size and builds a keyframe index
 * of video PTS against absolute byte offset. feed cuts the input into 188-byte packets and keeps a
 * partial packet in carry between calls; packet routes PID 0 to pat, the PMT PID to pmt and the
 * video PID to pes. pat must set pmtPid before pmt can set videoPid, so video is indexed only
 * after both tables have passed. The non-private methods are synchronized, so the lookups can run
 * while another thread feeds.
 */
package tv.norladex.qttv;

import java.util.Arrays;

/** Follows the video PID through a TS and indexes the PTS of each keyframe against the byte
 *  offset where its packet starts, so a timestamp can be mapped to a byte and back. */
@SuppressWarnings("PMD.AvoidSynchronizedStatement")
final class TsVideoClock {

    static final long NONE = -1;

    private static final int PACKET = 188;

    /**
     * carryAt is the absolute stream offset of buf[start], and each packet's offset is counted on
     * from it.
     */
    synchronized void feed(byte[] buf, int start, int length, long carryAt) {
        int end = start + length;
        for (int p = start; p < end; ) {
            // A pending partial packet, or a tail shorter than a packet, is filled in carry. For
            // example, 200 aligned bytes at offset 1000 parse one packet at 1000 and carry 12
            // bytes at 1188.
            if (carried > 0 || end - p < PACKET) {
                if (carried == 0) {
                    // Set only when carry is empty, so it stays the offset of carry[0] across
                    // calls.
                    this.carryAt = carryAt;
                }
                int take = Math.min(PACKET - carried, end - p);
                System.arraycopy(buf, p, carry, carried, take);
                carried += take;
                p += take;
                carryAt += take;
                if (carried < PACKET) {
                    return;
                }
                carried = 0;
                if (carry[0] == 0x47) {
                    packet(carry, 0, this.carryAt);
                } else {
                    resync();
                }
                continue;
            }
            // Outside carry, bytes are skipped one at a time until a sync byte turns up.
            if (buf[p] != 0x47) {
                p++;
                carryAt++;
                continue;
            }
            packet(buf, p, carryAt);
            p += PACKET;
            carryAt += PACKET;
        }
    }

    /**
     * Shifts carry to its next sync byte and moves carryAt by the same count, so the offset still
     * matches carry[0]; with no sync byte, all 188 bytes are dropped.
     */
    private void resync() {
        int i = 1;
        while (i < PACKET && carry[i] != 0x47) {
            i++;
        }
        if (i >= PACKET) {
            return;
        }
        System.arraycopy(carry, i, carry, 0, PACKET - i);
        carried = PACKET - i;
        carryAt += i;
    }

    private final byte[] carry = new byte[PACKET];
    private int carried;
    private long carryAt;

    private void packet(byte[] b, int off, long at) {
        // Only packets whose payload_unit_start_indicator is set are parsed, which is where a
        // section or PES header begins.
        boolean start = (b[off + 1] & 0x40) != 0;
        int pid = (b[off + 1] & 0x1F) << 8 | (b[off + 2] & 0xFF);
        // Adaptation field control: bit 0 means a payload is present, bit 1 means an adaptation
        // field is present.
        int adaptation = (b[off + 3] >> 4) & 0x03;
        if ((adaptation & 0x1) == 0) {
            return;
        }
        int p = off + 4;
        boolean keyframe = false;
        if ((adaptation & 0x2) != 0) {
            int alen = b[p] & 0xFF;
            // Byte off+5 holds the adaptation flags, and 0x40 is the random-access indicator.
            keyframe = alen > 0 && (b[off + 5] & 0x40) != 0;
            p += 1 + alen;
        }
        int end = off + PACKET;
        if (p >= end || !start) {
            return;
        }
        if (pid == 0) {
            pat(b, p, end);
        } else if (pid == pmtPid) {
            pmt(b, p, end);
        } else if (pid == videoPid) {
            pes(b, p, end, keyframe, at);
        }
    }

    private void pat(byte[] b, int off, int end) {
        // Skips the pointer_field.
        int p = off + 1 + (b[off] & 0xFF);
        if (p + 8 > end) {
            return;
        }
        // section_length counts from the byte after it, and the 4-byte CRC is cut off. With a
        // length of 13, the loop reads one entry at p+8.
        int sectionEnd = Math.min(end, p + 3 + ((b[p + 1] & 0xF) << 8 | (b[p + 2] & 0xFF)) - 4);
        for (int i = p + 8; i + 4 <= sectionEnd; i += 4) {
            int number = (b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF);
            // Program 0 maps the network PID, so the first other program wins.
            if (number != 0) {
                pmtPid = (b[i + 2] & 0x1F) << 8 | (b[i + 3] & 0xFF);
                return;
            }
        }
    }

    private void pmt(byte[] b, int off, int end) {
        // The video PID is fixed once found, so later PMTs are ignored.
        if (videoPid >= 0) {
            return;
        }
        int p = off + 1 + (b[off] & 0xFF);
        if (p + 12 > end) {
            return;
        }
        int sectionEnd = Math.min(end, p + 3 + ((b[p + 1] & 0xF) << 8 | (b[p + 2] & 0xFF)) - 4);
        // Skips the program_info descriptors to reach the first stream entry.
        int q = p + 12 + ((b[p + 10] & 0xF) << 8 | (b[p + 11] & 0xFF));
        while (q + 5 <= sectionEnd) {
            int type = b[q] & 0xFF;
            int pid = (b[q + 1] & 0x1F) << 8 | (b[q + 2] & 0xFF);
            int esInfo = (b[q + 3] & 0xF) << 8 | (b[q + 4] & 0xFF);
            if (isVideo(type)) {
                videoPid = pid;
                return;
            }
            q += 5 + esInfo;
        }
    }

    private static boolean isVideo(int streamType) {
        return streamType == 0x01 || streamType == 0x02 || streamType == 0x10
                || streamType == 0x1B || streamType == 0x24;
    }

    private void pes(byte[] b, int off, int end, boolean keyframe, long at) {
        // 14 bytes reach the end of the PTS field.
        if (off + 14 > end || b[off] != 0x00 || b[off + 1] != 0x00 || b[off + 2] != 0x01) {
            return;
        }
        if ((b[off + 7] & 0x80) == 0) {
            return;
        }
        // Joins the 33 PTS bits and drops the marker bits.
        long pts = (long) (b[off + 9] >> 1 & 0x7) << 30
                | (long) (b[off + 10] & 0xFFL) << 22
                | (long) (b[off + 11] >> 1 & 0x7F) << 15
                | (long) (b[off + 12] & 0xFFL) << 7
                | (long) (b[off + 13] >> 1 & 0x7F);
        if (firstPts == NONE) {
            firstPts = pts;
        }
        lastPts = pts;
        if (!keyframe) {
            return;
        }
        // Doubles both arrays together so the indices stay paired.
        if (keys == keyPts.length) {
            keyPts = Arrays.copyOf(keyPts, keys * 2);
            keyByte = Arrays.copyOf(keyByte, keys * 2);
        }
        keyPts[keys] = pts;
        keyByte[keys] = at;
        keys++;
    }

    static final long TICKS_PER_MS = 90;

    private int pmtPid = -1;
    private int videoPid = -1;
    private long[] keyPts = new long[64];
    private long[] keyByte = new long[64];
    private int keys;
    private long firstPts = NONE;
    private long lastPts = NONE;

    synchronized long firstPts() {
        return firstPts;
    }

    synchronized long lastPts() {
        return lastPts;
    }

    /** The start byte of the first indexed keyframe whose PTS is past this one, or NONE when
     *  the index has nothing that recent yet. */
    synchronized long keyframeAfter(long pts) {
        for (int i = 0; i < keys; i++) {
            // Entries are in arrival order, so this returns the earliest-fed keyframe that is
            // ahead.
            if (ptsDelta(keyPts[i], pts) > 0) {
                return keyByte[i];
            }
        }
        return NONE;
    }

    /** PTS of the keyframe whose packet starts at this byte, or NONE if this byte wasn't mapped. */
    synchronized long keyframePtsAt(long byteOffset) {
        for (int i = 0; i < keys; i++) {
            if (keyByte[i] == byteOffset) {
                return keyPts[i];
            }
        }
        return NONE;
    }

    /** PTS ticks run on a 33-bit clock (~26.5h) that wraps, so "later than" is measured as the
     *  signed distance on the ring; exactly half a turn counts as behind. */
    private static final long PTS_WRAP = 1L << 33;

    static long ptsDelta(long a, long b) {
        // Example: a=5 and b=2^33-5 give d=10, so a is 10 ticks after b across the wrap.
        long d = (a - b) & (PTS_WRAP - 1);
        return d >= PTS_WRAP >> 1 ? d - PTS_WRAP : d;
    }
}
