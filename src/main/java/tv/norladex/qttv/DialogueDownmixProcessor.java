package tv.norladex.qttv;

import androidx.media3.common.C;
import androidx.media3.common.audio.BaseAudioProcessor;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Downmixes 16-bit PCM of more than two channels to stereo with the centre (dialogue) channel
 * kept forward: fronts at full weight, the centre 3 dB above them into both sides, surrounds
 * at half weight, LFE dropped. Each side is scaled to unity gain, so the mix never clips. Stereo
 * and mono pass through.
 */
final class DialogueDownmixProcessor extends BaseAudioProcessor {

    private static final float FRONT = 1f;
    private static final float CENTRE = 1.41f;
    private static final float SURROUND = 0.5f;

    /** Per input channel: its weight into the left and into the right output. */
    private float[] mLeft;
    private float[] mRight;

    @Override
    protected AudioFormat onConfigure(AudioFormat in) throws UnhandledAudioFormatException {
        if (in.encoding != C.ENCODING_PCM_16BIT) throw new UnhandledAudioFormatException(in);
        if (in.channelCount <= 2) return AudioFormat.NOT_SET;
        int n = in.channelCount;
        mLeft = new float[n];
        mRight = new float[n];
        // Channels come in Android's mask order: FL, FR, then FC (but for quad), LFE from 5.1 on,
        // then the surrounds as left/right pairs, and 6.1's back centre last.
        mLeft[0] = FRONT;
        mRight[1] = FRONT;
        int next = 2;
        if (n != 4) {
            mLeft[2] = CENTRE;
            mRight[2] = CENTRE;
            next = n >= 6 ? 4 : 3;
        }
        for (int c = next; c < n; c++) {
            boolean lone = c == n - 1 && (n - next) % 2 == 1;
            if (lone || (c - next) % 2 == 0) mLeft[c] = SURROUND;
            if (lone || (c - next) % 2 == 1) mRight[c] = SURROUND;
        }
        normalise(mLeft);
        normalise(mRight);
        return new AudioFormat(in.sampleRate, 2, C.ENCODING_PCM_16BIT);
    }

    private static void normalise(float[] w) {
        float sum = 0f;
        for (float v : w) sum += v;
        for (int i = 0; i < w.length; i++) w[i] /= sum;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        int n = inputAudioFormat.channelCount;
        int frames = input.remaining() / (2 * n);
        ByteBuffer out = replaceOutputBuffer(frames * 4).order(ByteOrder.nativeOrder());
        input.order(ByteOrder.nativeOrder());
        for (int f = 0; f < frames; f++) {
            float l = 0f, r = 0f;
            for (int c = 0; c < n; c++) {
                short s = input.getShort();
                l += s * mLeft[c];
                r += s * mRight[c];
            }
            out.putShort(clamp(l));
            out.putShort(clamp(r));
        }
        out.flip();
    }

    private static short clamp(float v) {
        return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
    }
}
