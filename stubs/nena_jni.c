/*
 * STAND-IN for the native benchmark engine libnena_jni.so, a GPU renderer that is not rebuilt
 * here. It implements every native method of se.valranor.jni.NativeLib and
 * se.valranor.nenamark1.NenaMarkLib, draws nothing, and runs a fixed number of frames through
 * the four parts the trace names (cube, reflection, shadow, normal), timed by its own clock.
 * After the last frame it reports the score, its own GL names, its load and run times and the
 * per-frame trace through NenaMarkLib.Callback.onFinished. Each step prints a line to
 * System.out, prefixed with the calling thread's name, so a run can be followed.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PARTS 4
#define FRAMES_PER_PART 45
#define FRAMES (PARTS * FRAMES_PER_PART)

static const char *DATA_ASSET = "engine/scene.txt";
static const char *SOUND_ASSET = "engine/effect.wav";
static const int PROP_GAIN = 2; /* SoundResource.PROP_GAIN */

typedef struct {
  jobject reader, callback;
  int fpsMeter, frame, finished;
  long long loadMs, startNs;
  jint frames[FRAMES], part[FRAMES], meta[FRAMES];
  jlong walltimes[FRAMES], rendertimes[FRAMES], cputimes[FRAMES];
} Engine;

static Engine **engines;
static int engineCount;
static pthread_mutex_t tableLock = PTHREAD_MUTEX_INITIALIZER;

static long long nowNs(clockid_t clock) {
  struct timespec ts;
  clock_gettime(clock, &ts);
  return ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* Prints "[thread] message" through System.out. */
static void say(JNIEnv *env, const char *fmt, ...) {
  char msg[512], line[640];
  va_list ap;
  va_start(ap, fmt);
  vsnprintf(msg, sizeof msg, fmt, ap);
  va_end(ap);
  jclass threadClass = (*env)->FindClass(env, "java/lang/Thread");
  jobject thread = (*env)->CallStaticObjectMethod(env, threadClass,
      (*env)->GetStaticMethodID(env, threadClass, "currentThread", "()Ljava/lang/Thread;"));
  jstring name = (*env)->CallObjectMethod(env, thread,
      (*env)->GetMethodID(env, threadClass, "getName", "()Ljava/lang/String;"));
  const char *cname = (*env)->GetStringUTFChars(env, name, NULL);
  snprintf(line, sizeof line, "nena_jni [%s] %s", cname, msg);
  (*env)->ReleaseStringUTFChars(env, name, cname);
  jclass systemClass = (*env)->FindClass(env, "java/lang/System");
  jobject out = (*env)->GetStaticObjectField(env, systemClass,
      (*env)->GetStaticFieldID(env, systemClass, "out", "Ljava/io/PrintStream;"));
  (*env)->CallVoidMethod(env, out,
      (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V"),
      (*env)->NewStringUTF(env, line));
}

/* The engine a handle names, or NULL for 0 or a freed handle. */
static Engine *lookup(jlong handle) {
  Engine *e = NULL;
  pthread_mutex_lock(&tableLock);
  if (handle > 0 && handle <= engineCount)
    e = engines[handle - 1];
  pthread_mutex_unlock(&tableLock);
  return e;
}

JNIEXPORT jobject JNICALL Java_se_valranor_nenamark1_NenaMarkLib_create(
    JNIEnv *env, jclass libClass, jobject reader, jobject callback) {
  Engine *e = calloc(1, sizeof *e);
  e->reader = (*env)->NewGlobalRef(env, reader);
  e->callback = (*env)->NewGlobalRef(env, callback);
  pthread_mutex_lock(&tableLock);
  engines = realloc(engines, (engineCount + 1) * sizeof *engines);
  engines[engineCount++] = e;
  jint handle = engineCount;
  pthread_mutex_unlock(&tableLock);
  say(env, "create: instance %d", handle);
  return (*env)->NewObject(env, libClass, (*env)->GetMethodID(env, libClass, "<init>", "(I)V"), handle);
}

static void dropRefs(JNIEnv *env, Engine *e) {
  if (e->reader) (*env)->DeleteGlobalRef(env, e->reader);
  if (e->callback) (*env)->DeleteGlobalRef(env, e->callback);
  e->reader = e->callback = NULL;
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_releaseInternals(JNIEnv *env, jobject self, jlong h) {
  Engine *e = lookup(h);
  if (e) dropRefs(env, e);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_dealloc(JNIEnv *env, jobject self, jlong h) {
  Engine *e = lookup(h);
  if (!e) return;
  dropRefs(env, e);
  pthread_mutex_lock(&tableLock);
  engines[h - 1] = NULL;
  pthread_mutex_unlock(&tableLock);
  free(e);
}

/* Reads the scene asset through the ResourceCallback and plays the start sound through the
 * AudioResource statics. A Java exception is left pending for the caller. */
JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_initializeGL(JNIEnv *env, jobject self, jlong h) {
  Engine *e = lookup(h);
  if (!e || !e->reader) return;
  long long t0 = nowNs(CLOCK_MONOTONIC);
  jclass readerClass = (*env)->GetObjectClass(env, e->reader);
  jstring path = (*env)->NewStringUTF(env, DATA_ASSET);
  jlong size = (*env)->CallLongMethod(env, e->reader,
      (*env)->GetMethodID(env, readerClass, "getResourceSize", "(Ljava/lang/String;)J"), path);
  if ((*env)->ExceptionCheck(env)) return;
  int parts = 0;
  if (size > 0) {
    char *data = calloc(1, size + 1);
    jobject buffer = (*env)->NewDirectByteBuffer(env, data, size);
    (*env)->CallVoidMethod(env, e->reader, (*env)->GetMethodID(env, readerClass, "loadResource",
        "(Ljava/lang/String;Ljava/nio/ByteBuffer;)V"), path, buffer);
    for (char *line = strtok(data, "\n"); line; line = strtok(NULL, "\n"))
      if (line[0] != '#') parts++;
    free(data);
    if ((*env)->ExceptionCheck(env)) return;
  }
  say(env, "initializeGL: %s is %lld bytes, %d parts", DATA_ASSET, (long long) size, parts);

  jclass audio = (*env)->FindClass(env, "se/valranor/jni/AudioResource");
  jint sound = (*env)->CallStaticIntMethod(env, audio,
      (*env)->GetStaticMethodID(env, audio, "load", "(Ljava/lang/String;)I"),
      (*env)->NewStringUTF(env, SOUND_ASSET));
  if ((*env)->ExceptionCheck(env)) return;
  (*env)->CallStaticIntMethod(env, audio,
      (*env)->GetStaticMethodID(env, audio, "setPropertyf", "(IIF)I"), sound, PROP_GAIN, 0.5f);
  if ((*env)->ExceptionCheck(env)) return;
  (*env)->CallStaticIntMethod(env, audio, (*env)->GetStaticMethodID(env, audio, "play", "(I)I"), sound);
  if ((*env)->ExceptionCheck(env)) return;
  e->loadMs = (nowNs(CLOCK_MONOTONIC) - t0) / 1000000;
  say(env, "initializeGL: sound %s is %d", SOUND_ASSET, sound);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_resize(JNIEnv *env, jobject self, jlong h, jint w, jint ht) {
  if (lookup(h)) say(env, "resize: %d x %d", w, ht);
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_simulate(JNIEnv *env, jobject self, jlong h, jfloat dt) {
  /* The stand-in has no scene to move: frames follow the render calls. */
}

static jintArray ints(JNIEnv *env, const jint *src, int n) {
  jintArray a = (*env)->NewIntArray(env, n);
  (*env)->SetIntArrayRegion(env, a, 0, n, src);
  return a;
}

static jlongArray longs(JNIEnv *env, const jlong *src, int n) {
  jlongArray a = (*env)->NewLongArray(env, n);
  (*env)->SetLongArrayRegion(env, a, 0, n, src);
  return a;
}

/* Hands the finished run to NenaMarkLib.Callback.onFinished. */
static void finish(JNIEnv *env, Engine *e, long long runNs) {
  float score = FRAMES / (runNs / 1e9f);
  char load[32], run[32];
  snprintf(load, sizeof load, "%lld", e->loadMs);
  snprintf(run, sizeof run, "%lld", runNs / 1000000);
  const char *info[] = { "gl-vendor", "nena_jni stand-in", "gl-renderer", "no GPU (stand-in)",
      "gl-version", "OpenGL ES 2.0 (stand-in)", "time-load", load, "time-run", run };
  int n = sizeof info / sizeof info[0];
  jobjectArray extraInfo = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
  for (int i = 0; i < n; i++)
    (*env)->SetObjectArrayElement(env, extraInfo, i, (*env)->NewStringUTF(env, info[i]));
  jint column[PARTS][FRAMES];
  for (int p = 0; p < PARTS; p++)
    for (int i = 0; i < FRAMES; i++)
      column[p][i] = e->part[i] == p;
  say(env, "finished: %d frames in %lld ms, score %.1f", FRAMES, runNs / 1000000, score);
  jclass cbClass = (*env)->GetObjectClass(env, e->callback);
  (*env)->CallVoidMethod(env, e->callback, (*env)->GetMethodID(env, cbClass, "onFinished",
      "(F[Ljava/lang/String;[I[J[J[J[I[I[I[I[I)V"), score, extraInfo,
      ints(env, e->frames, FRAMES), longs(env, e->walltimes, FRAMES), longs(env, e->rendertimes, FRAMES),
      longs(env, e->cputimes, FRAMES), ints(env, column[0], FRAMES), ints(env, column[1], FRAMES),
      ints(env, column[2], FRAMES), ints(env, column[3], FRAMES), ints(env, e->meta, FRAMES));
}

/* Records frame after frame; the call after the last frame ends the run, so the elapsed time
 * covers every recorded frame. Times are in nanoseconds. */
JNIEXPORT jboolean JNICALL Java_se_valranor_jni_NativeLib_render(JNIEnv *env, jobject self, jlong h) {
  Engine *e = lookup(h);
  if (!e || e->finished) return JNI_TRUE;
  long long start = nowNs(CLOCK_MONOTONIC);
  if (e->frame == 0) e->startNs = start;
  if (e->frame == FRAMES) {
    e->finished = 1;
    if (e->callback) finish(env, e, start - e->startNs);
    return JNI_TRUE;
  }
  int i = e->frame++;
  e->frames[i] = i;
  e->part[i] = i / FRAMES_PER_PART;
  e->meta[i] = e->fpsMeter;
  e->walltimes[i] = start - e->startNs;
  e->cputimes[i] = nowNs(CLOCK_PROCESS_CPUTIME_ID);
  e->rendertimes[i] = nowNs(CLOCK_MONOTONIC) - start;
  return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_se_valranor_jni_NativeLib_onKeyDown(JNIEnv *env, jobject self, jlong h, jint key) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_se_valranor_jni_NativeLib_onKeyUp(JNIEnv *env, jobject self, jlong h, jint key) {
  return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_se_valranor_jni_NativeLib_onTouch(
    JNIEnv *env, jobject self, jlong h, jint action, jlong time, jfloat x, jfloat y) {
  say(env, "touch: action %d time %lld x %.1f y %.1f", action, (long long) time, x, y);
  return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_se_valranor_jni_NativeLib_debugLog(JNIEnv *env, jclass c, jstring message) {
  const char *m = (*env)->GetStringUTFChars(env, message, NULL);
  say(env, "debug: %s", m);
  (*env)->ReleaseStringUTFChars(env, message, m);
}

JNIEXPORT void JNICALL Java_se_valranor_nenamark1_NenaMarkLib_sendCommand(
    JNIEnv *env, jobject self, jlong h, jstring command) {
  Engine *e = lookup(h);
  const char *c = (*env)->GetStringUTFChars(env, command, NULL);
  if (e && strcmp(c, "toggleFps") == 0) e->fpsMeter = !e->fpsMeter;
  say(env, "command: %s", c);
  (*env)->ReleaseStringUTFChars(env, command, c);
}

JNIEXPORT void JNICALL Java_se_valranor_nenamark1_NenaMarkLib_updateOrientationTarget(
    JNIEnv *env, jobject self, jlong h, jfloat yaw) {
  /* The stand-in draws no scene to turn. */
}
