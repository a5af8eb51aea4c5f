/*
 * Static helpers that forward directly to MediaParser.InputReader methods, cast an object to that
 * reader type, or construct a MediaCodecInfo video performance point, so callers reach these
 * platform types only through these one-line methods.
 */
package androidx.tracing;

import android.media.MediaCodecInfo;
import android.media.MediaParser;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    public static /* bridge */ /* synthetic */ int m(MediaParser.InputReader inputReader, byte[] bArr, int i, int i2) throws java.io.IOException {
        // Reads at most i2 bytes into bArr starting at offset i and returns the reader's count;
        // any IOException passes straight through.
        return inputReader.read(bArr, i, i2);
    }

    public static /* bridge */ /* synthetic */ long m(MediaParser.InputReader inputReader) {
        return inputReader.getLength();
    }

    public static /* bridge */ /* synthetic */ void m() {
    }

    public static /* bridge */ /* synthetic */ void m$1() {
    }

    public static /* bridge */ /* synthetic */ MediaCodecInfo.VideoCapabilities.PerformancePoint m(int i, int i2, int i3) {
        // Arguments go in order as width, height and frame rate.
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static /* bridge */ /* synthetic */ MediaParser.InputReader m(Object obj) {
        // Unchecked cast: a non-reader object throws ClassCastException, while null is returned as
        // null.
        return (MediaParser.InputReader) obj;
    }
}
