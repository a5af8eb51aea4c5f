package tv.norladex.qttv;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.C;
import androidx.media3.exoplayer.audio.TeeAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

// Taps the decoded PCM on its way to the speaker (Media3 TeeAudioProcessor hook),
// decimates to mono 11 kHz 16-bit, wraps a WAV, and hands it to a listener.
final class SyntheticAudioCapturer implements TeeAudioProcessor.AudioBufferSink {

  interface Listener { void onCaptured(byte[] wav); }

  private static final String TAG = "NorladexSynthAudio";
  private static final int TARGET_RATE = 11025;
  private static final int TARGET_CH = 1;
  private static final int TARGET_BPS = 2;

  private final Listener listener;

  // Format of the audio as reported to the sink by flush().
  private volatile int sampleRate;
  private volatile int channels;
  private volatile boolean pcm16 = false;

  // Always-on health telemetry: whether decoded PCM is flowing and how loud it is.
  private volatile long pcmBytesSeen = 0;
  private volatile long firstPcmElapsedMs = -1;
  private volatile int pcmPeak = 0; // max |int16| seen

  // Serial worker thread for the capture timeout and the decimate/encode step,
  // so the expensive work never runs on the player thread.
  private static final Handler WORKER;
  static {
    HandlerThread t = new HandlerThread("norladex-synth-audio");
    t.start();
    // One worker thread is shared by every instance and is never quit. Posted captures and
    // timeouts run one at a time in posting order.
    WORKER = new Handler(t.getLooper());
  }

  private volatile boolean armed = false;
  private byte[] buf;
  private int targetBytes;
  private int filled;
  // Aborts an armed capture that never receives enough PCM; cancelled on completion.
  private Runnable timeout;

  SyntheticAudioCapturer(Listener listener) {
    this.listener = listener;
  }

  // Health getters.
  long pcmBytesSeen() { return pcmBytesSeen; }
  long firstPcmElapsedMs() { return firstPcmElapsedMs; }
  int pcmPeak() { return pcmPeak; }

  void arm(double seconds) {
    if (armed) return;
    // finishCapture reads the buffer as 16-bit shorts, so a float or passthrough format would
    // decode as garbage. flush() must have reported a PCM16 format first.
    if (!pcm16 || sampleRate <= 0 || channels <= 0) {
      Log.w(TAG, "arm skipped: no PCM format (passthrough?) rate=" + sampleRate + " ch=" + channels + " pcm16=" + pcm16);
      return;
    }
    double secs = Math.max(1.0, Math.min(seconds, 30.0));
    // Size the buffer in the source format, before decimation. For example, 48000 Hz × 2 ch × 2
    // bytes × 5 s = 960000 bytes. The 1..30 s clamp keeps even 8 channels at 48 kHz (23040000
    // bytes) within int range.
    targetBytes = (int) (sampleRate * channels * TARGET_BPS * secs);
    buf = new byte[targetBytes];
    filled = 0;
    armed = true;
    Log.i(TAG, "armed " + secs + "s rate=" + sampleRate + " ch=" + channels);
    // Bound the capture: if the buffer hasn't filled by secs + 6 seconds, disarm
    // and drop the partial buffer.
    timeout = () -> {
      if (!armed) return;
      armed = false;
      buf = null;
      Log.w(TAG, "capture timed out (no PCM)");
    };
    // The timeout adds 6 s of slack to the capture length, so a 5 s capture is abandoned after 11
    // s.
    WORKER.postDelayed(timeout, (long) ((secs + 6.0) * 1000.0));
  }

  @Override
  public void flush(int sampleRateHz, int channelCount, int encoding) {
    sampleRate = sampleRateHz;
    channels = channelCount;
    pcm16 = (encoding == C.ENCODING_PCM_16BIT);
  }

  // Cheap per-buffer peak scan on the player thread (samples every 16th sample so
  // it's negligible CPU). Used purely for the health telemetry.
  private void trackPeak(ByteBuffer in) {
    int pos = in.position();
    int lim = in.limit();
    int peak = pcmPeak;
    if (pcm16) {
      // Steps 32 bytes, which is every 16th int16 sample regardless of channel layout. The i + 1 <
      // lim test ensures both bytes of a sample are present.
      for (int i = pos; i + 1 < lim; i += 2 * 16) {
        int v = (short) ((in.get(i) & 0xFF) | (in.get(i + 1) << 8));
        // Maps -32768 to 32767 and -1 to 0, so the result always fits int16.
        if (v < 0) v = -(v + 1); // abs that avoids MIN_VALUE overflow
        if (v > peak) peak = v;
      }
    } else {
      for (int i = pos; i + 3 < lim; i += 4 * 16) {
        int bits = (in.get(i) & 0xFF) | ((in.get(i + 1) & 0xFF) << 8)
            | ((in.get(i + 2) & 0xFF) << 16) | (in.get(i + 3) << 24);
        float f = Float.intBitsToFloat(bits);
        if (!Float.isNaN(f)) {
          // Float samples are scaled to the int16 range. Samples beyond ±1.0 give peaks above
          // 32767.
          int iv = (int) (Math.abs(f) * 32767f);
          if (iv > peak) peak = iv;
        }
      }
    }
    pcmPeak = peak;
  }

  @Override
  public void handleBuffer(ByteBuffer buffer) {
    // Always-on health accounting (independent of arming).
    int remaining = buffer.remaining();
    if (remaining > 0) {
      pcmBytesSeen += remaining;
      if (firstPcmElapsedMs < 0) firstPcmElapsedMs = SystemClock.elapsedRealtime();
      // trackPeak uses absolute get(i), so the buffer position is unchanged and the copy below
      // still sees every byte.
      trackPeak(buffer);
    }
    // Read once: the worker's timeout may null the field at any moment.
    final byte[] b = buf;
    if (!armed || b == null) return;
    // Bytes past targetBytes in this buffer are not captured, so the capture holds exactly
    // targetBytes.
    int n = Math.min(buffer.remaining(), targetBytes - filled);
    if (n > 0) {
      buffer.get(b, filled, n);
      filled += n;
    }
    if (filled >= targetBytes) {
      // Hand off to the worker thread. Capture the finish params + buffer ref
      // locally and kill the timeout, so the expensive decimation+encode never
      // blocks the player, and so the timeout can't fire while it runs.
      final int sr = sampleRate;
      final int ch = channels;
      // Disarm and drop the field reference before posting, so later buffers cannot write into the
      // array the worker is reading.
      armed = false;
      buf = null;
      if (timeout != null) WORKER.removeCallbacks(timeout);
      WORKER.post(() -> finishCapture(b, sr, ch));
    }
  }

  // Runs on the WORKER thread; everything it touches is local.
  private void finishCapture(byte[] b, int sr, int ch) {
    if (b == null || sr <= 0 || ch <= 0) return;
    try {
      // Converts bytes to frames. For example, 960000 / (2 ch × 2) = 240000 frames. A trailing
      // partial frame is ignored.
      int srcFrames = b.length / (ch * 2);
      float[] mono = new float[srcFrames];
      ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
      for (int f = 0; f < srcFrames; f++) {
        float sum = 0;
        // Samples are interleaved little-endian int16. Each is normalised to [-1, 1) and averaged
        // across channels.
        for (int c = 0; c < ch; c++) sum += bb.getShort() / 32768f;
        mono[f] = sum / ch;
      }
      // For example, 240000 × 11025 / 48000 = 55125 output frames.
      int outFrames = (int) Math.round(srcFrames * (double) TARGET_RATE / sr);
      byte[] out = new byte[outFrames * TARGET_BPS];
      ByteBuffer o = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < outFrames; i++) {
        // Takes the nearest source frame with no filtering. For example, at 48 kHz output frame
        // 100 reads source frame round(435.37) = 435. The min clamps rounding past the last frame.
        int src = (int) Math.min(srcFrames - 1, Math.round(i * (double) sr / TARGET_RATE));
        float v = Math.max(-1f, Math.min(1f, mono[src]));
        o.putShort((short) Math.round(v * 32767f));
      }
      byte[] wav = wrapWav(out);
      Log.i(TAG, "captured " + wav.length + " bytes WAV (" + sr + "Hz x" + ch + " -> " + TARGET_RATE + " mono)");
      listener.onCaptured(wav);
    } catch (Throwable t) {
      Log.e(TAG, "finishCapture failed: " + t);
    }
  }

  /**
   * Builds the 44-byte canonical WAV header. The RIFF size is the file length minus 8 (36 +
   * dataLen). The byte rate is 11025 × 1 × 2 = 22050 and the block align is 2.
   */
  private static byte[] wrapWav(byte[] pcm) {
    int dataLen = pcm.length;
    ByteBuffer h = ByteBuffer.allocate(44 + dataLen).order(ByteOrder.LITTLE_ENDIAN);
    h.put("RIFF".getBytes());
    h.putInt(36 + dataLen);
    h.put("WAVE".getBytes());
    h.put("fmt ".getBytes());
    h.putInt(16);
    h.putShort((short) 1); // PCM
    h.putShort((short) TARGET_CH);
    h.putInt(TARGET_RATE);
    h.putInt(TARGET_RATE * TARGET_CH * TARGET_BPS);
    h.putShort((short) (TARGET_CH * TARGET_BPS));
    h.putShort((short) 16);
    h.put("data".getBytes());
    h.putInt(dataLen);
    h.put(pcm);
    return h.array();
  }
}
