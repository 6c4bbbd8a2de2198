/*
 * Polls a scale manager over and over on its own named thread. On each pass it hands the manager a
 * fresh callback, which stores net, tare and stability under this object's lock. `getData` reads
 * those three values under the same lock and formats them, so a reader never sees a mix of two
 * readings. `start` creates the thread at most once, and `stop` clears a volatile flag that the
 * loop checks.
 */
package selmeTec;

import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.scalelibrary.ScaleManager;

import java.text.DecimalFormat;

class ReadDataThread implements Runnable {
    private Thread thread;
    private String threadName;
    private int net;
    private int tare;
    private ScaleManager scaleManager;
    private int isStable;
    /**
     * `volatile` so that a `stop` called from another thread is seen by the polling loop.
     */
    private volatile boolean running = true;
    private DecimalFormat decimalFormat;

    public ReadDataThread(String name, ScaleManager scaleManager,DecimalFormat decimalFormat) {
        threadName = name;
        this.scaleManager = scaleManager;
        this.decimalFormat = decimalFormat;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // A new stub is made on every pass; its writes lock on the outer object, the same
                // lock `getData` takes.
                ScaleCallback.Stub callback = new ScaleCallback.Stub() {
                    @Override
                    public void getData(final int net, int tare, final int isStable)
                            throws RemoteException {
                        synchronized (ReadDataThread.this) {
                            ReadDataThread.this.net = net;
                            ReadDataThread.this.tare = tare;
                            ReadDataThread.this.isStable = isStable;
                        }
                    }
                };
                scaleManager.getData(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    public synchronized String getData(){
        // The weight is `net` divided by 1000 in the given format. With the pattern "0.000", net
        // 1234, tare 0 and stable 1 give "1.234,0,1".
        return decimalFormat.format(net / 1000f) + "," + tare + "," + isStable;
    }



    public void start () {
        // Only the first call creates and starts a thread; later calls do nothing.
        if (thread == null) {
            thread = new Thread (this, threadName);
            thread.start();
        }
    }
    public void stop () {
        // The loop ends after its current pass. Because thread stays set, start cannot run it again.
        running = false;
    }
}
