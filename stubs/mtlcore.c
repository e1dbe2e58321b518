/*
 * Stand-in for libmtlcore, the native script core, which is not in this repository and is not rebuilt.
 * It runs no script language: it says the script's first line, asks for the accelerometer, then says
 * each event that its Metal sends it and answers code 4 with one frame of the view's size. Everything
 * it says goes through Metal.messageMe. Only the natives that the Java side calls are here.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct event { int code, x, y; struct event *next; } event;

/* The events sent to one Metal and not yet taken by its core. */
typedef struct queue { jweak metal; event *head, *tail; struct queue *next; } queue;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t sent = PTHREAD_COND_INITIALIZER;
static queue *queues;

/* This Metal's queue, made on first use, so that an event sent before its core began still reaches it.
   Called with the lock held. */
static queue *queueOf(JNIEnv *env, jobject metal) {
    queue *q;
    for (q = queues; q; q = q->next)
        if ((*env)->IsSameObject(env, q->metal, metal)) return q;
    q = calloc(1, sizeof *q);
    q->metal = (*env)->NewWeakGlobalRef(env, metal);
    q->next = queues;
    queues = q;
    return q;
}

/* Waits for the next event sent to this Metal. */
static event take(JNIEnv *env, jobject metal) {
    event e, *first;
    pthread_mutex_lock(&lock);
    queue *q = queueOf(env, metal);
    while (!q->head) pthread_cond_wait(&sent, &lock);
    first = q->head;
    q->head = first->next;
    if (!q->head) q->tail = NULL;
    pthread_mutex_unlock(&lock);
    e = *first;
    free(first);
    return e;
}

/* A Java exception from a call is described and cleared, and the core goes on. */
static void check(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static jmethodID method(JNIEnv *env, jobject metal, const char *name, const char *signature) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, metal), name, signature);
}

static void say(JNIEnv *env, jobject metal, const char *text) {
    (*env)->CallObjectMethod(env, metal, method(env, metal, "messageMe", "(Ljava/lang/String;)Ljava/lang/String;"),
                             (*env)->NewStringUTF(env, text));
    check(env);
}

static jint callInt(JNIEnv *env, jobject metal, const char *name) {
    jint result = (*env)->CallIntMethod(env, metal, method(env, metal, name, "()I"));
    check(env);
    return result;
}

static jfloat callFloat(JNIEnv *env, jobject metal, const char *name) {
    jfloat result = (*env)->CallFloatMethod(env, metal, method(env, metal, name, "()F"));
    check(env);
    return result;
}

JNIEXPORT jint JNICALL Java_com_galbetor_mtl_Metal_startCore(JNIEnv *env, jobject metal, jstring filename,
                                                             jstring dirname) {
    char text[1024] = "";
    const char *name = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *script = fopen(name, "r");
    if (!script) {
        snprintf(text, sizeof text, "cannot open %s", name);
        (*env)->ReleaseStringUTFChars(env, filename, name);
        say(env, metal, text);
        return -1;
    }
    (*env)->ReleaseStringUTFChars(env, filename, name);
    if (fgets(text, sizeof text, script)) text[strcspn(text, "\r\n")] = 0;
    fclose(script);
    say(env, metal, text);
    (*env)->CallIntMethod(env, metal, method(env, metal, "setAccelerometer", "(F)I"), 50.0f);
    check(env);
    for (;;) {
        event e = take(env, metal);
        (*env)->PushLocalFrame(env, 16);
        snprintf(text, sizeof text, "event %d %d %d", e.code, e.x, e.y);
        say(env, metal, text);
        if (e.code == 4) {
            int w = callInt(env, metal, "getWith"), h = callInt(env, metal, "getHeight");
            int orientation = callInt(env, metal, "getOrientation");
            float ax = callFloat(env, metal, "accGetX"), ay = callFloat(env, metal, "accGetY");
            snprintf(text, sizeof text, "frame %d %d %d %g %g %g", w, h, orientation, ax, ay,
                     callFloat(env, metal, "accGetZ"));
            say(env, metal, text);
            jobject bitmap = (*env)->CallObjectMethod(env, metal,
                                                      method(env, metal, "getBitmap", "()Landroid/graphics/Bitmap;"));
            check(env);
            callInt(env, metal, bitmap ? "blit" : "requestDrawFrame");
        }
        (*env)->PopLocalFrame(env, NULL);
    }
}

JNIEXPORT jint JNICALL Java_com_galbetor_mtl_Metal_hwindowSend(JNIEnv *env, jobject metal, jint code, jint x,
                                                               jint y) {
    event *e = malloc(sizeof *e);
    e->code = code;
    e->x = x;
    e->y = y;
    e->next = NULL;
    pthread_mutex_lock(&lock);
    queue *q = queueOf(env, metal);
    if (q->tail) q->tail->next = e;
    else q->head = e;
    q->tail = e;
    pthread_cond_broadcast(&sent);
    pthread_mutex_unlock(&lock);
    return 0;
}

/* A renderer is not rebuilt: a frame is only said. */
JNIEXPORT jint JNICALL Java_com_galbetor_mtl_Metal_drawFrame(JNIEnv *env, jobject metal, jint w, jint h,
                                                             jint refresh) {
    char text[64];
    snprintf(text, sizeof text, "draw %d %d %d", w, h, refresh);
    say(env, metal, text);
    return 0;
}
