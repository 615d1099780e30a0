/*
 * Stand-in for the game's native code (libcocos2dcpp.so): every native method of the app's
 * classes logs its name and arguments through android.util.Log with the tag "game".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define BEGIN(name) char *buffer; size_t size; FILE *f = open_memstream(&buffer, &size); fprintf(f, "%s(", name)
#define END fputc(')', f); fclose(f); logLine(env, buffer); free(buffer)

static void logLine(JNIEnv *env, const char *line) {
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, line));
}

static void putString(JNIEnv *env, FILE *f, const char *separator, jstring value) {
    fputs(separator, f);
    if (value == NULL) {
        fputs("null", f);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    fputs(chars, f);
    (*env)->ReleaseStringUTFChars(env, value, chars);
}

/* Logs name(first) or, with a second string, name(first, second). */
static void logStrings(JNIEnv *env, const char *name, jstring first, jstring second, int count) {
    BEGIN(name);
    putString(env, f, "", first);
    if (count == 2) {
        putString(env, f, ", ", second);
    }
    END;
}

JNIEXPORT void JNICALL Java_com_mellatix_chanrio_AppActivity_onReceiveInGameNotification(JNIEnv *env, jobject self, jstring message) {
    logStrings(env, "onReceiveInGameNotification", message, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_mellatix_chanrio_AppActivity_onReceivePartyStartedNotification(JNIEnv *env, jobject self, jstring message, jstring name, jstring avatarCoordinates, jint partyTheme) {
    BEGIN("onReceivePartyStartedNotification");
    putString(env, f, "", message);
    putString(env, f, ", ", name);
    putString(env, f, ", ", avatarCoordinates);
    fprintf(f, ", %d", partyTheme);
    END;
}

JNIEXPORT void JNICALL Java_com_mellatix_chanrio_AppActivity_onFinishFetchProductInfo(JNIEnv *env, jobject self, jstring json) {
    logStrings(env, "onFinishFetchProductInfo", json, NULL, 1);
}

JNIEXPORT void JNICALL Java_com_mellatix_chanrio_AppActivity_onFinishPurchase(JNIEnv *env, jobject self, jint code) {
    BEGIN("onFinishPurchase");
    fprintf(f, "%d", code);
    END;
}

JNIEXPORT void JNICALL Java_com_mellatix_chanrio_AppActivity_sendPurchaseVerification(JNIEnv *env, jobject self, jstring purchaseData, jboolean isNewPurchase) {
    BEGIN("sendPurchaseVerification");
    putString(env, f, "", purchaseData);
    fputs(isNewPurchase ? ", true" : ", false", f);
    END;
}

JNIEXPORT void JNICALL Java_com_mellatix_chanrio_AppActivity_trackPurchaseEvent(JNIEnv *env, jobject self, jobjectArray productIds) {
    BEGIN("trackPurchaseEvent");
    jsize count = productIds == NULL ? 0 : (*env)->GetArrayLength(env, productIds);
    for (jsize i = 0; i < count; i++) {
        putString(env, f, i == 0 ? "" : ", ", (jstring) (*env)->GetObjectArrayElement(env, productIds, i));
    }
    END;
}

JNIEXPORT void JNICALL Java_jp_obnotia_vampcocos2dx_VAMPWrapper_callLoadStart(JNIEnv *env, jobject self, jstring placementId, jstring network) {
    logStrings(env, "callLoadStart", placementId, network, 2);
}

JNIEXPORT void JNICALL Java_jp_obnotia_vampcocos2dx_VAMPWrapper_callLoadResult(JNIEnv *env, jobject self, jstring placementId, jboolean result, jstring network, jstring adId) {
    BEGIN("callLoadResult");
    putString(env, f, "", placementId);
    fputs(result ? ", true" : ", false", f);
    putString(env, f, ", ", network);
    putString(env, f, ", ", adId);
    END;
}

JNIEXPORT void JNICALL Java_jp_obnotia_vampcocos2dx_VAMPWrapper_callReceive(JNIEnv *env, jobject self, jstring placementId, jstring network) {
    logStrings(env, "callReceive", placementId, network, 2);
}

JNIEXPORT void JNICALL Java_jp_obnotia_vampcocos2dx_VAMPWrapper_callFail(JNIEnv *env, jobject self, jstring placementId, jint code, jstring message) {
    BEGIN("callFail");
    putString(env, f, "", placementId);
    fprintf(f, ", %d", code);
    putString(env, f, ", ", message);
    END;
}

JNIEXPORT void JNICALL Java_jp_obnotia_vampcocos2dx_VAMPWrapper_callComplete(JNIEnv *env, jobject self, jstring placementId, jstring network) {
    logStrings(env, "callComplete", placementId, network, 2);
}

JNIEXPORT void JNICALL Java_jp_obnotia_vampcocos2dx_VAMPWrapper_callClose(JNIEnv *env, jobject self, jstring placementId, jstring network) {
    logStrings(env, "callClose", placementId, network, 2);
}

JNIEXPORT void JNICALL Java_jp_obnotia_vampcocos2dx_VAMPWrapper_callExpired(JNIEnv *env, jobject self, jstring placementId) {
    logStrings(env, "callExpired", placementId, NULL, 1);
}

JNIEXPORT void JNICALL Java_jp_obnotia_vampcocos2dx_VAMPWrapper_callGetCountryCode(JNIEnv *env, jclass type, jstring countryCode) {
    logStrings(env, "callGetCountryCode", countryCode, NULL, 1);
}
