/* Shared by the native core stand-ins: each native call is printed as one line, its name and
   arguments, to standard output and, when XEOMA_CORE_LOG names a file, appended there too. */
#ifndef CORE_LOG_H
#define CORE_LOG_H

#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char text[65536];
    size_t length;
} Line;

static pthread_mutex_t core_lock = PTHREAD_MUTEX_INITIALIZER;

static void add(Line *line, const char *format, ...) {
    size_t room = sizeof(line->text) - line->length;
    va_list args;
    va_start(args, format);
    int written = vsnprintf(line->text + line->length, room, format, args);
    va_end(args);
    if (written > 0)
        line->length += ((size_t) written < room) ? (size_t) written : room - 1;
}

/* A Java string as a quoted literal, line breaks escaped so that the call stays one line. */
__attribute__((unused)) static void add_string(Line *line, JNIEnv *env, jstring value) {
    if (value == NULL) {
        add(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    add(line, "\"");
    for (const char *c = chars; *c; ++c) {
        if (*c == '\n')
            add(line, "\\n");
        else if (*c == '\r')
            add(line, "\\r");
        else
            add(line, "%c", *c);
    }
    add(line, "\"");
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

static void add_bytes(Line *line, JNIEnv *env, jbyteArray value) {
    if (value == NULL)
        add(line, "null");
    else
        add(line, "byte[%d]", (int) (*env)->GetArrayLength(env, value));
}

static void emit(Line *line) {
    pthread_mutex_lock(&core_lock);
    printf("%s\n", line->text);
    fflush(stdout);
    const char *path = getenv("XEOMA_CORE_LOG");
    if (path != NULL && *path) {
        FILE *file = fopen(path, "a");
        if (file != NULL) {
            fprintf(file, "%s\n", line->text);
            fclose(file);
        }
    }
    pthread_mutex_unlock(&core_lock);
}

#define CALL(name) Line line = { "", 0 }; add(&line, "%s(", name)
#define END() add(&line, ")"); emit(&line)

#endif
