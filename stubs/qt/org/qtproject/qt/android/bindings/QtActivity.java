/*
 * Stand-in for Qt's runtime (org.qtproject.qt.android.bindings.QtActivity). No registry serves Qt
 * for Android; this plain Activity only does what the app's code relies on: on create it puts the
 * Qt surface (a SurfaceView filling the window, as Qt's does) on screen, and it feeds the Qt
 * application state that QtNative reports. It runs no Qt code.
 */
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import org.qtproject.qt.android.QtNative;
import org.qtproject.qt.android.QtSurface;

public class QtActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new QtSurface(this), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onResume() {
        super.onResume();
        QtNative.setState(QtNative.APPLICATION_ACTIVE);
    }

    @Override
    protected void onPause() {
        QtNative.setState(QtNative.APPLICATION_INACTIVE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        QtNative.setState(QtNative.APPLICATION_HIDDEN);
        super.onStop();
    }
}
