// Stand-in for the scale SDK's ScaleManager (a device no registry serves): one scale whose load
// is set by the host runner's `scale GRAMS [STABLE]` line or a test. It keeps the zero point and
// the tare and hands each reading to a ScaleCallback.
package com.sunmi.scalelibrary;

import android.content.Context;
import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;

public class ScaleManager {
    /** Told when the scale service connects or goes away. */
    public interface ScaleServiceConnection {
        void onServiceConnected();

        void onServiceDisconnect();
    }

    private static ScaleManager instance;
    private static int load;
    private static int stable = 1;
    private int zero;
    private int tare;

    public static synchronized ScaleManager getInstance(Context context) {
        if (instance == null) {
            instance = new ScaleManager();
        }
        return instance;
    }

    /** Puts a load of grams on the scale; stable is the flag it reports (1 at rest, 0 settling). */
    public static synchronized void setLoad(int grams, int isStable) {
        load = grams;
        stable = isStable;
    }

    public void connectService(ScaleServiceConnection connection) {
        connection.onServiceConnected();
    }

    /** One reading: net (load less zero point and tare), tare, stable flag. */
    public void getData(ScaleCallback callback) throws RemoteException {
        int net;
        int t;
        int s;
        synchronized (ScaleManager.class) {
            net = load - zero - tare;
            t = tare;
            s = stable;
        }
        callback.getData(net, t, s);
    }

    /** The load on the scale becomes the tare: net reads 0. */
    public void tare() throws RemoteException {
        synchronized (ScaleManager.class) {
            tare = load - zero;
        }
    }

    /** The load on the scale becomes the zero point; the tare is cleared. */
    public void zero() throws RemoteException {
        synchronized (ScaleManager.class) {
            zero = load;
            tare = 0;
        }
    }
}
