/*
 * Checks that SyntheticAudioCapturer, once armed, collects one capture of the requested length
 * from 22050 Hz stereo PCM. It hands the capture over once as a 11025 Hz mono 16-bit WAV, and then
 * nothing more arrives.
 */
package tv.norladex.qttv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.media3.common.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SyntheticAudioCapturerTest {

    @Test
    public void anArmedCaptureBecomesAnElevenKilohertzMonoWav() throws Exception {
        BlockingQueue<byte[]> wavs = new ArrayBlockingQueue<>(1);
        SyntheticAudioCapturer cap = new SyntheticAudioCapturer(wavs::add);
        cap.flush(22050, 2, C.ENCODING_PCM_16BIT);
        // flush sets the input format; arm asks for a 1.0 capture.
        cap.arm(1.0);
        // 1.5 s of stereo at 22050 Hz: left 1000, right 3000, in buffers of 4410 frames.
        for (int b = 0; b < 7; b++) {
            ByteBuffer buf = ByteBuffer.allocate(4410 * 4).order(ByteOrder.LITTLE_ENDIAN);
            for (int f = 0; f < 4410; f++) buf.putShort((short) 1000).putShort((short) 3000);
            buf.flip();
            cap.handleBuffer(buf);
        }
        byte[] wav = wavs.poll(5, TimeUnit.SECONDS);
        ByteBuffer h = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4));
        // The RIFF chunk size is the file length minus its first 8 bytes.
        assertEquals(wav.length - 8, h.getInt(4));
        assertEquals(1, h.getShort(22));
        assertEquals(11025, h.getInt(24));
        // One second, once: the capture stops at its length and decimates to 11025 frames.
        assertEquals(11025 * 2, h.getInt(40));
        // The first sample is the mean of left and right: (1000 + 3000) / 2 = 2000, within 1.
        assertEquals(2000, h.getShort(44), 1);
        assertNull(wavs.poll(500, TimeUnit.MILLISECONDS));
    }
}
