/*
 * Stand-in for the app's native "ffmpeg" library (the JNI side of com.pridanex.cos.FFmpegKit):
 * run() hands the command line to Debian's ffmpeg program (argv[0] is "ffmpeg"), reads the
 * "time=" progress it writes to stderr, calls the static FFmpegKit.onProgress(int) with the
 * seconds done, and returns its exit code; quit() stops the running one.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <signal.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/types.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pid_t running = 0;

/* "time=HH:MM:SS.cc" in one line of ffmpeg's stderr: whole seconds, or -1 (none, N/A, negative) */
static int seconds_in(const char *line) {
    const char *t = strstr(line, "time=");
    int h, m, s;
    if (t == NULL || sscanf(t + 5, "%d:%d:%d", &h, &m, &s) != 3 || t[5] == '-') {
        return -1;
    }
    return h * 3600 + m * 60 + s;
}

JNIEXPORT jint JNICALL Java_com_pridanex_cos_FFmpegKit_run(JNIEnv *env, jclass cls, jobjectArray cmd) {
    jmethodID onProgress = (*env)->GetStaticMethodID(env, cls, "onProgress", "(I)V");
    int argc = (*env)->GetArrayLength(env, cmd);
    char **argv = calloc(argc + 2, sizeof(char *));
    int i;
    for (i = 0; i < argc; i++) {
        jstring s = (jstring) (*env)->GetObjectArrayElement(env, cmd, i);
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        argv[i] = strdup(c);
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }

    int fds[2];
    if (pipe(fds) != 0) {
        return -1;
    }
    posix_spawn_file_actions_t fa;
    posix_spawn_file_actions_init(&fa);
    posix_spawn_file_actions_addopen(&fa, 0, "/dev/null", O_RDONLY, 0);
    posix_spawn_file_actions_adddup2(&fa, fds[1], 2);
    posix_spawn_file_actions_addclose(&fa, fds[0]);
    posix_spawn_file_actions_addclose(&fa, fds[1]);

    pid_t pid;
    pthread_mutex_lock(&lock);
    int err = posix_spawnp(&pid, "ffmpeg", &fa, NULL, argv, environ);
    if (err == 0) {
        running = pid;
    }
    pthread_mutex_unlock(&lock);
    posix_spawn_file_actions_destroy(&fa);
    close(fds[1]);
    for (i = 0; i < argc; i++) {
        free(argv[i]);
    }
    free(argv);
    if (err != 0) {
        close(fds[0]);
        return -1;
    }

    /* ffmpeg ends each progress line with '\r', log lines with '\n' */
    char line[4096];
    size_t len = 0;
    char buf[1024];
    ssize_t n;
    while ((n = read(fds[0], buf, sizeof(buf))) > 0) {
        for (i = 0; i < n; i++) {
            if (buf[i] == '\r' || buf[i] == '\n' || len == sizeof(line) - 1) {
                line[len] = 0;
                len = 0;
                int sec = seconds_in(line);
                if (sec >= 0 && onProgress != NULL) {
                    (*env)->CallStaticVoidMethod(env, cls, onProgress, sec);
                    if ((*env)->ExceptionCheck(env)) {
                        (*env)->ExceptionClear(env);
                    }
                }
            } else {
                line[len++] = buf[i];
            }
        }
    }
    close(fds[0]);

    int status = 0;
    while (waitpid(pid, &status, 0) < 0 && errno == EINTR) {
    }
    pthread_mutex_lock(&lock);
    running = 0;
    pthread_mutex_unlock(&lock);
    if (WIFEXITED(status)) {
        return WEXITSTATUS(status);
    }
    return 128 + WTERMSIG(status);
}

JNIEXPORT jint JNICALL Java_com_pridanex_cos_FFmpegKit_quit(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&lock);
    pid_t pid = running;
    if (pid != 0) {
        kill(pid, SIGTERM);
    }
    pthread_mutex_unlock(&lock);
    return pid != 0 ? 0 : -1;
}
