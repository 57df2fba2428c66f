/* Stand-in for the app's native core (libmgraphxeoma: video server, renderer and UI), which is
   not part of this project. Every native method of the Java classes is here; each prints one line
   with its name and arguments (core_log.h). What it returns follows from what Java sent before:
   the core runs after nativeOnCreate with a mode that starts it (0, 1, 4) until nativeStopCore,
   and has one microphone user while it runs; each input event requests one rendering. */
#include "core_log.h"

#define JAVA(cls, name) JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_##cls##_##name
#define NO_ARGS(cls, name) JAVA(cls, name)(JNIEnv *env, jobject self) { CALL(#name); END(); }
#define STRING_ARG(cls, name) \
    JAVA(cls, name)(JNIEnv *env, jobject self, jstring value) { CALL(#name); add_string(&line, env, value); END(); }
#define BYTES_ARG(cls, name) \
    JAVA(cls, name)(JNIEnv *env, jobject self, jbyteArray value) { CALL(#name); add_bytes(&line, env, value); END(); }

static int core_running = 0;
static int rendering_requested = 0;

static void set_flag(int *flag, int value) {
    pthread_mutex_lock(&core_lock);
    *flag = value;
    pthread_mutex_unlock(&core_lock);
}

static int read_flag(int *flag, int clear) {
    pthread_mutex_lock(&core_lock);
    int value = *flag;
    if (clear)
        *flag = 0;
    pthread_mutex_unlock(&core_lock);
    return value;
}

/* XeomaMain */
NO_ARGS(XeomaMain, nativeInitJava)
STRING_ARG(XeomaMain, nativeInitLogger)
NO_ARGS(XeomaMain, nativeOnReStart)
NO_ARGS(XeomaMain, nativeOnStart)
NO_ARGS(XeomaMain, nativeOnStop)
NO_ARGS(XeomaMain, nativeSetCameraParameter)
NO_ARGS(XeomaMain, nativeCheckKeyboardVisibility)
STRING_ARG(XeomaMain, nativeSendLanguage)
STRING_ARG(XeomaMain, nativeSetCurrentTimeZoneID)
BYTES_ARG(XeomaMain, nativeInitOEMResources)
NO_ARGS(XeomaMain, nativeClearCloudMessagingNotificationData)
NO_ARGS(XeomaMain, nativeSetNewCloudMessagingNotification)
NO_ARGS(XeomaMain, nativeProcessSMS)
NO_ARGS(XeomaMain, nativeProcessUpdateRequest)
NO_ARGS(XeomaMain, nativeProcessCameraRequests)
NO_ARGS(XeomaMain, nativeOnIdle)

JAVA(XeomaMain, nativeInitStorageAccess)(JNIEnv *env, jobject self, jclass storage, jstring prefix) {
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jmethodID getName = (*env)->GetMethodID(env, classClass, "getName", "()Ljava/lang/String;");
    CALL("nativeInitStorageAccess");
    add_string(&line, env, (jstring) (*env)->CallObjectMethod(env, storage, getName));
    add(&line, ", ");
    add_string(&line, env, prefix);
    END();
}

JAVA(XeomaMain, nativeOnCreate)(JNIEnv *env, jobject self, jint mode, jdouble scale, jstring info) {
    if (mode == 0 || mode == 1 || mode == 4)
        set_flag(&core_running, 1);
    CALL("nativeOnCreate");
    add(&line, "%d, %.2f, ", (int) mode, (double) scale);
    add_string(&line, env, info);
    END();
}

JAVA(XeomaMain, nativeStopCore)(JNIEnv *env, jobject self) {
    set_flag(&core_running, 0);
    CALL("nativeStopCore");
    END();
}

/* A flag's value as the answer of the named call, cleared after reading when asked. */
static jboolean answer_flag(const char *name, int *flag, int clear) {
    int value = read_flag(flag, clear);
    CALL(name);
    add(&line, ") -> %s", value ? "true" : "false");
    emit(&line);
    return value ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_zenlalin_xeoma_XeomaMain_nativeIsServerStarted(JNIEnv *env, jobject self) {
    return answer_flag("nativeIsServerStarted", &core_running, 0);
}

JNIEXPORT jboolean JNICALL Java_com_zenlalin_xeoma_XeomaMain_nativeIsRenderingRequested(JNIEnv *env, jobject self) {
    return answer_flag("nativeIsRenderingRequested", &rendering_requested, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_zenlalin_xeoma_XeomaMain_nativeGetSerializedServerList(JNIEnv *env, jobject self) {
    CALL("nativeGetSerializedServerList");
    END();
    return (*env)->NewByteArray(env, 0);
}

JAVA(XeomaMain, nativeProcessPreviewFrame)(JNIEnv *env, jobject self, jbyteArray frame, jint width, jint height, jint rotation) {
    CALL("nativeProcessPreviewFrame");
    add_bytes(&line, env, frame);
    add(&line, ", %d, %d, %d", (int) width, (int) height, (int) rotation);
    END();
}

JAVA(XeomaMain, nativeSetCloudMessagingNotificationToken)(JNIEnv *env, jobject self, jstring token, jint system) {
    CALL("nativeSetCloudMessagingNotificationToken");
    add_string(&line, env, token);
    add(&line, ", %d", (int) system);
    END();
}

JAVA(XeomaMain, nativeAddCloudMessagingNotificationData)(JNIEnv *env, jobject self, jstring key, jstring value) {
    CALL("nativeAddCloudMessagingNotificationData");
    add_string(&line, env, key);
    add(&line, ", ");
    add_string(&line, env, value);
    END();
}

JAVA(XeomaMain, nativeSetLowMemory)(JNIEnv *env, jobject self, jboolean low) {
    CALL("nativeSetLowMemory");
    add(&line, "%s", low ? "true" : "false");
    END();
}

/* XeomaFirebaseMessagingService */
JAVA(XeomaFirebaseMessagingService, nativeSetCloudMessagingNotificationToken)(JNIEnv *env, jobject self, jstring token, jint system) {
    Java_com_zenlalin_xeoma_XeomaMain_nativeSetCloudMessagingNotificationToken(env, self, token, system);
}

/* PathsManager */
STRING_ARG(PathsManager, nativeSetInternalStorageDirPath)
STRING_ARG(PathsManager, nativeSetExternalStorageDirPath)
STRING_ARG(PathsManager, nativeSetCacheDirPath)
STRING_ARG(PathsManager, nativeSetPictureDirPath)
STRING_ARG(PathsManager, nativeSetVideoDirPath)
STRING_ARG(PathsManager, nativeSetDocumentDirPath)

/* TopExceptionHandler */
STRING_ARG(TopExceptionHandler, nativeCrashReport)

/* CustomRenderer */
NO_ARGS(CustomRenderer, nativeOnDraw)
JAVA(CustomRenderer, nativeOnInitUI)(JNIEnv *env, jobject self, jint width, jint height) {
    CALL("nativeOnInitUI");
    add(&line, "%d, %d", (int) width, (int) height);
    END();
}

/* Input */
JAVA(CustomGLSurfaceView, nativeOnMouseEvent)(JNIEnv *env, jobject self, jint action, jint longPress, jint x, jint y, jint pointer) {
    set_flag(&rendering_requested, 1);
    CALL("nativeOnMouseEvent");
    add(&line, "%d, %d, %d, %d, %d", (int) action, (int) longPress, (int) x, (int) y, (int) pointer);
    END();
}

JAVA(CustomGLSurfaceView, nativeOnIMEShow)(JNIEnv *env, jobject self, jint height) {
    CALL("nativeOnIMEShow");
    add(&line, "%d", (int) height);
    END();
}

JAVA(KeyEventListener, nativeOnKey)(JNIEnv *env, jobject self, jint code, jboolean special) {
    set_flag(&rendering_requested, 1);
    CALL("nativeOnKey");
    add(&line, "%d, %s", (int) code, special ? "true" : "false");
    END();
}

/* AudioRecordProcessor */
JAVA(AudioRecordProcessor, nativeSendAudioBuffer)(JNIEnv *env, jobject self, jbyteArray buffer, jint size) {
    CALL("nativeSendAudioBuffer");
    add_bytes(&line, env, buffer);
    add(&line, ", %d", (int) size);
    END();
}

JNIEXPORT jint JNICALL Java_com_zenlalin_xeoma_AudioRecordProcessor_nativeGetMicUsers(JNIEnv *env, jobject self) {
    int users = read_flag(&core_running, 0) ? 1 : 0;
    CALL("nativeGetMicUsers");
    add(&line, ") -> %d", users);
    emit(&line);
    return users;
}

JAVA(AudioRecordProcessor, nativeSendSoundInfoParameters)(JNIEnv *env, jobject self, jint rate, jint channels, jint sampleSize) {
    CALL("nativeSendSoundInfoParameters");
    add(&line, "%d, %d, %d", (int) rate, (int) channels, (int) sampleSize);
    END();
}

/* MyCloudWD: the answer echoes the request. */
JNIEXPORT jobject JNICALL Java_com_zenlalin_xeoma_MyCloudWD_nativeGetHttpResponse(JNIEnv *env, jobject self,
        jstring method, jstring uri, jstring query, jstring header, jstring postData) {
    CALL("nativeGetHttpResponse");
    jstring parts[] = { method, uri, query, header, postData };
    for (int i = 0; i < 5; ++i) {
        add(&line, i ? ", " : "");
        add_string(&line, env, parts[i]);
    }
    END();

    Line body = { "", 0 };
    add_string(&body, env, method);
    add(&body, " ");
    add_string(&body, env, uri);
    add(&body, " query=");
    add_string(&body, env, query);
    add(&body, " post=");
    add_string(&body, env, postData);

    jclass containerClass = (*env)->FindClass(env, "com/zenlalin/xeoma/NativeResponseContainer");
    jobject container = (*env)->NewObject(env, containerClass,
            (*env)->GetMethodID(env, containerClass, "<init>", "()V"));
    jbyteArray content = (*env)->NewByteArray(env, (jsize) body.length);
    (*env)->SetByteArrayRegion(env, content, 0, (jsize) body.length, (const jbyte *) body.text);
    (*env)->SetIntField(env, container, (*env)->GetFieldID(env, containerClass, "status", "I"), 200);
    (*env)->SetObjectField(env, container, (*env)->GetFieldID(env, containerClass, "contentType", "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, "text/plain"));
    (*env)->SetObjectField(env, container, (*env)->GetFieldID(env, containerClass, "content", "[B"), content);
    return container;
}
