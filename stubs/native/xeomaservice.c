/* Stand-in for the background service's native part (libxeomaservice), which is not part of this
   project. Each native prints one line with its name and arguments (core_log.h); a notification is
   due once after each startProcessing of non-empty data. */
#include "core_log.h"

static int notification_due = 0;

JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_XeomaService_startProcessing(JNIEnv *env, jobject self, jbyteArray data) {
    pthread_mutex_lock(&core_lock);
    notification_due = data != NULL && (*env)->GetArrayLength(env, data) > 0;
    pthread_mutex_unlock(&core_lock);
    CALL("startProcessing");
    add_bytes(&line, env, data);
    END();
}

JNIEXPORT void JNICALL Java_com_zenlalin_xeoma_XeomaService_stopProcessing(JNIEnv *env, jobject self) {
    CALL("stopProcessing");
    END();
}

JNIEXPORT jboolean JNICALL Java_com_zenlalin_xeoma_XeomaService_needToSendNotification(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&core_lock);
    int due = notification_due;
    notification_due = 0;
    pthread_mutex_unlock(&core_lock);
    if (due) {
        CALL("needToSendNotification");
        add(&line, ") -> true");
        emit(&line);
    }
    return due ? JNI_TRUE : JNI_FALSE;
}
