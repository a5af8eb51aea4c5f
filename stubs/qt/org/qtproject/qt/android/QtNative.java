/*
 * Stand-in for Qt's runtime (org.qtproject.qt.android.QtNative): only getStateDetails(), whose
 * result carries the Qt application state in an int field `state` (Qt's numbering), as the
 * surface guard reads it by reflection. The stand-in QtActivity sets the state.
 */
package org.qtproject.qt.android;

public class QtNative {
    public static final int APPLICATION_SUSPENDED = 0;
    public static final int APPLICATION_HIDDEN = 1;
    public static final int APPLICATION_INACTIVE = 2;
    public static final int APPLICATION_ACTIVE = 4;

    public static class ApplicationStateDetails {
        int state = APPLICATION_SUSPENDED;
    }

    private static final ApplicationStateDetails sDetails = new ApplicationStateDetails();

    public static synchronized ApplicationStateDetails getStateDetails() {
        ApplicationStateDetails d = new ApplicationStateDetails();
        d.state = sDetails.state;
        return d;
    }

    public static synchronized void setState(int state) {
        sDetails.state = state;
    }
}
