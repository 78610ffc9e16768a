/*
 * Stand-in for liblivestreaming, the native encoder and RTMP sender behind
 * com.netease.LSMediaCapture.lsMediaNative (a device library that can't be had).
 * It encodes and transmits nothing: each processed frame becomes a packet of the size the configured
 * bitrate gives, stamped with its media time; packets leave in real time by those stamps, and the
 * counters of what left feed GetStaticsData. A full queue makes the producer wait, as a real encoder does.
 * Built by gcc during the Maven build (pom.xml), loaded by LibraryLoader.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define QCAP 32
#define WAIT_MS 100
#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_netease_LSMediaCapture_lsMediaNative_##name

typedef struct {
    int inited, bitrate, rate;   /* rate: frames per second (video) or samples per second (audio) */
    long base, units;            /* start of media time (ms), frames or samples encoded so far */
    long pts[QCAP]; int size[QCAP], head, count;
    long encoded, sent, packets; /* bytes and packets in the current statistics window */
} stream;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static stream video, audio;
static int out_open, channels = 1, enc_w, enc_h;
static long window_start;

static long now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_REALTIME, &t);
    return t.tv_sec * 1000L + t.tv_nsec / 1000000L;
}

static void wait_until(long ms) {
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    pthread_cond_timedwait(&changed, &lock, &t);
}

static void reset(stream *s) {
    s->head = s->count = 0;
    s->units = 0;
    s->base = now_ms();
    s->encoded = s->sent = s->packets = 0;
}

/* Queues one encoded packet; waits while the queue is full, and drops the packet if it stays full. */
static void enqueue(stream *s, int size, long pts) {
    long deadline = now_ms() + WAIT_MS;
    while (s->count == QCAP && s->inited && now_ms() < deadline) wait_until(deadline);
    if (s->count == QCAP || !s->inited) return;
    int i = (s->head + s->count) % QCAP;
    s->pts[i] = pts;
    s->size[i] = size;
    s->count++;
    s->encoded += size;
    pthread_cond_broadcast(&changed);
}

/* Sends the next packet once its media time has come: 0 sent, 1 nothing due yet, -1 no output open. */
static int send_packet(stream *s) {
    pthread_mutex_lock(&lock);
    long deadline = now_ms() + WAIT_MS;
    int ret = 1;
    while (now_ms() < deadline) {
        if (out_open && s->count > 0 && s->base + s->pts[s->head] <= now_ms()) {
            s->sent += s->size[s->head];
            s->packets++;
            s->head = (s->head + 1) % QCAP;
            s->count--;
            ret = 0;
            pthread_cond_broadcast(&changed);
            break;
        }
        long due = out_open && s->count > 0 ? s->base + s->pts[s->head] : deadline;
        wait_until(due < deadline ? due : deadline);
    }
    if (ret && !out_open) ret = -1;
    pthread_mutex_unlock(&lock);
    return ret;
}

static int locked_int(int value) { pthread_mutex_unlock(&lock); return value; }

/* Width and height of a PNG file (its IHDR chunk), or -1 when it can't be read as one. */
static int png_size(const char *path, int *w, int *h) {
    unsigned char b[24];
    FILE *f = fopen(path, "rb");
    if (!f) return -1;
    size_t n = fread(b, 1, sizeof b, f);
    fclose(f);
    if (n < sizeof b || memcmp(b, "\x89PNG", 4) != 0) return -1;
    *w = b[16] << 24 | b[17] << 16 | b[18] << 8 | b[19];
    *h = b[20] << 24 | b[21] << 16 | b[22] << 8 | b[23];
    return 0;
}

JNI(jint, InitOutMedia)(JNIEnv *env, jclass c, jstring url, jint type, jint quality, jint option) {
    if (!url) return -1;
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    int bad = u[0] == 0 || (type == 1 && strncmp(u, "rtmp://", 7) != 0);
    (*env)->ReleaseStringUTFChars(env, url, u);
    if (bad) return -1;
    pthread_mutex_lock(&lock);
    out_open = 1;
    reset(&video);
    reset(&audio);
    window_start = now_ms();
    return locked_int(0);
}

JNI(jint, UnInitOutMedia)(JNIEnv *env, jclass c, jboolean now) {
    pthread_mutex_lock(&lock);
    stream *all[] = { &video, &audio };
    for (int i = 0; i < 2; i++) {
        stream *s = all[i];
        for (; !now && s->count; s->count--) { /* flush: what is queued still leaves */
            s->sent += s->size[s->head];
            s->packets++;
            s->head = (s->head + 1) % QCAP;
        }
        s->count = 0;
    }
    out_open = 0;
    pthread_cond_broadcast(&changed);
    return locked_int(0);
}

JNI(jint, InitVideo)(JNIEnv *env, jclass c, jint pw, jint ph, jint ew, jint eh, jint bitrate, jint fps, jint mode,
                     jboolean mirror, jboolean watermark, jstring path, jint x, jint y, jint qi, jint t1, jint s1,
                     jint t2, jint s2, jint t3, jint s3, jint t4, jint qos, jboolean multi) {
    if (pw <= 0 || ph <= 0 || ew <= 0 || eh <= 0 || bitrate <= 0 || fps <= 0) return -1;
    if (watermark) {
        if (!path) return -4;
        int w, h;
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        int ret = png_size(p, &w, &h);
        (*env)->ReleaseStringUTFChars(env, path, p);
        if (ret) return -2;
        if (x < 0 || y < 0 || x + w > ew || y + h > eh) return -3;
    }
    pthread_mutex_lock(&lock);
    reset(&video);
    video.inited = 1;
    video.bitrate = bitrate;
    video.rate = fps;
    enc_w = ew;
    enc_h = eh;
    return locked_int(0);
}

JNI(jint, VideoProcess)(JNIEnv *env, jclass c, jbyteArray frame, jint w, jint stride, jint h, jint ew, jint eh,
                        jint mode, jint n, jboolean mirror) {
    if (!frame || (*env)->GetArrayLength(env, frame) < w * h * 3 / 2) return -1;
    pthread_mutex_lock(&lock);
    if (!video.inited) return locked_int(-1);
    enqueue(&video, video.bitrate / 8 / video.rate, video.units++ * 1000 / video.rate);
    return locked_int(0);
}

JNI(jint, InitAudio)(JNIEnv *env, jclass c, jint channel_config, jint sample_rate, jint bitrate, jint encoding,
                     jint codec, jboolean multi) {
    if (encoding != 2 || bitrate <= 0 || (sample_rate != 8000 && sample_rate != 16000 && sample_rate != 22050
                                          && sample_rate != 44100 && sample_rate != 48000)) return -1;
    pthread_mutex_lock(&lock);
    reset(&audio);
    audio.inited = 1;
    audio.bitrate = bitrate;
    audio.rate = sample_rate;
    channels = channel_config == 12 ? 2 : 1; /* AudioFormat.CHANNEL_IN_STEREO, else mono */
    return locked_int(0);
}

JNI(jint, AudioProcess)(JNIEnv *env, jclass c, jbyteArray pcm, jint bytes) {
    if (!pcm || bytes <= 0 || (*env)->GetArrayLength(env, pcm) < bytes) return -1;
    pthread_mutex_lock(&lock);
    if (!audio.inited) return locked_int(-1);
    long samples = bytes / (2 * channels);
    enqueue(&audio, (int) ((long) audio.bitrate / 8 * samples / audio.rate), audio.units * 1000 / audio.rate);
    audio.units += samples;
    return locked_int(0);
}

/* Background music mixed into the microphone's sound: it adds no packets of its own. */
JNI(jint, MixAudioProcess)(JNIEnv *env, jclass c, jbyteArray pcm, jint len, jboolean mix, jint vol) {
    if (!pcm || len < 0 || vol < 0) return -1;
    pthread_mutex_lock(&lock);
    return locked_int(audio.inited ? 0 : -1);
}

JNI(jint, AudioSendPacket)(JNIEnv *env, jclass c) { return send_packet(&audio); }

JNI(jint, VideoSendPacket)(JNIEnv *env, jclass c) { return send_packet(&video); }

static jint release(stream *s) {
    pthread_mutex_lock(&lock);
    s->inited = 0;
    s->count = 0;
    pthread_cond_broadcast(&changed);
    return locked_int(0);
}

JNI(jint, SetReleaseAudio)(JNIEnv *env, jclass c) { return release(&audio); }
JNI(jint, ReleaseAudio)(JNIEnv *env, jclass c) { return release(&audio); }
JNI(jint, SetReleaseVideo)(JNIEnv *env, jclass c) { return release(&video); }
JNI(jint, ReleaseVideo)(JNIEnv *env, jclass c) { return release(&video); }

JNI(jint, PauseSingleStream)(JNIEnv *env, jclass c) { return 0; }
JNI(jint, ResumeSingleStream)(JNIEnv *env, jclass c) { return 0; }

JNI(jint, SetGraffitiData)(JNIEnv *env, jclass c, jintArray rgba, jint w, jint h, jint left, jint top, jboolean full) {
    if (!rgba || w <= 0 || h <= 0 || (*env)->GetArrayLength(env, rgba) < w * h || left < 0 || top < 0) return -1;
    return 0;
}

JNI(jint, SetLogLevel)(JNIEnv *env, jclass c, jint level, jstring path) { return 0; }

JNI(jint, SetStatisticsInterval)(JNIEnv *env, jclass c, jint seconds) { return seconds > 0 ? 0 : -1; }

/* Fills the 23 values of lsMediaCapture.Statistics, in its field order, for the time since the last call. */
JNI(jint, GetStaticsData)(JNIEnv *env, jclass c, jintArray data) {
    if (!data || (*env)->GetArrayLength(env, data) < 23) return -1;
    jint v[23] = {0};
    pthread_mutex_lock(&lock);
    long now = now_ms(), ms = now - window_start > 0 ? now - window_start : 1;
    v[0] = (jint) (audio.encoded * 8 / ms);                   /* kbps: bits per millisecond */
    v[1] = (jint) (video.encoded * 8 / ms);
    v[2] = (jint) ((audio.sent + video.sent) * 8 / ms);
    v[3] = (jint) (audio.sent * 8 / ms);
    v[4] = (jint) (video.sent * 8 / ms);
    v[5] = v[14] = enc_w;
    v[6] = v[15] = enc_h;
    v[7] = (jint) (video.packets * 1000 / ms);
    v[12] = video.bitrate / 1000;
    v[13] = video.rate;
    v[20] = v[21] = (jint) (audio.sent + video.sent);
    audio.encoded = audio.sent = audio.packets = video.encoded = video.sent = video.packets = 0;
    window_start = now;
    pthread_mutex_unlock(&lock);
    (*env)->SetIntArrayRegion(env, data, 0, 23, v);
    return 0;
}
