/*
 * Stand-in for the native TEF payment client "clisitef" (the real library can't be had here).
 * It implements the eight natives of br.com.jaldazo.sitef.JCliSiTefI from the fields that the
 * Java side sets before each call, and calls no network: a short interactive flow that asks the
 * operator to confirm the value, pin pad calls answered from their command and arguments, and a
 * trace that appends a line to the file named.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define GO_ON 10000
#define NOT_CONFIGURED -1
#define CANCELLED -2
#define CMD_YES_NO 20

static int configured;
static int step; /* 0 no function, 1 started, 2 question asked */
static int function;
static char value[64];
static int simulatedKey, featureA, featureB;

static void getString(JNIEnv *env, jobject self, const char *name, char *out, size_t size)
{
    jstring s = (*env)->GetObjectField(env, self,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "Ljava/lang/String;"));
    out[0] = 0;
    if (s != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

static void setString(JNIEnv *env, jobject self, const char *name, const char *text)
{
    (*env)->SetObjectField(env, self,
            (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "Ljava/lang/String;"),
            (*env)->NewStringUTF(env, text));
}

static int getInt(JNIEnv *env, jobject self, const char *name)
{
    return (*env)->GetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"));
}

static void setInt(JNIEnv *env, jobject self, const char *name, int v)
{
    (*env)->SetIntField(env, self, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, "I"), v);
}

static int getStaticInt(JNIEnv *env, jobject self, const char *name)
{
    jclass c = (*env)->GetObjectClass(env, self);
    return (*env)->GetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, name, "I"));
}

static void setStaticInt(JNIEnv *env, jobject self, const char *name, int v)
{
    jclass c = (*env)->GetObjectClass(env, self);
    (*env)->SetStaticIntField(env, c, (*env)->GetStaticFieldID(env, c, name, "I"), v);
}

/* 0 when address, store and terminal are given; else 1, 2 or 3 for the first one missing. */
JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI__1ConfiguraIntSiTefInterativoEx(JNIEnv *env, jobject self)
{
    const char *fields[] = {"ip", "storeId", "terminalId"};
    char text[256];
    configured = 0;
    for (int i = 0; i < 3; i++) {
        getString(env, self, fields[i], text, sizeof text);
        if (text[0] == 0) {
            return i + 1;
        }
    }
    configured = 1;
    step = 0;
    return 0;
}

/* The strings arrive in the order of the call: the first one, in the field coupon, is the value. */
JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI__1IniciaFuncaoSiTefInterativo(JNIEnv *env, jobject self)
{
    if (!configured) {
        return NOT_CONFIGURED;
    }
    function = getStaticInt(env, self, "operation");
    getString(env, self, "coupon", value, sizeof value);
    setStaticInt(env, self, "primaryStatus", 0);
    setStaticInt(env, self, "secondaryStatus", 0);
    step = 1;
    return GO_ON;
}

/* Asks to confirm the value (command 20: the answer "0" confirms), then ends on that answer. */
JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI__1ContinuaFuncaoSiTefInterativo(JNIEnv *env, jobject self)
{
    char text[256];
    if (step == 1) {
        snprintf(text, sizeof text, "Confirma o valor %s?", value);
        setString(env, self, "buffer", text);
        setInt(env, self, "nextCommand", CMD_YES_NO);
        step = 2;
        return GO_ON;
    }
    if (step == 0) {
        return NOT_CONFIGURED;
    }
    step = 0;
    getString(env, self, "buffer", text, sizeof text);
    setInt(env, self, "nextCommand", 0);
    if (text[0] != '0') {
        return CANCELLED;
    }
    snprintf(text, sizeof text, "Funcao %d valor %s aprovada", function, value);
    setString(env, self, "buffer", text);
    return 0;
}

/* Pin pad calls: the answer names the command and its arguments; the statuses are the command
 * and the arguments' length (Bluetooth) or the port (interactive). */
static jint pinPad(JNIEnv *env, jobject self, int bluetooth)
{
    char args[256], answer[512];
    int command = getStaticInt(env, self, "pinPadCommand");
    int port = getStaticInt(env, self, "pinPadPort");
    getString(env, self, "pinPadData", args, sizeof args);
    if (bluetooth) {
        snprintf(answer, sizeof answer, "BT %d %s", command, args);
    } else {
        snprintf(answer, sizeof answer, "PP %d %s porta %d tecla %d recursos %d,%d",
                 command, args, port, simulatedKey, featureA, featureB);
    }
    setString(env, self, "pinPadData", answer);
    setStaticInt(env, self, "primaryStatus", command);
    setStaticInt(env, self, "secondaryStatus", bluetooth ? (int) strlen(args) : port);
    return 0;
}

JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI__1PinPadBTExecuta(JNIEnv *env, jobject self)
{
    return pinPad(env, self, 1);
}

JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI__1PinPadInterativo(JNIEnv *env, jobject self)
{
    return pinPad(env, self, 0);
}

JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI__1setAndroidSimulatesGetKey(JNIEnv *env, jobject self)
{
    simulatedKey = getInt(env, self, "simulateKey");
    return 0;
}

JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI__1configAndroidPinPadFeatures(JNIEnv *env, jobject self)
{
    featureA = getInt(env, self, "featureA");
    featureB = getInt(env, self, "featureB");
    return 0;
}

/* Appends a line naming the support and request files to the trace file. */
JNIEXPORT jint JNICALL Java_br_com_jaldazo_sitef_JCliSiTefI__1GeraTrace(JNIEnv *env, jobject self)
{
    char path[512], support[256], request[256];
    getString(env, self, "traceFileName", path, sizeof path);
    getString(env, self, "traceLogFileName", support, sizeof support);
    getString(env, self, "traceTmpFileName", request, sizeof request);
    FILE *f = fopen(path, "a");
    if (f == NULL) {
        return -1;
    }
    fprintf(f, "trace %s %s\n", support, request);
    fclose(f);
    return 0;
}
