/*
 * Runs the recognition middleware as a bound Android service. On the first bind it reads a config
 * parcel from the intent and initializes the Middleware singleton with it. It also registers this
 * service as the camera-change listener and may promote the service to the foreground. Client
 * calls arrive through the binder stub and are forwarded almost one-for-one to the Middleware or
 * CameraManager singletons. Events flow back through three paths: eventCallback for middleware
 * events, onCameraChange for the camera, and activeCallback for activation. Each relays to the
 * remote callback the client last registered, so a client must call setCallback before events that
 * arrive while clientCallback is null are lost.
 */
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

    /**
     * Assigned only by a bind that finds no Middleware instance. isForeground and
     * startForegroundNotification read it, so both depend on onBind having set it first.
     */
    public Middleware.MiddlewareConfig config;

    /**
     * Remote listener set by setCallback and replaced on every call. While it is null, every relay
     * in this class skips the event without reporting anything.
     */
    private Callback clientCallback;
    /**
     * Client activation listener stored by initialize. activeCallback forwards one result to it
     * and then clears it, so each initialize call gets at most one onActive.
     */
    private ActivationCallback activationCallback;

    /**
     * Handed to the Middleware through config.callback in onBind. Each method passes its arguments
     * unchanged to clientCallback. A RemoteException, for example when the client process has
     * died, is printed and swallowed, so the middleware's calling thread carries on.
     */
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
        public void onLoadProgressChange(int progress, int type) {
            if(clientCallback!=null){
                try {
                    clientCallback.onLoadProgressChange(progress,type);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUnbindDevice(boolean success, int errorCode) {
            if(clientCallback!=null){
                try {
                    clientCallback.onUnbindDevice(success,errorCode);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onPreLearn(int result) {
            if(clientCallback!=null){
                try {
                    clientCallback.onPreLearn(result);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onUpdateStoreInfoResult(boolean success) {
            if(clientCallback!=null){
                try {
                    clientCallback.onUpdateStoreInfoResult(success);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onRecognition(String[] ranks) {
            if(clientCallback!=null){
                try {
                    clientCallback.onRecognition(ranks);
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

    /**
     * Returned by every onBind. Every method delegates to the Middleware or CameraManager
     * singletons, so all of them assume onBind has already run Middleware.initialize.
     */
    private final IBinder binder=new MiddlewareServiceInterface.MiddlewareServiceStub(){
        @Override
        public void initialize(String domain, String cdKey, String userCode, String appCode, ActivationCallback callback) throws RemoteException {
            MiddlewareService.trace();

            // The middleware gets a non-null activation listener only when the client supplied
            // one. That listener is the shared activeCallback relay, and the client's callback
            // goes into the field the relay reads.
            ActiveCallback activationCallback=null;

            if(callback!=null){
                activationCallback = activeCallback;
                MiddlewareService.this.activationCallback =callback;
            }

            // With a null client callback the middleware receives null here, and no activation
            // result is relayed for this call.
            Middleware.getInstance().activationDevice(domain,cdKey,userCode,appCode,activationCallback);
        }

        @Override
        public void activationByAppId(String appId, String code) throws RemoteException {
            Middleware.getInstance().activationByAppId(appId,code);
        }

        @Override
        public void setCallback(Callback callback) throws RemoteException {
            MiddlewareService.trace();
            // Overwrites any earlier listener. Passing null stops all relays to the client,
            // including camera-change events.
            clientCallback=callback;
        }

        @Override
        public String getDeviceSerial() throws RemoteException {
            return Middleware.getInstance().getDeviceSerial();
        }

        @Override
        public void setCameraBrightness(int brightness) throws RemoteException {
            Middleware.getInstance().setCameraBrightness(brightness);
        }

        @Override
        public int getCameraBrightness() throws RemoteException {
            return Middleware.getInstance().getCameraBrightness();
        }

        @Override
        public Size getPreviewSize() throws RemoteException {
            return Middleware.getInstance().getPreviewSize();
        }

        @Override
        public boolean setCameraSelectionRule(int ruleCode) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().setCameraSelectionRule(CameraManager.SelectionRule.from(ruleCode));
        }

        @Override
        public boolean setCameraDevice(UsbDevice device) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().setCameraDevice(device);
        }

        @Override
        public int getCameraPid() throws RemoteException {
            return Middleware.getInstance().getCameraPid();
        }

        @Override
        public int getCameraVid() throws RemoteException {
            return Middleware.getInstance().getCameraVid();
        }

        @Override
        public String[] recognizeBitmap(Bitmap bitmap, RecognizeConfig config) throws RemoteException {
            MiddlewareService.trace();

            return Middleware.getInstance().recognizeBitmap(bitmap,config);
        }

        @Override
        public void getDeviceExpireTime() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().getDeviceExpireTime();
        }

        @Override
        public String[] getResults() throws RemoteException {
            return Middleware.getInstance().getResults();
        }

        @Override
        public String[] recognize(RecognizeConfig config) throws RemoteException {
            return Middleware.getInstance().recognize(config);
        }

        @Override
        public String[] recognizeDefault() throws RemoteException {
            MiddlewareService.trace();
            // Uses the no-argument recognize overload. recognize and recognizeReadyState use the
            // overloads that take a RecognizeConfig or an IsReadyStateArg.
            return Middleware.getInstance().recognize();
        }

        @Override
        public void recognizeReadyState(IsReadyStateArg state) throws RemoteException {
            Middleware.getInstance().recognize(state);
        }

        @Override
        public boolean saveRecognizedPicture(String path) throws RemoteException {
            return Middleware.getInstance().saveRecognizedPicture(path);
        }

        @Override
        public void update(String keyCode) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().update(keyCode);
        }

        @Override
        public boolean learnBitmap(String keyCode, Bitmap bitmap, boolean isStandard) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().learnBitmap(keyCode,bitmap,isStandard);
        }

        @Override
        public void preLearn(List<Product> products) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().preLearn(products);
        }

        @Override
        public boolean preLearnPath(String sku, String path) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().preLearn(sku,path);
        }

        @Override
        public void delete(String sku) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().delete(sku);
        }

        @Override
        public boolean reviseSku(String oldSku, String newSku) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().reviseSku(oldSku,newSku);
        }

        @Override
        public boolean setCropArea(XYWHArea area) throws RemoteException {
            MiddlewareService.trace();
            // Incoming areas are wrapped in a CropArea before being applied, while getCropArea
            // returns an XYWHArea, so the two directions use different types.
            return Middleware.getInstance().setCropArea(new CropArea(area));
        }

        @Override
        public XYWHArea getCropArea() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getCropArea();
        }

        @Override
        public MiddlewareInfo getMiddlewareInfo() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getMiddlewareInfo();
        }

        @Override
        public boolean revoke(String sku) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().revoke(sku);
        }

        @Override
        public void complete() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().complete();
        }

        @Override
        public String getModelVersion() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getModelVersion();
        }

        @Override
        public byte[] getImageData() throws RemoteException {
            MiddlewareService.trace();
            // Reads the current frame buffer directly from CameraManager rather than going through
            // the Middleware.
            return CameraManager.getInstance().getByteBuffer();
        }

        @Override
        public boolean setPreviewDisplay(Surface surface) throws RemoteException {
            MiddlewareService.trace();
            // Calls this stub's own releasePreviewDisplay first, so any surface attached by an
            // earlier call is detached in CameraManager before the new one is set.
            releasePreviewDisplay();
            return Middleware.getInstance().setPreviewDisplay(surface);
        }

        @Override
        public void releasePreviewDisplay() throws RemoteException {
            MiddlewareService.trace();
            CameraManager.getInstance().releasePreviewDisplay();
        }

        @Override
        public boolean isCameraOpen() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().isCameraOpen();
        }

        @Override
        public void clearFeature() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().clearFeature();
        }

        @Override
        public boolean packFeature(String path) throws RemoteException {
            MiddlewareService.trace();
            // The path string is wrapped in a File here; unpackFeature does the same and passes
            // its append flag through unchanged.
            return Middleware.getInstance().packFeature(new File(path));
        }

        @Override
        public int unpackFeature(String path, boolean append) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().unpackFeature(new File(path),append);
        }

        @Override
        public Bitmap getAgentQRCode() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getAgentQRCode();
        }

        @Override
        public Bitmap getUserQRCode() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getUserQRCode();
        }

        @Override
        public void unbind() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().unbind();
        }

        @Override
        public boolean ready() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().ready();
        }

        @Override
        public StoreInfo getStoreInfo() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getStoreInfo();
        }

        @Override
        public void startServer(boolean auto) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().startServer(auto);
        }

        @Override
        public void stopServer() throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().stopServer();
        }

        @Override
        public boolean isServerStartup() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().isServerStartup();
        }

        @Override
        public List<FeatureInfo> getFastLearnFeature(String sku) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getFastLearnFeature(sku);
        }

        @Override
        public void clearFastLearnFeature(String sku) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().clearFastLearnFeature(sku);
        }

        @Override
        public List<String> getFastLearnList() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().getFastLearnList();
        }

        @Override
        public String[] getSkuList() throws RemoteException {
            MiddlewareService.trace();
            // The Middleware's collection is converted for the binder reply; toArray(new
            // String[0]) sizes the resulting array to the collection.
            return Middleware.getInstance().getSkuList().toArray(new String[0]);
        }

        @Override
        public void deleteFastLearn(FeatureInfo info) throws RemoteException {
            MiddlewareService.trace();
            Middleware.getInstance().deleteFastLearn(info);
        }

        @Override
        public int setStoreInfo(String storeName, String storeUser, String phoneNumber) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().setStoreInfo(storeName,storeUser,phoneNumber);
        }

        @Override
        public String[] matchPicture(String keyCode, String path, boolean onlyHighScore) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().matchPicture(keyCode,path,onlyHighScore);
        }

        @Override
        public Map<String , String> matchPictures(List<String> keyCodes, String path, boolean onlyHighScore) throws RemoteException {
            // Uses the list overload of Middleware.matchPicture, which yields a map from the
            // keyCodes lookup instead of an array.
            return Middleware.getInstance().matchPicture(keyCodes,path,onlyHighScore);
        }

        @Override
        public int getActivateStatusBeforeInit(boolean exceptSerial) throws RemoteException {
            return Middleware.getInstance().getActivateStatusBeforeInit(false);
        }

        @Override
        public boolean syncData(String uri) throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().syncData(uri);
        }

        @Override
        public boolean isProbation() throws RemoteException {
            MiddlewareService.trace();
            return Middleware.getInstance().isProbation();
        }

        @Override
        public void release() throws RemoteException {
            // Releases the middleware, then the camera, then ends the whole process with
            // System.exit(0). The service and every binding to it disappear with the process, so
            // the calling client sees the remote process die rather than a normal return.
            MiddlewareService.trace();
            Middleware.getInstance().release();
            CameraManager.getInstance().release();
            System.exit(0);
        }
    };

    /**
     * One-shot relay: it forwards the status to the stored client callback, then nulls the field
     * even if the remote call failed. A later onActive without a new initialize call is therefore
     * ignored.
     */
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
        // Setup runs only while no Middleware instance exists; later binds just receive the
        // existing binder and keep the first config. The intent must carry a bundle extra
        // "MIDDLEWARE" holding a parcelable "CONFIG", otherwise the next lines throw
        // NullPointerException.
        if(Middleware.getInstance()==null){
            Bundle bundle=intent.getBundleExtra("MIDDLEWARE");

            config=bundle.getParcelable("CONFIG");
            // The context and event callback are filled in here because an application Context
            // cannot be carried inside the parcel.
            config.context=getApplicationContext();
            config.callback=eventCallback;
            // The expiry-time request is issued right after initialization, and its return value
            // is not used here.
            Middleware.initialize(config).getDeviceExpireTime();
            CameraManager.getInstance().setCameraChangeListener(this);
            // Must follow the config assignment, because isForeground and the notification code
            // read config.
            startForegroundNotification();
            trace();
        }
        trace();
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Runs once all clients have unbound. It closes the camera and releases the middleware,
        // and returns the superclass result, which is false, so onRebind is not requested.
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
        // CameraManager calls this after the registration in onBind. The connection flag is
        // dropped when no client callback is set or the remote call fails.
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
        // START_NOT_STICKY: if the system kills the process, the service is not restarted just to
        // redeliver a start request.
        return START_NOT_STICKY;
    }

    /**
     * Reads config.aiForegroundService, so it needs config to be set; onBind assigns config before
     * calling startForegroundNotification. The Foreground subclass overrides this check.
     */
    protected boolean isForeground() {
        trace();

        return config.aiForegroundService;
    }

    private void startForegroundNotification(){
        if(!isForeground()){
            return;
        }

        String title=config.aiNotificationContentTitle;
        int icon=0;
        int version=Build.VERSION.SDK_INT;
        Icon notificationIcon=null;

        // A null configured title falls back to a built-in default title.
        if(title==null){
            title="AI识别";
        }

        // On API 26 and above, a non-positive aiNotificationIcon selects the platform info icon;
        // otherwise the configured resource id is used. Below API 26 no small icon is set on the
        // builder.
        if(version>=Build.VERSION_CODES.O){
            if(config.aiNotificationIcon<=0){
                icon=android.R.drawable.ic_menu_info_details;
            }else {
                icon=config.aiNotificationIcon;
            }
            notificationIcon=Icon.createWithResource(getApplicationContext(),icon);
        }

        NotificationManager manager=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // API 26 and above needs a channel before the notification is posted. It is created with
        // minimum importance, and NotificationManager allows re-creating an existing channel id on
        // later calls.
        if(version>=Build.VERSION_CODES.O){
            String id="771235";
            String chName="AI服务";

            int importance= NotificationManager.IMPORTANCE_MIN;

            NotificationChannel channel=new NotificationChannel(id, chName, importance);

            manager.createNotificationChannel(channel);
        }

        // Sound, vibration and lights are turned off. The Context-only constructor is used on
        // every version, and the channel id is attached separately on API 26 and above.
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
            // Must match the id used when creating the channel above.
            builder.setChannelId("771235");
            builder.setSmallIcon(notificationIcon);
        }

        // API 29 and above uses the startForeground overload that takes a service type. The camera
        // type is set only from API 30, so on API 29 the flags stay 0.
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

    /**
     * isForeground always returns true here, so the first bind always promotes the service to the
     * foreground and ignores config.aiForegroundService.
     */
    public static class Foreground extends MiddlewareService{
        @Override
        protected boolean isForeground() {
            return true;
        }
    }
}
