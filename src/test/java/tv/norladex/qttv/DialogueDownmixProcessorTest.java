/*
 * Feeds single 16-bit frames through DialogueDownmixProcessor. It checks that six-channel input is
 * configured down to two output channels and that centre reaches both sides louder than one front
 * channel. It also checks that full-scale input stays at full scale, that the fourth channel is
 * dropped, and that stereo leaves the processor inactive. flush follows configure so the new
 * format applies before input is queued, and each frame is read back with getOutput before the
 * next.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor.AudioFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class DialogueDownmixProcessorTest {

    private static ByteBuffer frame(int... samples) {
        // A direct buffer in native order holds the PCM; two bytes per sample, so six samples make
        // one frame; flip readies it for reading.
        ByteBuffer b = ByteBuffer.allocateDirect(samples.length * 2).order(ByteOrder.nativeOrder());
        for (int s : samples) b.putShort((short) s);
        b.flip();
        return b;
    }

    @Test
    public void aFivePointOneFrameBecomesStereoWithTheCentreForward() throws Exception {
        DialogueDownmixProcessor p = new DialogueDownmixProcessor();
        AudioFormat out = p.configure(new AudioFormat(48000, 6, C.ENCODING_PCM_16BIT));
        assertEquals(2, out.channelCount);
        p.flush();
        // Centre only: the same on both sides, and louder than a front channel alone would be.
        p.queueInput(frame(0, 0, 10000, 0, 0, 0));
        ByteBuffer o = p.getOutput();
        short l = o.getShort(), r = o.getShort();
        assertEquals(l, r);
        p.queueInput(frame(10000, 0, 0, 0, 0, 0));
        ByteBuffer f = p.getOutput();
        short fl = f.getShort(), fr = f.getShort();
        // Centre alone produced l; front-left alone produced fl, with silence on the right.
        assertTrue(l > fl);
        assertEquals(0, fr);
        // Everything at full scale never clips past full scale; LFE alone is dropped.
        p.queueInput(frame(32767, 32767, 32767, 32767, 32767, 32767));
        assertEquals(32767, p.getOutput().getShort());
        // Index 3 in this six-channel order is the LFE; full scale there still gives zero left
        // output.
        p.queueInput(frame(0, 0, 0, 32767, 0, 0));
        assertEquals(0, p.getOutput().getShort());
    }

    @Test
    public void stereoPassesThrough() throws Exception {
        DialogueDownmixProcessor p = new DialogueDownmixProcessor();
        p.configure(new AudioFormat(48000, 2, C.ENCODING_PCM_16BIT));
        assertFalse(p.isActive());
    }
}
