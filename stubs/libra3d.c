/*
 * Stand-in for the native engine "Libra3D" and for the game's server that its initialisation asks.
 * The engine is not rebuilt here: this library only lets jp.co.obranix.entry.EsActivity's native
 * calls run. Each call writes one line to the Android log (tag "Libra3D") naming the call and its
 * int argument. onInitNDK answers with the number in the system property "libra3d.init" (default 0:
 * 0 ready, 1 communication error, any other value a newer version); a negative number makes it fail
 * with an IllegalStateException instead. Boolean calls return false.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static void logLine(JNIEnv *env, const char *call, int arg, int hasArg) {
	char text[96];
	if (hasArg)
		snprintf(text, sizeof text, "%s %d", call, arg);
	else
		snprintf(text, sizeof text, "%s", call);

	jclass log = (*env)->FindClass(env, "android/util/Log");
	if (log == NULL)
		return;
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	if (info != NULL)
		(*env)->CallStaticIntMethod(env, log, info,
				(*env)->NewStringUTF(env, "Libra3D"), (*env)->NewStringUTF(env, text));
}

static int initAnswer(JNIEnv *env) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty",
			"(Ljava/lang/String;)Ljava/lang/String;");
	jstring value = (jstring)(*env)->CallStaticObjectMethod(env, system, getProperty,
			(*env)->NewStringUTF(env, "libra3d.init"));
	if (value == NULL)
		return 0;
	const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
	int answer = atoi(chars);
	(*env)->ReleaseStringUTFChars(env, value, chars);
	return answer;
}

#define ENTRY(name) Java_jp_co_obranix_entry_EsActivity_##name

JNIEXPORT jint JNICALL ENTRY(onInitNDK)(JNIEnv *env, jclass cls, jobject activity, jint cnum) {
	logLine(env, "onInitNDK", cnum, 1);
	int answer = initAnswer(env);
	if (answer < 0)
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "Libra3D init failed");
	return answer;
}

JNIEXPORT void JNICALL ENTRY(onCreateNDK)(JNIEnv *env, jclass cls, jobject activity, jobject state) {
	logLine(env, "onCreateNDK", 0, 0);
}

JNIEXPORT void JNICALL ENTRY(onDestroyNDK)(JNIEnv *env, jclass cls, jobject activity) {
	logLine(env, "onDestroyNDK", 0, 0);
}

JNIEXPORT void JNICALL ENTRY(onStartNDK)(JNIEnv *env, jclass cls, jobject activity) {
	logLine(env, "onStartNDK", 0, 0);
}

JNIEXPORT void JNICALL ENTRY(onResumeNDK)(JNIEnv *env, jclass cls, jobject activity) {
	logLine(env, "onResumeNDK", 0, 0);
}

JNIEXPORT void JNICALL ENTRY(onPauseNDK)(JNIEnv *env, jclass cls, jobject activity) {
	logLine(env, "onPauseNDK", 0, 0);
}

JNIEXPORT jboolean JNICALL ENTRY(onKeyDownNDK)(JNIEnv *env, jclass cls, jobject activity, jint keyCode,
		jobject event) {
	logLine(env, "onKeyDownNDK", keyCode, 1);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL ENTRY(onKeyUpNDK)(JNIEnv *env, jclass cls, jobject activity, jint keyCode,
		jobject event) {
	logLine(env, "onKeyUpNDK", keyCode, 1);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL ENTRY(onNewIntentNDK)(JNIEnv *env, jclass cls, jobject activity, jobject intent) {
	logLine(env, "onNewIntentNDK", 0, 0);
}

JNIEXPORT jboolean JNICALL ENTRY(onTouchEventNDK)(JNIEnv *env, jclass cls, jobject activity, jobject event) {
	logLine(env, "onTouchEventNDK", 0, 0);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL ENTRY(onPrepareOptionsMenuNDK)(JNIEnv *env, jclass cls, jobject activity,
		jobject menu) {
	logLine(env, "onPrepareOptionsMenuNDK", 0, 0);
	return JNI_FALSE;
}

JNIEXPORT jboolean JNICALL ENTRY(onOptionsItemSelectedNDK)(JNIEnv *env, jclass cls, jobject activity,
		jobject item) {
	logLine(env, "onOptionsItemSelectedNDK", 0, 0);
	return JNI_FALSE;
}

JNIEXPORT void JNICALL ENTRY(onConfigurationChangedNDK)(JNIEnv *env, jclass cls, jobject activity,
		jobject config) {
	logLine(env, "onConfigurationChangedNDK", 0, 0);
}
