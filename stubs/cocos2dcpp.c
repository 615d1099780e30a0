/*
 * Stand-in for the game's native code (libcocos2dcpp.so): every native method of the app's
 * classes logs its name and arguments through android.util.Log with the tag "game".
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

#define BEGIN(name) char *buffer; size_t size; FILE *f = open_memstream(&buffer, &size); fputs(name "(", f)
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

JNIEXPORT void JNICALL Java_com_mellatix_chanrio_AppActivity_onReceiveInGameNotification(JNIEnv *env, jobject self, jstring message) {
    BEGIN("onReceiveInGameNotification");
    putString(env, f, "", message);
    END;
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
    BEGIN("onFinishFetchProductInfo");
    putString(env, f, "", json);
    END;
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
