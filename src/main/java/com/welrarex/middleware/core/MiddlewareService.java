package com.welrarex.middleware.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.hardware.usb.UsbDevice;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.Surface;

import com.welrarex.middleware.ActivationCallback;
import com.welrarex.middleware.Callback;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.MiddlewareServiceInterface;
import com.welrarex.middleware.callback.ActiveCallback;
import com.welrarex.middleware.callback.MiddlewareEventCallback;
import com.welrarex.middleware.camera.CameraChangeListener;
import com.welrarex.middleware.camera.CameraManager;
import com.welrarex.middlewareInterface.Size;
import com.welrarex.middlewareInterface.bean.CropArea;
import com.welrarex.middlewareInterface.bean.FeatureInfo;
import com.welrarex.middlewareInterface.bean.IsReadyStateArg;
import com.welrarex.middlewareInterface.bean.MiddlewareInfo;
import com.welrarex.middlewareInterface.bean.Product;
import com.welrarex.middlewareInterface.bean.RecognizeConfig;
import com.welrarex.middlewareInterface.bean.StoreInfo;
import com.welrarex.middlewareInterface.bean.XYWHArea;

import java.io.File;
import java.util.List;
import java.util.Map;

public class MiddlewareService extends Service implements CameraChangeListener {

    public Middleware.MiddlewareConfig config;

    private Callback clientCallback;
    private ActivationCallback activationCallback;

    private final MiddlewareEventCallback eventCallback=new MiddlewareEventCallback(){

        @Override
        public void onInit(int ret) {
            MiddlewareService.trace();

            if(clientCallback!=null){
                try {
                    clientCallback.onInit(ret);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onClearFeature() {
            MiddlewareService.trace();

            if(clientCallback!=null){
                try {
                    clientCallback.onClearFeature();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onLoadProgressChange(int i, int i1) {
            if(clientCallback!=null){
                try {
                    clientCallback.onLoadProgressChange(i,i1);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUnbindDevice(boolean b, int i) {
            if(clientCallback!=null){
                try {
                    clientCallback.onUnbindDevice(b,i);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPreLearn(int i) {
            if(clientCallback!=null){
                try {
                    clientCallback.onPreLearn(i);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUpdateStoreInfoResult(boolean b) {
            if(clientCallback!=null){
                try {
                    clientCallback.onUpdateStoreInfoResult(b);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRecognition(String[] strings) {
            if(clientCallback!=null){
                try {
                    clientCallback.onRecognition(strings);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUpgradeModel(boolean result) {
            if(clientCallback!=null){
                try {
                    clientCallback.onUpgradeModel(result);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private final IBinder binder=new MiddlewareServiceInterface.MiddlewareServiceStub(){
        @Override
        public void initialize(String s, String s1, String s2, String s3, ActivationCallback callback) throws RemoteException {
            MiddlewareService.trace();

            ActiveCallback activationCallback=null;

            if(callback!=null){
                activationCallback = activeCallback;
                MiddlewareService.this.activationCallback =callback;
            }

            Middleware.getInstance().activationDevice(s,s1,s2,s3,activationCallback);
        }

        @Override
        public void setOption(String s, String s1) throws RemoteException {
            Middleware.getInstance().activationByAppId(s,s1);
        }

        @Override
        public void setCallback(Callback callback) throws RemoteException {
            String description = "" + callback;
            MiddlewareService.trace();
            clientCallback=callback;
        }

        @Override
        public String getVersion() throws RemoteException {
            return Middleware.getInstance().getDeviceSerial();
        }

        @Override
        public void setMode(int mode) throws RemoteException {
            Middleware.getInstance().setCameraBrightness(mode);
        }

        @Override
        public int getStatus() throws RemoteException {
            return Middleware.getInstance().getCameraBrightness();
        }

        @Override
        public Size getPreviewSize() throws RemoteException {
            return Middleware.getInstance().getPreviewSize();
        }

        @Override
        public boolean isFeatureSupported(int type) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().setCameraSelectionRule(CameraManager.SelectionRule.from(type));
        }

        @Override
        public boolean isDeviceSupported(UsbDevice device) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().setCameraDevice(device);
        }

        @Override
        public int getCameraCount() throws RemoteException {
            return Middleware.getInstance().getCameraPid();
        }

        @Override
        public int getCount() throws RemoteException {
            return Middleware.getInstance().getCameraVid();
        }

        @Override
        public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config2) throws RemoteException {
            MiddlewareService.trace();

            return Middleware.getInstance().recognizeBitmap(bitmap,config2);
        }

        @Override
        public void reset() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().getDeviceExpireTime();
        }

        @Override
        public String[] getLastResults() throws RemoteException {
            return Middleware.getInstance().getResults();
        }

        @Override
        public String[] recognize(RecognizeConfig config1) throws RemoteException {
            return Middleware.getInstance().recognize(config1);
        }

        @Override
        public String[] getSupportedTypes() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().recognize();
        }

        @Override
        public void setReadyState(IsReadyStateArg state) throws RemoteException {
            Middleware.getInstance().recognize(state);
        }

        @Override
        public boolean hasModel(String s) throws RemoteException {
            return Middleware.getInstance().saveRecognizedPicture(s);
        }

        @Override
        public void unloadModel(String s) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().update(s);
        }

        @Override
        public boolean saveImage(String s, Bitmap bitmap, boolean atv) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().learnBitmap(s,bitmap,atv);
        }

        @Override
        public void setProducts(List<Product> products) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().preLearn(products);
        }

        @Override
        public boolean containsPair(String s, String s1) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().preLearn(s,s1);
        }

        @Override
        public void removeItem(String s) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().delete(s);
        }

        @Override
        public boolean renameEntry(String s, String s1) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().reviseSku(s,s1);
        }

        @Override
        public boolean setRegion(XYWHArea area) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().setCorpArea(new CropArea(area));
        }

        @Override
        public XYWHArea getRegion() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getCorpArea();
        }

        @Override
        public MiddlewareInfo getInfo() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getMiddlewareInfo();
        }

        @Override
        public boolean isActive(String s) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().revoke(s);
        }

        @Override
        public void start() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().complete();
        }

        @Override
        public String getName() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getModelVersion();
        }

        @Override
        public byte[] getImageData() throws RemoteException {
            MiddlewareService.trace();
            return CameraManager.getInstance().getByteBuffer();
        }

        @Override
        public boolean setSurface(Surface surface) throws RemoteException {
            MiddlewareService.trace();
            stop();
            return Middleware.getInstance().setPreviewDisplay(surface);
        }

        @Override
        public void stop() throws RemoteException {
            MiddlewareService.trace();
            CameraManager.getInstance().releasePreviewDisplay();
        }

        @Override
        public boolean isReady() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().isCameraOpen();
        }

        @Override
        public void close() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().clearFeature();
        }

        @Override
        public boolean isUsable(String s) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().packFeature(new File(s));
        }

        @Override
        public int getIndex(String s, boolean b) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().unpackFeature(new File(s),b);
        }

        @Override
        public Bitmap getCurrentImage() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getAgentQRCode();
        }

        @Override
        public Bitmap getSnapshot() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getUserQRCode();
        }

        @Override
        public void flush() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().unbind();
        }

        @Override
        public boolean isConnected() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().ready();
        }

        @Override
        public StoreInfo getStoreInfo() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getStoreInfo();
        }

        @Override
        public void setEnabled(boolean b) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().startServer(b);
        }

        @Override
        public void connect() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().stopServer();
        }

        @Override
        public boolean isAuthenticated() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().isServerStartup();
        }

        @Override
        public List<FeatureInfo> getFeatures(String s) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getFastLearnFeature(s);
        }

        @Override
        public void enableFeature(String s) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().clearFastLearnFeature(s);
        }

        @Override
        public List<String> listDevices() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getFastLearnList();
        }

        @Override
        public String[] listModels() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getSkuList().toArray(new String[0]);
        }

        @Override
        public void addFeature(FeatureInfo info) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().deleteFastLearn(info);
        }

        @Override
        public int compare(String s, String s1, String s2) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().setStoreInfo(s,s1,s2);
        }

        @Override
        public String[] search(String s, String s1, boolean b) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().matchPicture(s,s1,b);
        }

        @Override
        public Map<String , String> batchQuery(List<String> paths, String sku, boolean overwrite) throws RemoteException {
            return Middleware.getInstance().matchPicture(paths,sku,overwrite);
        }

        @Override
        public int getCode(boolean b) throws RemoteException {
            return Middleware.getInstance().getActivateStatusBeforeInit(false);
        }

        @Override
        public boolean hasFile(String s) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().syncData(s);
        }

        @Override
        public boolean isBusy() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().isProbation();
        }

        @Override
        public void release() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().release();
            CameraManager.getInstance().release();
            System.exit(0);
        }
    };

    private ActiveCallback activeCallback=new ActiveCallback() {
        @Override
        public void onActive(int status) {
            if (activationCallback != null) {
                try {
                    activationCallback.onActive(status);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                activationCallback = null;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        if(Middleware.getInstance()==null){
            Bundle bundle=intent.getBundleExtra("MIDDLEWARE");

            config=bundle.getParcelable("CONFIG");
            config.context=getApplicationContext();
            config.callback=eventCallback;
            Middleware.initialize(config).getDeviceExpireTime();
            CameraManager.getInstance().setCameraChangeListener(this);
            getMiddlewareInfo2();
            trace();
        }
        trace();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        CameraManager.getInstance().close();
        Middleware.getInstance().release();
        trace();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        trace();
    }

    @Override
    public void onCameraChange(boolean connected) {
        trace();
        if(clientCallback!=null){
            try {
                clientCallback.onCameraChange(connected);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        trace();
        return START_NOT_STICKY;
    }

    protected boolean getCropArea() {
        boolean ai=config.aiForegroundService;

        trace();

        return config.aiForegroundService;
    }

    private void getMiddlewareInfo2(){
        boolean ai=getCropArea();

        if(!ai){
            return;
        }

        String title=config.aiNotificationContentTitle;
        int icon=0;
        int version=Build.VERSION.SDK_INT;
        Icon i2=null;

        if(title==null){
            title="AI识别";
        }

        if(version>=Build.VERSION_CODES.O){
            if(config.aiNotificationIcon<=0){
                icon=android.R.drawable.ic_menu_info_details;
            }else {
                icon=config.aiNotificationIcon;
            }
            i2=Icon.createWithResource(getApplicationContext(),icon);
        }

        NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        if(version>=Build.VERSION_CODES.O){
            String id="771235";
            String chName="AI服务";

            int importance= NotificationManager.IMPORTANCE_MIN;

            NotificationChannel channel=new NotificationChannel(id, chName, importance);

            manager.createNotificationChannel(channel);
        }

        Notification.Builder builder=new Notification.Builder(this)
                .setContentTitle(title)
                .setContentText("")
                .setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_MAX)
                .setOngoing(false)
                .setVibrate(new long[]{0})
                .setSound(null)
                .setLights(0, 0, 0)
                .setDefaults(8);

        if(version>=Build.VERSION_CODES.O){
            builder.setChannelId("771235");
            builder.setSmallIcon(i2);
        }

        if(version>=Build.VERSION_CODES.Q){
            int flags=0;

            if(version>=Build.VERSION_CODES.R){
                flags=ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }

            trace();
            startForeground(2,builder.build(),flags);
        }else {
            trace();
            startForeground(2,builder.build());
        }
    }

    // No-op hook called at the service's entry points.
    public static void trace() {}

    public static class Foreground extends MiddlewareService{
        @Override
        protected boolean getCropArea() {
            return true;
        }
    }
}
