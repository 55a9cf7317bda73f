/*
 * libsignalhandler: the native half of com.jalroren.nativecrashtracker.NativeCrashHandler. It
 * catches the fatal signals, hands NativeCrashHandler.dumpSignalCrash the signal's name, a reason
 * and the native frames, then puts the previous actions back and raises the signal again.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <signal.h>
#include <stdio.h>
#include <stdint.h>
#include <string.h>
#include <unwind.h>

static const int SIGNALS[] = {SIGSEGV, SIGABRT, SIGBUS, SIGFPE, SIGILL};
#define SIGNAL_COUNT (sizeof(SIGNALS) / sizeof(SIGNALS[0]))
#define MAX_FRAMES 64

static JavaVM *java_vm;
static jclass handler_class;
static jmethodID dump_method;
static struct sigaction previous_actions[SIGNAL_COUNT];
static int registered;

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved) {
    java_vm = vm;
    return JNI_VERSION_1_6;
}

static const char *signal_name(int sig) {
    switch (sig) {
        case SIGSEGV: return "SIGSEGV";
        case SIGABRT: return "SIGABRT";
        case SIGBUS: return "SIGBUS";
        case SIGFPE: return "SIGFPE";
        case SIGILL: return "SIGILL";
        default: return "UNKNOWN";
    }
}

struct frames {
    char *text;
    size_t size;
    size_t used;
    int count;
};

static _Unwind_Reason_Code add_frame(struct _Unwind_Context *context, void *arg) {
    struct frames *frames = arg;
    uintptr_t pc = _Unwind_GetIP(context);
    if (pc == 0 || frames->count >= MAX_FRAMES || frames->used >= frames->size - 1) {
        return _URC_END_OF_STACK;
    }
    Dl_info info;
    const char *library = "?", *symbol = "?";
    uintptr_t offset = 0;
    if (dladdr((void *) pc, &info) != 0) {
        library = info.dli_fname ? info.dli_fname : "?";
        symbol = info.dli_sname ? info.dli_sname : "?";
        offset = pc - (uintptr_t) (info.dli_saddr ? info.dli_saddr : info.dli_fbase);
    }
    int written = snprintf(frames->text + frames->used, frames->size - frames->used,
                           "%s#%02d pc %p %s (%s+%lu)", frames->count ? "\n" : "", frames->count,
                           (void *) pc, library, symbol, (unsigned long) offset);
    if (written > 0) {
        frames->used += (size_t) written;
    }
    frames->count++;
    return _URC_NO_REASON;
}

static void restore_actions(void) {
    if (!registered) {
        return;
    }
    for (size_t i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(SIGNALS[i], &previous_actions[i], NULL);
    }
    registered = 0;
}

static void on_signal(int sig, siginfo_t *info, void *ucontext) {
    JNIEnv *env = NULL;
    if (java_vm != NULL && handler_class != NULL &&
        (*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL) == JNI_OK) {
        char reason[160];
        snprintf(reason, sizeof(reason), "signal %d (%s), code %d, fault addr %p", sig,
                 signal_name(sig), info ? info->si_code : 0, info ? info->si_addr : NULL);
        static char stack[8192];
        struct frames frames = {stack, sizeof(stack), 0, 0};
        stack[0] = '\0';
        _Unwind_Backtrace(add_frame, &frames);

        (*env)->CallStaticVoidMethod(env, handler_class, dump_method,
                                     (*env)->NewStringUTF(env, signal_name(sig)),
                                     (*env)->NewStringUTF(env, reason),
                                     (*env)->NewStringUTF(env, stack));
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
        }
    }
    restore_actions();
    raise(sig);
}

JNIEXPORT void JNICALL
Java_com_jalroren_nativecrashtracker_NativeCrashHandler_registerSignalHandlers(JNIEnv *env, jobject self) {
    if (registered) {
        return;
    }
    if (handler_class == NULL) {
        handler_class = (*env)->NewGlobalRef(env, (*env)->GetObjectClass(env, self));
        dump_method = (*env)->GetStaticMethodID(env, handler_class, "dumpSignalCrash",
                                                "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    }
    struct sigaction action;
    memset(&action, 0, sizeof(action));
    action.sa_sigaction = on_signal;
    action.sa_flags = SA_SIGINFO;
    sigemptyset(&action.sa_mask);
    for (size_t i = 0; i < SIGNAL_COUNT; i++) {
        sigaction(SIGNALS[i], &action, &previous_actions[i]);
    }
    registered = 1;
}

JNIEXPORT void JNICALL
Java_com_jalroren_nativecrashtracker_NativeCrashHandler_unregisterSignalHandlers(JNIEnv *env, jobject self) {
    restore_actions();
}

JNIEXPORT void JNICALL
Java_com_jalroren_nativecrashtracker_NativeCrashHandler_testSignalCrashJNI(JNIEnv *env, jobject self) {
    volatile int *address = NULL;
    *address = 42;
}
