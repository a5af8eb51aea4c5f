/*
 * Stand-in for Qt's runtime: the Qt surface, a SurfaceView that fills the window. As on a device,
 * its Surface becomes valid once the window shows and has focus (surfaceCreated, surfaceChanged)
 * and goes when the view leaves the window (surfaceDestroyed). Nothing renders into it.
 */
package org.qtproject.qt.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class QtSurface extends SurfaceView {
    private final Holder mHolder = new Holder();

    public QtSurface(Context context) {
        super(context);
    }

    @Override
    public SurfaceHolder getHolder() {
        return mHolder;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus && mHolder.mSurface == null) mHolder.create(getWidth(), getHeight());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mHolder.mSurface != null) mHolder.changed(w, h);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHolder.destroy();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // As a SurfaceView does, hiding it tears its surface down and showing it builds one.
        if (visibility != VISIBLE) mHolder.destroy();
        else if (hasWindowFocus() && mHolder.mSurface == null) mHolder.create(getWidth(), getHeight());
    }

    private final class Holder implements SurfaceHolder {
        private final List<Callback> mCallbacks = new ArrayList<>();
        private ImageReader mBuffers;
        private Surface mSurface;

        void create(int w, int h) {
            // An ImageReader's queue stands in for the compositor's buffers behind the surface.
            mBuffers = ImageReader.newInstance(Math.max(1, w), Math.max(1, h),
                    PixelFormat.RGBA_8888, 2);
            mSurface = mBuffers.getSurface();
            for (Callback c : new ArrayList<>(mCallbacks)) c.surfaceCreated(this);
            changed(w, h);
        }

        void changed(int w, int h) {
            for (Callback c : new ArrayList<>(mCallbacks)) c.surfaceChanged(this, 1, w, h);
        }

        void destroy() {
            if (mSurface == null) return;
            for (Callback c : new ArrayList<>(mCallbacks)) c.surfaceDestroyed(this);
            mBuffers.close();
            mSurface = null;
            mBuffers = null;
        }

        @Override public void addCallback(Callback callback) { mCallbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { mCallbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return new Rect(0, 0, getWidth(), getHeight()); }
        @Override public Surface getSurface() { return mSurface; }
    }
}
