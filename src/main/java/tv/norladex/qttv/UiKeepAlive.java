package tv.norladex.qttv;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * Bound service in the app's main (UI) process. The players run in a process of their own; while
 * one is open it stays bound here, which keeps the UI process alive behind it.
 */
public class UiKeepAlive extends Service {

    private final IBinder mBinder = new Binder();

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /** Binds the caller to the UI process; the returned connection is handed back to unbind. */
    public static ServiceConnection bind(Context context, String tag) {
        ServiceConnection conn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(tag, "ui keep-alive bound");
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(tag, "ui keep-alive lost (ui process gone)");
            }
        };
        try {
            if (context.bindService(new Intent(context, UiKeepAlive.class), conn,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT)) {
                return conn;
            }
        } catch (Exception e) {
            Log.w(tag, "ui keep-alive bind failed: " + e);
        }
        return null;
    }

    /** Lets the UI process go; a null connection is ignored. */
    public static void unbind(Context context, ServiceConnection conn) {
        if (conn == null) return;
        try {
            context.unbindService(conn);
        } catch (IllegalArgumentException ignored) {
            // Not bound (anymore).
        }
    }
}
