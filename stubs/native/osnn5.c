/*
 * Stand-in for the AI engine behind com.welrarex.middleware.core.NativeMiddleware
 * (libosnn5-lib, Android-only, with its licence). A plain JNI library built by gcc for the
 * machine it runs on (build-res.sh). Its licence always refuses: the state reads -3 (not
 * initialised) until NativeOsaiInit, which succeeds and reports load progress up to 100 through
 * the registered init callback, and then 0 (not activated); device, app-id and trial activation
 * are refused and no expiry date is valid. Gallery, learning and recognition calls give their
 * empty or failure answers. Plain settings it is handed are kept and given back: the camera area
 * (NativeGetCameraArea), the serial (in the device info's json) and log lines (stderr).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define F(name) Java_com_welrarex_middleware_core_NativeMiddleware_##name
#define REFUSED 1

static int state = -3;
static int lastError = 0;
static char serial[256];
static jobject initCallback, imageCallback, readyCallback;
static int areaSet, areaX[4], areaY[4], areaW, areaH;

static void keep(JNIEnv *e, jobject *slot, jobject value) {
    if (*slot) (*e)->DeleteGlobalRef(e, *slot);
    *slot = value ? (*e)->NewGlobalRef(e, value) : NULL;
}

static jstring str(JNIEnv *e, const char *s) { return (*e)->NewStringUTF(e, s); }

static jobject deviceInfo(JNIEnv *e) {
    jclass c = (*e)->FindClass(e, "com/welrarex/middleware/bean/DeviceInfo");
    jobject o = (*e)->NewObject(e, c, (*e)->GetMethodID(e, c, "<init>", "()V"));
    char json[320];
    snprintf(json, sizeof json, "{\"sn\":\"%s\"}", serial);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, "activated", "I"), state);
    (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, c, "json", "Ljava/lang/String;"), str(e, json));
    return o;
}

JNIEXPORT void JNICALL F(NativeSetSN)(JNIEnv *e, jclass c, jstring sn) {
    serial[0] = 0;
    if (sn) {
        const char *s = (*e)->GetStringUTFChars(e, sn, NULL);
        snprintf(serial, sizeof serial, "%s", s);
        (*e)->ReleaseStringUTFChars(e, sn, s);
    }
}
JNIEXPORT jint JNICALL F(NativeDeviceIsActivated)(JNIEnv *e, jclass c) { return state; }
JNIEXPORT jboolean JNICALL F(NativeRequestTrialPermission)(JNIEnv *e, jclass c) { lastError = REFUSED; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeDeviceActivate)(JNIEnv *e, jclass c, jstring a, jstring b, jstring n, jstring s) { lastError = REFUSED; return JNI_FALSE; }
JNIEXPORT jint JNICALL F(NativeAppIdActivate)(JNIEnv *e, jclass c, jstring a, jstring b) { lastError = REFUSED; return -2; }

JNIEXPORT jboolean JNICALL F(NativeOsaiInit)(JNIEnv *e, jclass c, jstring appId, jstring key, jstring name, jstring sn, jstring data, jstring storeId, jstring version) {
    if (initCallback) {
        jclass cc = (*e)->GetObjectClass(e, initCallback);
        jmethodID m = (*e)->GetMethodID(e, cc, "onProgress", "(I)V");
        for (int p = 0; p <= 100; p += 25) {
            (*e)->CallVoidMethod(e, initCallback, m, p);
            if ((*e)->ExceptionCheck(e)) (*e)->ExceptionClear(e);
        }
    }
    state = 0;
    return JNI_TRUE;
}
JNIEXPORT jboolean JNICALL F(NativeOsaiUnInit)(JNIEnv *e, jclass c) { state = -3; return JNI_TRUE; }
JNIEXPORT jstring JNICALL F(NativeGetModelVersion)(JNIEnv *e, jclass c) { return str(e, "M1.0"); }
JNIEXPORT jstring JNICALL F(NativeGetSdkVersion)(JNIEnv *e, jclass c) { return str(e, "5.0-standin"); }
JNIEXPORT jobject JNICALL F(NativeGetDeviceInfo)(JNIEnv *e, jclass c) { return deviceInfo(e); }
JNIEXPORT jobject JNICALL F(NativeGetHistoryDeviceInfo)(JNIEnv *e, jclass c) { return deviceInfo(e); }

JNIEXPORT jboolean JNICALL F(NativeSetCameraArea)(JNIEnv *e, jclass c, jobject area) {
    if (!area) return JNI_FALSE;
    jclass ac = (*e)->FindClass(e, "com/welrarex/middlewareInterface/bean/XYWHArea");
    jintArray x = (*e)->GetObjectField(e, area, (*e)->GetFieldID(e, ac, "x", "[I"));
    jintArray y = (*e)->GetObjectField(e, area, (*e)->GetFieldID(e, ac, "y", "[I"));
    (*e)->GetIntArrayRegion(e, x, 0, 4, areaX);
    (*e)->GetIntArrayRegion(e, y, 0, 4, areaY);
    areaW = (*e)->GetIntField(e, area, (*e)->GetFieldID(e, ac, "w", "I"));
    areaH = (*e)->GetIntField(e, area, (*e)->GetFieldID(e, ac, "h", "I"));
    areaSet = 1;
    return JNI_TRUE;
}
JNIEXPORT jobject JNICALL F(NativeGetCameraArea)(JNIEnv *e, jclass c) {
    if (!areaSet) return NULL;
    jclass ac = (*e)->FindClass(e, "com/welrarex/middlewareInterface/bean/XYWHArea");
    jobject o = (*e)->NewObject(e, ac, (*e)->GetMethodID(e, ac, "<init>", "()V"));
    jintArray x = (*e)->NewIntArray(e, 4), y = (*e)->NewIntArray(e, 4);
    (*e)->SetIntArrayRegion(e, x, 0, 4, areaX);
    (*e)->SetIntArrayRegion(e, y, 0, 4, areaY);
    (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, ac, "x", "[I"), x);
    (*e)->SetObjectField(e, o, (*e)->GetFieldID(e, ac, "y", "[I"), y);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, ac, "w", "I"), areaW);
    (*e)->SetIntField(e, o, (*e)->GetFieldID(e, ac, "h", "I"), areaH);
    return o;
}

JNIEXPORT jboolean JNICALL F(NativeIsReadyState)(JNIEnv *e, jclass c, jobject arg) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativePreLearn)(JNIEnv *e, jclass c, jstring j, jstring p) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeSetShopInfo)(JNIEnv *e, jclass c, jstring a, jstring b, jstring n) { lastError = REFUSED; return JNI_FALSE; }
JNIEXPORT jbyteArray JNICALL F(NativeGetQRCode)(JNIEnv *e, jclass c, jstring d) { return NULL; }
JNIEXPORT jboolean JNICALL F(NativeSyncRunning)(JNIEnv *e, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeSyncData)(JNIEnv *e, jclass c, jstring d) { return JNI_FALSE; }
JNIEXPORT jstring JNICALL F(NativeUploadFeature)(JNIEnv *e, jclass c) { return NULL; }
JNIEXPORT jint JNICALL F(NativeDownloadFeature)(JNIEnv *e, jclass c, jstring d) { return 0; }
JNIEXPORT jint JNICALL F(NativeUnpackFeature)(JNIEnv *e, jclass c, jstring f) { return 0; }
JNIEXPORT jbyteArray JNICALL F(NativeVisRecImg)(JNIEnv *e, jclass c, jboolean v, jstring o) { return NULL; }
JNIEXPORT jstring JNICALL F(NativeAiRecognition)(JNIEnv *e, jclass c, jint v, jint i, jbyteArray img, jint w, jint h, jint ch, jint f) { return str(e, ""); }
JNIEXPORT jobjectArray JNICALL F(NativeGetFastLearnData)(JNIEnv *e, jclass c) {
    return (*e)->NewObjectArray(e, 0, (*e)->FindClass(e, "java/lang/String"), NULL);
}
JNIEXPORT void JNICALL F(NativeLogcat)(JNIEnv *e, jclass c, jstring msg) {
    if (!msg) return;
    const char *s = (*e)->GetStringUTFChars(e, msg, NULL);
    fprintf(stderr, "OSNN: %s\n", s);
    (*e)->ReleaseStringUTFChars(e, msg, s);
}
JNIEXPORT jstring JNICALL F(NativeExportFeature)(JNIEnv *e, jclass c, jstring p) { return NULL; }
JNIEXPORT jstring JNICALL F(NativeAiFastRecognition)(JNIEnv *e, jclass c, jbyteArray img, jint w, jint h, jint ch, jint f) { return str(e, ""); }
JNIEXPORT jstring JNICALL F(NativeAiGalleryList)(JNIEnv *e, jclass c) { return str(e, ""); }
JNIEXPORT jboolean JNICALL F(NativeAiGalleryDeleteSku)(JNIEnv *e, jclass c, jstring s, jint t) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeAiGalleryFilterSkus)(JNIEnv *e, jclass c, jobjectArray l, jint n) { return JNI_FALSE; }
JNIEXPORT jint JNICALL F(NativeAiGalleryPreLearn)(JNIEnv *e, jclass c, jobjectArray p, jint n) { return 0; }
JNIEXPORT jint JNICALL F(AiGalleryBatchLearnProgress)(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jboolean JNICALL F(NativeAiGalleryBatchLearn)(JNIEnv *e, jclass c, jstring f, jint full) { return JNI_FALSE; }
JNIEXPORT jint JNICALL F(NativeUpgradeModel)(JNIEnv *e, jclass c) { return -1; }
JNIEXPORT jint JNICALL F(NativeCheckNewModelUpgrade)(JNIEnv *e, jclass c) { return 0; }
JNIEXPORT jstring JNICALL F(NativeExportSkuFeature)(JNIEnv *e, jclass c, jstring s, jstring p) { return NULL; }
JNIEXPORT jboolean JNICALL F(NativeUnbind)(JNIEnv *e, jclass c) { lastError = REFUSED; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeRename)(JNIEnv *e, jclass c, jstring o, jstring n) { return JNI_FALSE; }
JNIEXPORT jint JNICALL F(NativeGetLastError)(JNIEnv *e, jclass c) { return lastError; }
JNIEXPORT void JNICALL F(NativeAddFeature)(JNIEnv *e, jclass c, jfloatArray f, jstring a, jstring b, jstring g, jstring s, jstring co) { }
JNIEXPORT jboolean JNICALL F(NativeEnableEmptyPanDetection)(JNIEnv *e, jclass c) { return JNI_FALSE; }
JNIEXPORT jint JNICALL F(NativeAndoridGetActivateInfoBeforeInit)(JNIEnv *e, jclass c, jstring a, jstring b, jstring d, jstring p, jstring s, jboolean t) { return 0; }
JNIEXPORT jstring JNICALL F(NativeGetUpgradeInfoBeforeInit)(JNIEnv *e, jclass c, jstring a, jstring b, jstring v, jstring s) { return NULL; }
JNIEXPORT jobject JNICALL F(NativeUpgradeInfo)(JNIEnv *e, jclass c) { return NULL; }
JNIEXPORT jstring JNICALL F(NativeFindonlineDevices)(JNIEnv *e, jclass c, jstring s) { return str(e, ""); }
JNIEXPORT jstring JNICALL F(NativeThmbyMultiName)(JNIEnv *e, jclass c, jstring p, jstring s) { return NULL; }
JNIEXPORT jstring JNICALL F(NativeGetExpireTime)(JNIEnv *e, jclass c, jstring s) { return str(e, "0"); }
JNIEXPORT jobjectArray JNICALL F(NativeGetGalleryFastInfo)(JNIEnv *e, jclass c, jstring s) {
    return (*e)->NewObjectArray(e, 0, (*e)->FindClass(e, "com/welrarex/middlewareInterface/bean/FeatureInfo"), NULL);
}
JNIEXPORT jboolean JNICALL F(NativeClearGalleryFastInfo)(JNIEnv *e, jclass c, jstring s) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeDeleteGalleryFastInfo)(JNIEnv *e, jclass c, jstring s) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeStartShareData)(JNIEnv *e, jclass c, jint d) { lastError = REFUSED; return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeCloseShareData)(JNIEnv *e, jclass c) { return JNI_TRUE; }
JNIEXPORT void JNICALL F(NativeSetInitCallback)(JNIEnv *e, jclass c, jobject cb) { keep(e, &initCallback, cb); }
JNIEXPORT void JNICALL F(NativeRegGetCameraImageData)(JNIEnv *e, jclass c, jobject cb) { keep(e, &imageCallback, cb); }
JNIEXPORT void JNICALL F(NativeRegIsReadyStateCallback)(JNIEnv *e, jclass c, jobject cb) { keep(e, &readyCallback, cb); }
JNIEXPORT jboolean JNICALL F(NativeAiGalleryFastLearn)(JNIEnv *e, jclass c, jstring s, jstring p, jintArray ids) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeAiGalleryLearn)(JNIEnv *e, jclass c, jstring s, jint r, jstring f, jboolean b) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeCloseSerial)(JNIEnv *e, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeAsyncReadSerialData)(JNIEnv *e, jclass c, jobject cb, jobject d) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeExitAsyncReadSerialData)(JNIEnv *e, jclass c) { return JNI_FALSE; }
JNIEXPORT jboolean JNICALL F(NativeOpenSerial)(JNIEnv *e, jclass c, jstring p, jint b, jint s, jint pa, jint st, jint fl) { return JNI_FALSE; }
