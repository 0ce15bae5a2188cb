/*
 * Stand-in for the game engine (libmonsters.so), which is not part of this project.
 * It implements every native method the Java side declares, under its JNI name. Each call is
 * logged with its arguments through android.util.Log (tag "engine") and answers a neutral value.
 * getAuthURL answers the stand-in server's address from the system property "dradavex.server".
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

#define say(...) engine_log(env, __VA_ARGS__)

static void engine_log(JNIEnv *env, const char *fmt, ...)
{
    char msg[2048];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "engine");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, i, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, log);
}

static const char *float_array_text(JNIEnv *env, jfloatArray values, char *buf, size_t size)
{
    if (!values) return "null";
    jsize n = (*env)->GetArrayLength(env, values);
    jfloat *v = (*env)->GetFloatArrayElements(env, values, 0);
    size_t at = snprintf(buf, size, "[");
    for (jsize k = 0; k < n && at < size; k++)
        at += snprintf(buf + at, size - at, k ? ",%g" : "%g", (double)v[k]);
    if (at < size) snprintf(buf + at, size - at, "]");
    (*env)->ReleaseFloatArrayElements(env, values, v, JNI_ABORT);
    return buf;
}

static jstring auth_url(JNIEnv *env)
{
    char url[512];
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "dradavex.server");
    jstring fallback = (*env)->NewStringUTF(env, "https://auth.example");
    jstring base = (jstring)(*env)->CallStaticObjectMethod(env, system, get, key, fallback);
    const char *b = (*env)->GetStringUTFChars(env, base, 0);
    snprintf(url, sizeof url, "%s/", b);
    (*env)->ReleaseStringUTFChars(env, base, b);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_mediationFailed(JNIEnv *env, jclass cls)
{
    say("BBBAds.mediationFailed()");
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_mediationSucceeded(JNIEnv *env, jclass cls)
{
    say("BBBAds.mediationSucceeded()");
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_adDidDismiss(JNIEnv *env, jclass cls, jstring placement, jstring network)
{
    const char *placement_c = placement ? (*env)->GetStringUTFChars(env, placement, 0) : 0;
    const char *network_c = network ? (*env)->GetStringUTFChars(env, network, 0) : 0;
    say("BBBAds.adDidDismiss(placement=%s, network=%s)", placement_c ? placement_c : "null", network_c ? network_c : "null");
    if (placement_c) (*env)->ReleaseStringUTFChars(env, placement, placement_c);
    if (network_c) (*env)->ReleaseStringUTFChars(env, network, network_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_adWasClicked(JNIEnv *env, jclass cls, jstring placement, jstring network, jstring data)
{
    const char *placement_c = placement ? (*env)->GetStringUTFChars(env, placement, 0) : 0;
    const char *network_c = network ? (*env)->GetStringUTFChars(env, network, 0) : 0;
    const char *data_c = data ? (*env)->GetStringUTFChars(env, data, 0) : 0;
    say("BBBAds.adWasClicked(placement=%s, network=%s, data=%s)", placement_c ? placement_c : "null", network_c ? network_c : "null", data_c ? data_c : "null");
    if (placement_c) (*env)->ReleaseStringUTFChars(env, placement, placement_c);
    if (network_c) (*env)->ReleaseStringUTFChars(env, network, network_c);
    if (data_c) (*env)->ReleaseStringUTFChars(env, data, data_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_adDidLoad(JNIEnv *env, jclass cls, jstring placement, jstring network)
{
    const char *placement_c = placement ? (*env)->GetStringUTFChars(env, placement, 0) : 0;
    const char *network_c = network ? (*env)->GetStringUTFChars(env, network, 0) : 0;
    say("BBBAds.adDidLoad(placement=%s, network=%s)", placement_c ? placement_c : "null", network_c ? network_c : "null");
    if (placement_c) (*env)->ReleaseStringUTFChars(env, placement, placement_c);
    if (network_c) (*env)->ReleaseStringUTFChars(env, network, network_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_adDidFailLoad(JNIEnv *env, jclass cls, jstring placement, jstring network, jstring error)
{
    const char *placement_c = placement ? (*env)->GetStringUTFChars(env, placement, 0) : 0;
    const char *network_c = network ? (*env)->GetStringUTFChars(env, network, 0) : 0;
    const char *error_c = error ? (*env)->GetStringUTFChars(env, error, 0) : 0;
    say("BBBAds.adDidFailLoad(placement=%s, network=%s, error=%s)", placement_c ? placement_c : "null", network_c ? network_c : "null", error_c ? error_c : "null");
    if (placement_c) (*env)->ReleaseStringUTFChars(env, placement, placement_c);
    if (network_c) (*env)->ReleaseStringUTFChars(env, network, network_c);
    if (error_c) (*env)->ReleaseStringUTFChars(env, error, error_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_adDidShow(JNIEnv *env, jclass cls, jstring placement, jstring network)
{
    const char *placement_c = placement ? (*env)->GetStringUTFChars(env, placement, 0) : 0;
    const char *network_c = network ? (*env)->GetStringUTFChars(env, network, 0) : 0;
    say("BBBAds.adDidShow(placement=%s, network=%s)", placement_c ? placement_c : "null", network_c ? network_c : "null");
    if (placement_c) (*env)->ReleaseStringUTFChars(env, placement, placement_c);
    if (network_c) (*env)->ReleaseStringUTFChars(env, network, network_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_adDidFailShow(JNIEnv *env, jclass cls, jstring placement, jstring network, jstring error)
{
    const char *placement_c = placement ? (*env)->GetStringUTFChars(env, placement, 0) : 0;
    const char *network_c = network ? (*env)->GetStringUTFChars(env, network, 0) : 0;
    const char *error_c = error ? (*env)->GetStringUTFChars(env, error, 0) : 0;
    say("BBBAds.adDidFailShow(placement=%s, network=%s, error=%s)", placement_c ? placement_c : "null", network_c ? network_c : "null", error_c ? error_c : "null");
    if (placement_c) (*env)->ReleaseStringUTFChars(env, placement, placement_c);
    if (network_c) (*env)->ReleaseStringUTFChars(env, network, network_c);
    if (error_c) (*env)->ReleaseStringUTFChars(env, error, error_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_newsFlashJsonDataDownloaded(JNIEnv *env, jclass cls, jstring json)
{
    const char *json_c = json ? (*env)->GetStringUTFChars(env, json, 0) : 0;
    say("BBBAds.newsFlashJsonDataDownloaded(json=%s)", json_c ? json_c : "null");
    if (json_c) (*env)->ReleaseStringUTFChars(env, json, json_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_newsFlashJsonDataFailed(JNIEnv *env, jclass cls, jstring url, jstring error)
{
    const char *url_c = url ? (*env)->GetStringUTFChars(env, url, 0) : 0;
    const char *error_c = error ? (*env)->GetStringUTFChars(env, error, 0) : 0;
    say("BBBAds.newsFlashJsonDataFailed(url=%s, error=%s)", url_c ? url_c : "null", error_c ? error_c : "null");
    if (url_c) (*env)->ReleaseStringUTFChars(env, url, url_c);
    if (error_c) (*env)->ReleaseStringUTFChars(env, error, error_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_newsFlashImageDataDownloaded(JNIEnv *env, jclass cls, jstring url, jint size)
{
    const char *url_c = url ? (*env)->GetStringUTFChars(env, url, 0) : 0;
    say("BBBAds.newsFlashImageDataDownloaded(url=%s, size=%d)", url_c ? url_c : "null", size);
    if (url_c) (*env)->ReleaseStringUTFChars(env, url, url_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_newsFlashImageDataDownloadComplete(JNIEnv *env, jclass cls, jstring url)
{
    const char *url_c = url ? (*env)->GetStringUTFChars(env, url, 0) : 0;
    say("BBBAds.newsFlashImageDataDownloadComplete(url=%s)", url_c ? url_c : "null");
    if (url_c) (*env)->ReleaseStringUTFChars(env, url, url_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBAds_newsFlashImageDataFailed(JNIEnv *env, jclass cls, jstring url, jint error, jstring message)
{
    const char *url_c = url ? (*env)->GetStringUTFChars(env, url, 0) : 0;
    const char *message_c = message ? (*env)->GetStringUTFChars(env, message, 0) : 0;
    say("BBBAds.newsFlashImageDataFailed(url=%s, error=%d, message=%s)", url_c ? url_c : "null", error, message_c ? message_c : "null");
    if (url_c) (*env)->ReleaseStringUTFChars(env, url, url_c);
    if (message_c) (*env)->ReleaseStringUTFChars(env, message, message_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBDeepLinkWrapper_onCreate(JNIEnv *env, jclass cls)
{
    say("BBBDeepLinkWrapper.onCreate()");
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBDeepLinkWrapper_onDestroy(JNIEnv *env, jclass cls)
{
    say("BBBDeepLinkWrapper.onDestroy()");
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBDeepLinkWrapper_saveDeepLink(JNIEnv *env, jclass cls, jstring action, jstring jsonParams)
{
    const char *action_c = action ? (*env)->GetStringUTFChars(env, action, 0) : 0;
    const char *jsonParams_c = jsonParams ? (*env)->GetStringUTFChars(env, jsonParams, 0) : 0;
    say("BBBDeepLinkWrapper.saveDeepLink(action=%s, jsonParams=%s)", action_c ? action_c : "null", jsonParams_c ? jsonParams_c : "null");
    if (action_c) (*env)->ReleaseStringUTFChars(env, action, action_c);
    if (jsonParams_c) (*env)->ReleaseStringUTFChars(env, jsonParams, jsonParams_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_ads_BBBDeepLinkWrapper_handleDeepLink(JNIEnv *env, jclass cls, jstring action)
{
    const char *action_c = action ? (*env)->GetStringUTFChars(env, action, 0) : 0;
    say("BBBDeepLinkWrapper.handleDeepLink(action=%s)", action_c ? action_c : "null");
    if (action_c) (*env)->ReleaseStringUTFChars(env, action, action_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_init(JNIEnv *env, jobject self)
{
    say("HydraGame.init()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgMusicFinished(JNIEnv *env, jobject self)
{
    say("HydraGame.sendMsgMusicFinished()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgSoundFinished(JNIEnv *env, jobject self, jint soundID)
{
    say("HydraGame.sendMsgSoundFinished(soundID=%d)", soundID);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgKeyUp(JNIEnv *env, jobject self, jint keyCode)
{
    say("HydraGame.sendMsgKeyUp(keyCode=%d)", keyCode);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgKeyDown(JNIEnv *env, jobject self, jint keyCode)
{
    say("HydraGame.sendMsgKeyDown(keyCode=%d)", keyCode);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgPopupTextResult(JNIEnv *env, jobject self, jboolean result)
{
    say("HydraGame.sendMsgPopupTextResult(result=%s)", result ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraGame_sendMsgKeyboardEntryResult(JNIEnv *env, jobject self, jstring text, jboolean result)
{
    const char *text_c = text ? (*env)->GetStringUTFChars(env, text, 0) : 0;
    say("HydraGame.sendMsgKeyboardEntryResult(text=%s, result=%s)", text_c ? text_c : "null", result ? "true" : "false");
    if (text_c) (*env)->ReleaseStringUTFChars(env, text, text_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_init(JNIEnv *env, jobject self)
{
    say("HydraSocial.init()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_kill(JNIEnv *env, jobject self)
{
    say("HydraSocial.kill()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookReadyToAuth(JNIEnv *env, jobject self, jstring uid, jstring token, jstring appId)
{
    const char *uid_c = uid ? (*env)->GetStringUTFChars(env, uid, 0) : 0;
    const char *token_c = token ? (*env)->GetStringUTFChars(env, token, 0) : 0;
    const char *appId_c = appId ? (*env)->GetStringUTFChars(env, appId, 0) : 0;
    say("HydraSocial.onFacebookReadyToAuth(uid=%s, token=%s, appId=%s)", uid_c ? uid_c : "null", token_c ? token_c : "null", appId_c ? appId_c : "null");
    if (uid_c) (*env)->ReleaseStringUTFChars(env, uid, uid_c);
    if (token_c) (*env)->ReleaseStringUTFChars(env, token, token_c);
    if (appId_c) (*env)->ReleaseStringUTFChars(env, appId, appId_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookDidLogin(JNIEnv *env, jobject self, jstring token)
{
    const char *token_c = token ? (*env)->GetStringUTFChars(env, token, 0) : 0;
    say("HydraSocial.onFacebookDidLogin(token=%s)", token_c ? token_c : "null");
    if (token_c) (*env)->ReleaseStringUTFChars(env, token, token_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookDidNotLogin(JNIEnv *env, jobject self)
{
    say("HydraSocial.onFacebookDidNotLogin()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookDidLogout(JNIEnv *env, jobject self)
{
    say("HydraSocial.onFacebookDidLogout()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookFriendsReadyToSync(JNIEnv *env, jobject self, jstring uid, jstring friendIds)
{
    const char *uid_c = uid ? (*env)->GetStringUTFChars(env, uid, 0) : 0;
    const char *friendIds_c = friendIds ? (*env)->GetStringUTFChars(env, friendIds, 0) : 0;
    say("HydraSocial.onFacebookFriendsReadyToSync(uid=%s, friendIds=%s)", uid_c ? uid_c : "null", friendIds_c ? friendIds_c : "null");
    if (uid_c) (*env)->ReleaseStringUTFChars(env, uid, uid_c);
    if (friendIds_c) (*env)->ReleaseStringUTFChars(env, friendIds, friendIds_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookPostComplete(JNIEnv *env, jobject self, jstring postId)
{
    const char *postId_c = postId ? (*env)->GetStringUTFChars(env, postId, 0) : 0;
    say("HydraSocial.onFacebookPostComplete(postId=%s)", postId_c ? postId_c : "null");
    if (postId_c) (*env)->ReleaseStringUTFChars(env, postId, postId_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocial_onFacebookError(JNIEnv *env, jobject self, jstring error)
{
    const char *error_c = error ? (*env)->GetStringUTFChars(env, error, 0) : 0;
    say("HydraSocial.onFacebookError(error=%s)", error_c ? error_c : "null");
    if (error_c) (*env)->ReleaseStringUTFChars(env, error, error_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayDidLogin(JNIEnv *env, jclass cls)
{
    say("HydraSocialGooglePlayServices.onGooglePlayDidLogin()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayDidLogout(JNIEnv *env, jclass cls)
{
    say("HydraSocialGooglePlayServices.onGooglePlayDidLogout()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayDidFail(JNIEnv *env, jclass cls)
{
    say("HydraSocialGooglePlayServices.onGooglePlayDidFail()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayRefresh(JNIEnv *env, jclass cls)
{
    say("HydraSocialGooglePlayServices.onGooglePlayRefresh()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onRefreshMenus(JNIEnv *env, jclass cls)
{
    say("HydraSocialGooglePlayServices.onRefreshMenus()");
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGooglePlayAchievement(JNIEnv *env, jclass cls, jstring id)
{
    const char *id_c = id ? (*env)->GetStringUTFChars(env, id, 0) : 0;
    say("HydraSocialGooglePlayServices.onGooglePlayAchievement(id=%s)", id_c ? id_c : "null");
    if (id_c) (*env)->ReleaseStringUTFChars(env, id, id_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_HydraSocialGooglePlayServices_onGoogleDriveData(JNIEnv *env, jclass cls, jstring data, jint errorCode)
{
    const char *data_c = data ? (*env)->GetStringUTFChars(env, data, 0) : 0;
    say("HydraSocialGooglePlayServices.onGoogleDriveData(data=%s, errorCode=%d)", data_c ? data_c : "null", errorCode);
    if (data_c) (*env)->ReleaseStringUTFChars(env, data, data_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_axisValue(JNIEnv *env, jobject self, jfloat lx, jfloat ly, jfloat rx, jfloat ry, jfloat lt, jfloat rt)
{
    say("HydraControllerListener.axisValue(lx=%f, ly=%f, rx=%f, ry=%f, lt=%f, rt=%f)", (double)lx, (double)ly, (double)rx, (double)ry, (double)lt, (double)rt);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_keyDown(JNIEnv *env, jobject self, jint keyCode)
{
    say("HydraControllerListener.keyDown(keyCode=%d)", keyCode);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_keyUp(JNIEnv *env, jobject self, jint keyCode)
{
    say("HydraControllerListener.keyUp(keyCode=%d)", keyCode);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_controllerName(JNIEnv *env, jobject self, jstring controllerName)
{
    const char *controllerName_c = controllerName ? (*env)->GetStringUTFChars(env, controllerName, 0) : 0;
    say("HydraControllerListener.controllerName(controllerName=%s)", controllerName_c ? controllerName_c : "null");
    if (controllerName_c) (*env)->ReleaseStringUTFChars(env, controllerName, controllerName_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_hydra_controllers_HydraControllerListener_controllerType(JNIEnv *env, jobject self, jint controllerTypeCode)
{
    say("HydraControllerListener.controllerType(controllerTypeCode=%d)", controllerTypeCode);
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_init(JNIEnv *env, jobject self, jstring apkPath, jint width, jint height, jfloat targetWidth, jfloat targetHeight)
{
    const char *apkPath_c = apkPath ? (*env)->GetStringUTFChars(env, apkPath, 0) : 0;
    say("MyLib.init(apkPath=%s, width=%d, height=%d, targetWidth=%f, targetHeight=%f)", apkPath_c ? apkPath_c : "null", width, height, (double)targetWidth, (double)targetHeight);
    if (apkPath_c) (*env)->ReleaseStringUTFChars(env, apkPath, apkPath_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_initGL(JNIEnv *env, jobject self)
{
    say("MyLib.initGL()");
}

JNIEXPORT jboolean JNICALL Java_com_dradavex_singingmonsters_full_MyLib_isJniInititalized(JNIEnv *env, jobject self)
{
    say("MyLib.isJniInititalized()");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_kill(JNIEnv *env, jobject self)
{
    say("MyLib.kill()");
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_pause(JNIEnv *env, jobject self, jboolean paused)
{
    say("MyLib.pause(paused=%s)", paused ? "true" : "false");
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_tick(JNIEnv *env, jobject self)
{
    say("MyLib.tick()");
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_touchState(JNIEnv *env, jobject self, jfloatArray x, jfloatArray y)
{
    char buf_x[256];
    char buf_y[256];
    say("MyLib.touchState(x=%s, y=%s)", float_array_text(env, x, buf_x, sizeof buf_x), float_array_text(env, y, buf_y, sizeof buf_y));
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_touchDown(JNIEnv *env, jobject self, jfloat x, jfloat y)
{
    say("MyLib.touchDown(x=%f, y=%f)", (double)x, (double)y);
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_touchMove(JNIEnv *env, jobject self, jfloat x, jfloat y)
{
    say("MyLib.touchMove(x=%f, y=%f)", (double)x, (double)y);
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_touchUp(JNIEnv *env, jobject self, jfloat x, jfloat y)
{
    say("MyLib.touchUp(x=%f, y=%f)", (double)x, (double)y);
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_accel(JNIEnv *env, jobject self, jfloat x, jfloat y, jfloat z)
{
    say("MyLib.accel(x=%f, y=%f, z=%f)", (double)x, (double)y, (double)z);
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_setAndroidAdLoaded(JNIEnv *env, jclass cls, jboolean pIsAdLoaded)
{
    say("MyLib.setAndroidAdLoaded(pIsAdLoaded=%s)", pIsAdLoaded ? "true" : "false");
}

JNIEXPORT jstring JNICALL Java_com_dradavex_singingmonsters_full_MyLib_getAuthURL(JNIEnv *env, jclass cls)
{
    say("MyLib.getAuthURL()");
    return auth_url(env);
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_purchaseResponse(JNIEnv *env, jclass cls, jboolean result, jstring requestId, jint responseCode)
{
    const char *requestId_c = requestId ? (*env)->GetStringUTFChars(env, requestId, 0) : 0;
    say("MyLib.purchaseResponse(result=%s, requestId=%s, responseCode=%d)", result ? "true" : "false", requestId_c ? requestId_c : "null", responseCode);
    if (requestId_c) (*env)->ReleaseStringUTFChars(env, requestId, requestId_c);
}

JNIEXPORT void JNICALL Java_com_dradavex_singingmonsters_full_MyLib_facebookRequestReceived(JNIEnv *env, jobject self, jlong myUserId, jlong islandId, jlong itemId, jstring sku, jstring requestId)
{
    const char *sku_c = sku ? (*env)->GetStringUTFChars(env, sku, 0) : 0;
    const char *requestId_c = requestId ? (*env)->GetStringUTFChars(env, requestId, 0) : 0;
    say("MyLib.facebookRequestReceived(myUserId=%lld, islandId=%lld, itemId=%lld, sku=%s, requestId=%s)", (long long)myUserId, (long long)islandId, (long long)itemId, sku_c ? sku_c : "null", requestId_c ? requestId_c : "null");
    if (sku_c) (*env)->ReleaseStringUTFChars(env, sku, sku_c);
    if (requestId_c) (*env)->ReleaseStringUTFChars(env, requestId, requestId_c);
}

JNIEXPORT jboolean JNICALL Java_com_dradavex_singingmonsters_full_MyLib_itemAlreadyPurchased(JNIEnv *env, jclass cls, jstring token, jint appID)
{
    const char *token_c = token ? (*env)->GetStringUTFChars(env, token, 0) : 0;
    say("MyLib.itemAlreadyPurchased(token=%s, appID=%d)", token_c ? token_c : "null", appID);
    if (token_c) (*env)->ReleaseStringUTFChars(env, token, token_c);
    return JNI_FALSE;
}

JNIEXPORT jstring JNICALL Java_com_dradavex_singingmonsters_full_MyLib_getUserID(JNIEnv *env, jobject self)
{
    say("MyLib.getUserID()");
    return (*env)->NewStringUTF(env, "1000001");
}

