package selmeTec;

import android.os.RemoteException;

import com.sunmi.electronicscaleservice.ScaleCallback;
import com.sunmi.scalelibrary.ScaleManager;

import java.text.DecimalFormat;

/**
 * Polls the scale on its own thread and keeps the latest net, tare and stability values for
 * getData.
 */
class ReadDataThread implements Runnable {
    private Thread t;
    private String threadName;
    private int rnet;
    private int rtare;
    private ScaleManager mScaleManager1;
    private int risStable;
    private volatile boolean running = true;
    private DecimalFormat tdecimalFormat;

    public ReadDataThread(String name, ScaleManager scaleManager,DecimalFormat decimalFormat) {
        threadName = name;
        mScaleManager1 = scaleManager;
        tdecimalFormat = decimalFormat;
    }

    @Override
    public void run() {
        while (running) {
            try {
                // A new callback is made on each pass; the service overwrites the fields with its
                // latest reading.
                ScaleCallback.Stub callback = new ScaleCallback.Stub() {
                    @Override
                    public void getData(final int net, int tare, final int ris_Stable)
                            throws RemoteException {
                        synchronized (ReadDataThread.this) {
                            rnet = net;
                            rtare = tare;
                            risStable = ris_Stable;
                        }
                    }
                };
                mScaleManager1.getData(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    public synchronized String getData(){
        String r;
        // Net divided by 1000 in the caller's format, e.g. net 1234 with "0.000" gives "1.234".
        r = tdecimalFormat.format((float) rnet * 1f / 1000f) + "," + rtare + "," + risStable;
        return r;
    }



    public void start () {
        // Only the first call starts a thread.
        if (t == null) {
            t = new Thread (this, threadName);
            t.start();
        }
    }
    public void stop () {
        // The loop ends after its current pass. Because t stays set, start cannot run it again.
        running = false;
    }
}
