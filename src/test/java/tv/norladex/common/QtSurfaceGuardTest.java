/*
 * Checks that QtSurfaceGuard escalates to its host for a surface that never becomes valid, and not
 * for a QtSurface. run drives a bare activity and the guard through create, resume and window
 * focus in step, then advances the main looper 15 simulated seconds so any timed check the guard
 * posts has fired. The host records each escalation reason in a list shared by both runs of the
 * test.
 */
package tv.norladex.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt.android.QtSurface;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QtSurfaceGuardTest {

    /**
     * Reasons pile up across run calls, so the later count of one relies on the first run having
     * added none.
     */
    private final List<String> escalations = new ArrayList<>();

    private final QtSurfaceGuard.Host host = new QtSurfaceGuard.Host() {
        @Override public String prefsName() { return "guard_test"; }
        @Override public String component() { return "test"; }
        @Override public boolean onSurfaceUnrecoverable(String reason, String detail) {
            escalations.add(reason);
            return true;
        }
    };

    /** An activity showing the given surface, with the guard fed its lifecycle and focus. */
    private void run(java.util.function.Function<Activity, View> surface) {
        ActivityController<Activity> c = Robolectric.buildActivity(Activity.class).create();
        Activity a = c.get();
        // The surface is in the view tree before the guard is built, and each guard call below
        // mirrors the controller step just before it.
        a.setContentView(surface.apply(a));
        QtSurfaceGuard guard = new QtSurfaceGuard(a, host);
        guard.onCreate();
        c.start().resume().visible();
        guard.onResume();
        c.windowFocusChanged(true);
        guard.onWindowFocusChanged(true);
        // Fifteen seconds is past the roughly ten that the expected reason names, so the guard's
        // check has run by the time this returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    }

    @Test
    public void aSurfaceThatNeverBecomesValidIsEscalatedAndAValidOneIsNot() {
        run(QtSurface::new);
        assertTrue(escalations.toString(), escalations.isEmpty());
        // A SurfaceView with no surface (Robolectric's own) never becomes valid.
        run(SurfaceView::new);
        assertEquals(1, escalations.size());
        assertEquals("no valid QtSurface after ~10s in the foreground", escalations.get(0));
    }
}
