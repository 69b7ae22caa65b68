/*
 * aiengine.c - a stand-in for the real native speech engine (libaiengine).
 *
 * The real library (recognition, VAD, echo cancelling, wake-up, grammar compiling, synthesis,
 * licence check, cloud connection) can't be had here, so this small replacement implements the
 * JNI functions that com.quavador.AIEngine declares. It connects to nothing. Every answer is
 * computed from what the Java side sends:
 *  - recognition "recognises" the runs of >= 4 printable UTF-8 characters in the fed bytes,
 *    or takes request.refText;
 *  - VAD calls a 10 ms frame speech when a sample reaches magnitude 2000;
 *  - echo returns the audio unchanged;
 *  - wake-up looks for the words' UTF-8 bytes in the audio;
 *  - grammar copies the ebnf text into outputPath behind a header line;
 *  - synthesis makes one tone per character and encodes it as MP3 with libmp3lame;
 *  - every licence check is refused.
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libaiengine.so aiengine.c -lmp3lame -lpthread
 */
#define _GNU_SOURCE
#include <jni.h>
#include <lame/lame.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

enum { ERR_HANDLE = -1, ERR_LICENCE = 60001, ERR_NO_EBNF, ERR_GRAM_WRITE, ERR_CORE,
       ERR_NO_TEXT, ERR_ENCODER, ERR_ARG };
enum { K_UNKNOWN, K_REC, K_VAD, K_ECHO, K_WAKE, K_GRAM, K_SYN };
enum { MAXW = 16, WMAX = 128, AUDIO_CAP = 32 << 20, FRAME = 160, LOUD = 2000 };

static const char *err_text(int code)
{
    switch (code) {
    case 0: return "no error";
    case ERR_HANDLE: return "invalid engine handle";
    case ERR_LICENCE: return "licence refused: the aiengine stand-in has no licence service and refuses every licence check";
    case ERR_NO_EBNF: return "grammar: the request has no ebnf";
    case ERR_GRAM_WRITE: return "grammar: the output path is missing or cannot be written";
    case ERR_CORE: return "core type not supported by the aiengine stand-in";
    case ERR_NO_TEXT: return "synthesis: the request has no refText";
    case ERR_ENCODER: return "synthesis: the MP3 encoder failed";
    case ERR_ARG: return "invalid argument";
    default: return NULL;
    }
}

/* ---- growable byte/string buffer ---- */
typedef struct { char *p; size_t n, cap; } sb_t;

static void sb_add(sb_t *b, const void *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->n + n + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (!p) return;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}
static void sb_str(sb_t *b, const char *s) { sb_add(b, s, strlen(s)); }
static void sb_free(sb_t *b) { free(b->p); memset(b, 0, sizeof *b); }

static void sb_json(sb_t *b, const char *s) /* s as a quoted JSON string */
{
    sb_add(b, "\"", 1);
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        char esc[8];
        if (c == '"' || c == '\\') { esc[0] = '\\'; esc[1] = (char)c; sb_add(b, esc, 2); }
        else if (c < 0x20) { snprintf(esc, sizeof esc, "\\u%04x", c); sb_str(b, esc); }
        else sb_add(b, s, 1);
    }
    sb_add(b, "\"", 1);
}

static size_t put_utf8(char *o, unsigned cp)
{
    if (cp < 0x80) { o[0] = (char)cp; return 1; }
    if (cp < 0x800) { o[0] = (char)(0xC0 | cp >> 6); o[1] = (char)(0x80 | (cp & 0x3F)); return 2; }
    if (cp < 0x10000) {
        o[0] = (char)(0xE0 | cp >> 12); o[1] = (char)(0x80 | ((cp >> 6) & 0x3F));
        o[2] = (char)(0x80 | (cp & 0x3F)); return 3;
    }
    o[0] = (char)(0xF0 | cp >> 18); o[1] = (char)(0x80 | ((cp >> 12) & 0x3F));
    o[2] = (char)(0x80 | ((cp >> 6) & 0x3F)); o[3] = (char)(0x80 | (cp & 0x3F)); return 4;
}

/* Length of the valid UTF-8 character at p (0 if invalid); its code point goes to *cp. */
static int utf8_char(const unsigned char *p, size_t n, unsigned *cp)
{
    int len = p[0] < 0x80 ? 1 : p[0] >= 0xC2 && p[0] <= 0xDF ? 2 : p[0] >= 0xE0 && p[0] <= 0xEF ? 3
            : p[0] >= 0xF0 && p[0] <= 0xF4 ? 4 : 0;
    if (!len || (size_t)len > n) return 0;
    unsigned c = len == 1 ? p[0] : p[0] & (0x7F >> len);
    for (int i = 1; i < len; i++) {
        if ((p[i] & 0xC0) != 0x80) return 0;
        c = c << 6 | (p[i] & 0x3F);
    }
    if ((len == 3 && (c < 0x800 || (c >= 0xD800 && c < 0xE000))) || (len == 4 && (c < 0x10000 || c > 0x10FFFF)))
        return 0;
    *cp = c;
    return len;
}

/* ---- minimal JSON lookup: find a key in an object, decode a string or number value ---- */
static const char *ws(const char *p) { while (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r') p++; return p; }

static const char *skip_str(const char *p) /* p at the opening quote; returns past the closing one */
{
    for (p++; *p && *p != '"'; p++)
        if (*p == '\\' && p[1]) p++;
    return *p ? p + 1 : p;
}

static const char *skip_val(const char *p)
{
    p = ws(p);
    if (*p == '"') return skip_str(p);
    if (*p == '{' || *p == '[') {
        int depth = 0;
        while (*p) {
            if (*p == '"') { p = skip_str(p); continue; }
            if (*p == '{' || *p == '[') depth++;
            else if ((*p == '}' || *p == ']') && --depth == 0) return p + 1;
            p++;
        }
        return p;
    }
    while (*p && *p != ',' && *p != '}' && *p != ']') p++;
    return p;
}

/* Value of "key" among the members of the object at obj (this level only), or NULL. */
static const char *jget(const char *obj, const char *key)
{
    if (!obj || *(obj = ws(obj)) != '{') return NULL;
    size_t kl = strlen(key);
    const char *p = obj + 1;
    for (;;) {
        p = ws(p);
        if (*p != '"') return NULL;
        const char *k = p + 1, *e = skip_str(p);
        int match = e > k && (size_t)(e - 1 - k) == kl && !strncmp(k, key, kl);
        p = ws(e);
        if (*p != ':') return NULL;
        p = ws(p + 1);
        if (match) return p;
        p = ws(skip_val(p));
        if (*p != ',') return NULL;
        p++;
    }
}

static int hex4(const char *p, unsigned *v)
{
    *v = 0;
    for (int i = 0; i < 4; i++) {
        char c = p[i];
        int d = c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
        if (d < 0) return 0;
        *v = *v << 4 | (unsigned)d;
    }
    return 1;
}

/* The JSON string at v decoded to a malloc'd UTF-8 text; NULL when v is not a string. */
static char *jstr(const char *v)
{
    if (!v || *v != '"') return NULL;
    char *o = malloc(strlen(v) + 1), *q = o; /* decoding never makes it longer */
    if (!o) return NULL;
    for (const char *p = v + 1; *p && *p != '"'; p++) {
        if (*p != '\\') { *q++ = *p; continue; }
        unsigned u, lo;
        const char *esc = *++p ? strchr("n\nt\tr\rb\bf\f", *p) : NULL;
        if (!*p) break;
        if (esc) *q++ = esc[1];
        else if (*p != 'u') *q++ = *p; /* \" \\ \/ */
        else if (!hex4(p + 1, &u)) *q++ = '?';
        else {
            p += 4;
            if (u >= 0xD800 && u < 0xDC00 && p[1] == '\\' && p[2] == 'u' && hex4(p + 3, &lo) && lo >= 0xDC00 && lo < 0xE000) {
                u = 0x10000 + ((u - 0xD800) << 10) + (lo - 0xDC00);
                p += 6;
            } else if (u >= 0xD800 && u < 0xE000) u = 0xFFFD;
            q += put_utf8(q, u);
        }
    }
    *q = 0;
    return o;
}

/* A number (or a quoted number) at v; def when there is none. Locale-free on purpose. */
static double jnum(const char *v, double def)
{
    if (!v) return def;
    if (*v == '"') v++;
    double sign = 1, mant = 0, scale = 1;
    int any = 0;
    if (*v == '-' || *v == '+') sign = *v++ == '-' ? -1 : 1;
    for (; *v >= '0' && *v <= '9'; v++, any = 1) mant = mant * 10 + (*v - '0');
    if (*v == '.')
        for (v++; *v >= '0' && *v <= '9'; v++, any = 1) { mant = mant * 10 + (*v - '0'); scale *= 10; }
    if (!any) return def;
    double x = mant / scale;
    if (*v == 'e' || *v == 'E') {
        int es = 1, ex = 0;
        if (*++v == '-' || *v == '+') es = *v++ == '-' ? -1 : 1;
        for (; *v >= '0' && *v <= '9' && ex < 400; v++) ex = ex * 10 + (*v - '0');
        while (ex-- > 0) x = es > 0 ? x * 10 : x / 10;
    }
    return sign * x;
}

/* ---- engines and their registry ---- */
typedef struct engine {
    struct engine *next;
    jlong handle;
    int refs;                   /* the registry's, each call's and each worker's; under g_mu */
    pthread_mutex_t mu;         /* guards everything below */
    int dead, active, answered;
    unsigned gen;               /* bumped by cancel and delete: older sends are dropped */
    jobject cb;
    jmethodID run;
    int cloud;
    char core[64];              /* native coreType, "" for cloud */
    /* the session since the last start */
    int kind;
    char id[64];
    char *params;
    sb_t audio;                 /* recognition: bytes fed since start */
    char words[MAXW][WMAX];     /* wake-up words and thresholds */
    double thresh[MAXW];
    int nwords, fired;
    unsigned char tail[WMAX];   /* wake-up: last bytes, so a word may cross a chunk border */
    size_t ntail;
    int vstate, pause_ms, silent_ms, fpos, floud, has_odd; /* VAD */
    unsigned char odd;
} engine;

typedef struct { engine *e; unsigned gen; int syn; char id[64]; char *params; } job;

static JavaVM *g_vm;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static engine *g_list;
static jlong g_next_handle;
static unsigned g_seq;

static void end_session(engine *e)
{
    free(e->params);
    e->params = NULL;
    sb_free(&e->audio);
    e->active = 0;
}

static engine *acquire(jlong h)
{
    engine *e;
    pthread_mutex_lock(&g_mu);
    for (e = g_list; e && e->handle != h; e = e->next) {}
    if (e) e->refs++;
    pthread_mutex_unlock(&g_mu);
    return e;
}

static void release(JNIEnv *env, engine *e)
{
    pthread_mutex_lock(&g_mu);
    int left = --e->refs;
    pthread_mutex_unlock(&g_mu);
    if (left) return;
    if (env) (*env)->DeleteGlobalRef(env, e->cb);
    end_session(e);
    pthread_mutex_destroy(&e->mu);
    free(e);
}

static int alive(engine *e, unsigned gen)
{
    pthread_mutex_lock(&e->mu);
    int ok = !e->dead && e->gen == gen;
    pthread_mutex_unlock(&e->mu);
    return ok;
}

/* Calls cb.run(id, type, data, size) unless the session was cancelled or the engine deleted.
 * No lock is held while Java runs. Returns -1 when the send was dropped. */
static int emit(JNIEnv *env, engine *e, unsigned gen, const char *id, int type, const void *data, size_t n)
{
    if (!alive(e, gen)) return -1;
    jsize idn = (jsize)strlen(id);
    jbyteArray jid = (*env)->NewByteArray(env, idn), jd = (*env)->NewByteArray(env, (jsize)n);
    if (jid && jd) {
        (*env)->SetByteArrayRegion(env, jid, 0, idn, (const jbyte *)id);
        if (n) (*env)->SetByteArrayRegion(env, jd, 0, (jsize)n, (const jbyte *)data);
        (*env)->CallIntMethod(env, e->cb, e->run, jid, (jint)type, jd, (jint)n);
    }
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env); /* prints and clears */
    if (jid) (*env)->DeleteLocalRef(env, jid);
    if (jd) (*env)->DeleteLocalRef(env, jd);
    return 0;
}

static int emit_json(JNIEnv *env, engine *e, unsigned gen, const char *id, sb_t *js)
{
    int r = emit(env, e, gen, id, 0, js->p ? js->p : "", js->n);
    sb_free(js);
    return r;
}

static void send_error(JNIEnv *env, engine *e, unsigned gen, const char *id, int code)
{
    sb_t js = {0};
    char num[16];
    snprintf(num, sizeof num, "%d", code);
    sb_str(&js, "{\"recordId\":"); sb_json(&js, id);
    sb_str(&js, ",\"errId\":"); sb_str(&js, num);
    sb_str(&js, ",\"error\":"); sb_json(&js, err_text(code)); sb_str(&js, "}");
    emit_json(env, e, gen, id, &js);
}

static void send_rec(JNIEnv *env, engine *e, unsigned gen, const char *id, const char *text)
{
    sb_t js = {0};
    sb_str(&js, "{\"recordId\":"); sb_json(&js, id);
    sb_str(&js, ",\"eof\":1,\"result\":{\"rec\":"); sb_json(&js, text);
    sb_str(&js, *text ? ",\"conf\":1.0}}" : ",\"conf\":0.0}}");
    emit_json(env, e, gen, id, &js);
}

/* ---- recognition: runs of >= 4 printable UTF-8 characters, trimmed, joined by one space ---- */
static int printable(const unsigned char *p, size_t n)
{
    unsigned cp;
    int len = utf8_char(p, n, &cp);
    return len && (cp >= 0xA0 || (cp >= 0x20 && cp < 0x7F)) ? len : 0;
}

static char *recognise(const unsigned char *b, size_t n)
{
    sb_t out = {0};
    size_t i = 0;
    sb_add(&out, "", 0);
    while (i < n) {
        size_t start = i, chars = 0;
        int l;
        while (i < n && (l = printable(b + i, n - i))) { i += (size_t)l; chars++; }
        size_t s = start, t = i;
        while (s < t && b[s] == ' ') { s++; chars--; }
        while (t > s && b[t - 1] == ' ') { t--; chars--; }
        if (chars >= 4) {
            if (out.n) sb_add(&out, " ", 1);
            sb_add(&out, b + s, t - s);
        }
        if (i == start) i++;
    }
    return out.p;
}

/* ---- grammar: outputPath gets a header line and the ebnf text (or the file it names) ---- */
static void grammar(JNIEnv *env, engine *e, unsigned gen, const char *id, const char *params)
{
    const char *req = jget(params, "request");
    char *ebnf = jstr(jget(req, "ebnf")), *out = jstr(jget(req, "outputPath"));
    struct stat st;
    int code = 0;
    if (!ebnf || !*ebnf) code = ERR_NO_EBNF;
    else if (!out || !*out) code = ERR_GRAM_WRITE;
    else {
        sb_t text = {0};
        FILE *f = !strchr(ebnf, '\n') && !stat(ebnf, &st) && S_ISREG(st.st_mode) ? fopen(ebnf, "rb") : NULL;
        int from_file = f != NULL;
        if (f) {
            char buf[4096];
            size_t k;
            while ((k = fread(buf, 1, sizeof buf, f)) > 0) sb_add(&text, buf, k);
            fclose(f);
        } else sb_str(&text, ebnf);
        FILE *o = fopen(out, "wb");
        if (!o) code = ERR_GRAM_WRITE;
        else {
            fprintf(o, "# aiengine stand-in grammar (not a compiled network), %lu bytes of ebnf from %s\n",
                    (unsigned long)text.n, from_file ? "a file" : "the request");
            if (text.n && fwrite(text.p, 1, text.n, o) != text.n) code = ERR_GRAM_WRITE;
            if (fclose(o) != 0) code = ERR_GRAM_WRITE;
        }
        sb_free(&text);
    }
    if (code) send_error(env, e, gen, id, code);
    else {
        sb_t js = {0};
        sb_str(&js, "{\"recordId\":"); sb_json(&js, id);
        sb_str(&js, ",\"eof\":1,\"result\":{\"outputPath\":"); sb_json(&js, out); sb_str(&js, "}}");
        emit_json(env, e, gen, id, &js);
    }
    free(ebnf);
    free(out);
}

/* ---- synthesis: a 100 ms triangle tone per character, MP3 via libmp3lame ---- */
static void synthesise(JNIEnv *env, job *j)
{
    static const int rates[] = { 8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000 };
    const char *req = jget(j->params, "request"), *aud = jget(j->params, "audio");
    char *text = jstr(jget(req, "refText"));
    double rate = jnum(jget(req, "speechRate"), 1.0), vol = jnum(jget(req, "speechVolume"), 100);
    int sr = (int)jnum(jget(aud, "sampleRate"), 16000), ok = 0;
    for (size_t i = 0; i < sizeof rates / sizeof *rates; i++) ok |= rates[i] == sr;
    if (!ok) sr = 16000;
    rate = rate < 0.1 ? (rate > 0 ? 0.1 : 1.0) : rate > 10 ? 10 : rate;
    vol = vol < 0 ? 0 : vol > 100 ? 100 : vol;
    if (!text || !*text) { send_error(env, j->e, j->gen, j->id, ERR_NO_TEXT); free(text); return; }

    lame_t gf = lame_init();
    int per = (int)(sr * 0.1 / rate), cap = per + per / 4 + 7200, fade = sr / 200, n;
    short *pcm = malloc((size_t)per * sizeof *pcm);
    unsigned char *mp3 = malloc((size_t)cap);
    if (!gf || !pcm || !mp3 || lame_set_in_samplerate(gf, sr) < 0 || lame_set_out_samplerate(gf, sr) < 0
        || lame_set_num_channels(gf, 1) < 0 || lame_set_mode(gf, MONO) < 0 || lame_set_quality(gf, 5) < 0
        || lame_set_bWriteVbrTag(gf, 0) < 0 || lame_init_params(gf) < 0) {
        send_error(env, j->e, j->gen, j->id, ERR_ENCODER);
        goto done;
    }
    double amp = 30000.0 * vol / 100.0, phase = 0;
    const unsigned char *p = (const unsigned char *)text;
    size_t left = strlen(text);
    while (left) {
        unsigned cp;
        int l = utf8_char(p, left, &cp);
        if (!l) { cp = *p; l = 1; }
        p += l;
        left -= (size_t)l;
        double freq = 200.0 + (cp % 64) * 12.0; /* 200..956 Hz, from the character's code */
        for (int i = 0; i < per; i++) {
            phase += freq / sr;
            if (phase >= 1) phase -= 1;
            double tri = phase < 0.5 ? 4 * phase - 1 : 3 - 4 * phase, g = 1;
            if (i < fade) g = (double)i / fade;
            if (per - 1 - i < fade) g = (double)(per - 1 - i) / fade;
            pcm[i] = (short)(amp * tri * g);
        }
        if (!alive(j->e, j->gen)) goto done;
        n = lame_encode_buffer(gf, pcm, pcm, per, mp3, cap);
        if (n < 0) { send_error(env, j->e, j->gen, j->id, ERR_ENCODER); goto done; }
        if (n > 0 && emit(env, j->e, j->gen, j->id, 1, mp3, (size_t)n) < 0) goto done;
    }
    n = lame_encode_flush(gf, mp3, cap);
    if (n > 0 && emit(env, j->e, j->gen, j->id, 1, mp3, (size_t)n) < 0) goto done;
    emit(env, j->e, j->gen, j->id, 1, "", 0); /* end of stream */
done:
    if (gf) lame_close(gf);
    free(pcm);
    free(mp3);
    free(text);
}

/* ---- worker threads: refText answers and synthesis ---- */
static void *worker(void *arg)
{
    job *j = arg;
    JNIEnv *env = NULL;
    JavaVMAttachArgs aa = { JNI_VERSION_1_6, "aiengine-stand-in", NULL };
    if ((*g_vm)->AttachCurrentThread(g_vm, (void **)&env, &aa) != JNI_OK) env = NULL;
    if (env && j->syn) synthesise(env, j);
    else if (env) {
        struct timespec ts = { 0, 100 * 1000 * 1000 }; /* "shortly after start" */
        nanosleep(&ts, NULL);
        char *text = jstr(jget(jget(j->params, "request"), "refText"));
        send_rec(env, j->e, j->gen, j->id, text ? text : "");
        free(text);
    }
    release(env, j->e);
    if (env) (*g_vm)->DetachCurrentThread(g_vm);
    free(j->params);
    free(j);
    return NULL;
}

static void spawn(JNIEnv *env, engine *e, job *j)
{
    pthread_t t;
    pthread_attr_t a;
    pthread_mutex_lock(&g_mu);
    e->refs++;
    pthread_mutex_unlock(&g_mu);
    j->e = e;
    pthread_attr_init(&a);
    pthread_attr_setdetachstate(&a, PTHREAD_CREATE_DETACHED);
    if (pthread_create(&t, &a, worker, j) != 0) {
        release(env, e);
        free(j->params);
        free(j);
    }
    pthread_attr_destroy(&a);
}

/* Java string -> malloc'd real UTF-8 (JNI's GetStringUTFChars gives modified UTF-8). */
static char *jutf8(JNIEnv *env, jstring s)
{
    if (!s) return NULL;
    jsize n = (*env)->GetStringLength(env, s);
    jchar *u = malloc(((size_t)n + 1) * sizeof *u);
    char *o = malloc((size_t)n * 3 + 1);
    size_t k = 0;
    if (!u || !o) { free(u); free(o); return NULL; }
    (*env)->GetStringRegion(env, s, 0, n, u);
    for (jsize i = 0; i < n; i++) {
        unsigned c = u[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && u[i + 1] >= 0xDC00 && u[i + 1] < 0xE000)
            c = 0x10000 + ((c - 0xD800) << 10) + (u[++i] - 0xDC00u);
        else if (c >= 0xD800 && c < 0xE000) c = 0xFFFD;
        k += put_utf8(o + k, c);
    }
    o[k] = 0;
    free(u);
    return o;
}

/* The kind of a session: cloud handles go by request.coreType, native ones by their coreType. */
static int kind_of(const char *core, int cloud)
{
    static const struct { const char *name; int kind, cloud; } map[] = {
        { "cn.asr.rec", K_REC, 1 }, { "cn.dlg.ita", K_REC, 1 }, { "cn.sds", K_REC, 1 },
        { "cn.sent.syn", K_SYN, 1 }, { "en.syn", K_SYN, 1 }, { "cn.asr.rec", K_REC, 0 },
        { "vad", K_VAD, 0 }, { "echo", K_ECHO, 0 }, { "cn.wakeup", K_WAKE, 0 }, { "cn.gram", K_GRAM, 0 } };
    for (size_t i = 0; core && i < sizeof map / sizeof *map; i++)
        if (map[i].cloud == cloud && !strcmp(core, map[i].name)) return map[i].kind;
    return K_UNKNOWN;
}

/* env "words=w1,w2;thresh=t1,t2;" -> e->words / e->thresh (a missing threshold is 0). */
static void parse_wakeup(engine *e, const char *env)
{
    const char *w = env ? strstr(env, "words=") : NULL, *t = env ? strstr(env, "thresh=") : NULL;
    e->nwords = 0;
    for (w = w ? w + 6 : NULL; w && *w && *w != ';' && e->nwords < MAXW;) {
        size_t l = strcspn(w, ",;");
        if (l && l < WMAX) {
            memcpy(e->words[e->nwords], w, l);
            e->words[e->nwords][l] = 0;
            e->thresh[e->nwords++] = 0;
        }
        w += l;
        if (*w == ',') w++;
    }
    for (int i = 0; t && i < e->nwords; i++) {
        t += i ? 1 : 7;
        e->thresh[i] = jnum(t, 0);
        t += strcspn(t, ",;");
        if (*t != ',') break;
    }
}

/* VAD over 16-bit LE samples in 10 ms frames; a chunk may end mid-sample or mid-frame.
 * Sets *start on the first speech frame, *end after pause_ms of silence following speech. */
static void vad(engine *e, const unsigned char *d, size_t n, int *start, int *end)
{
    for (size_t i = 0; i < n; i++) {
        if (!e->has_odd) { e->odd = d[i]; e->has_odd = 1; continue; }
        int s = (int16_t)(uint16_t)(e->odd | d[i] << 8);
        e->has_odd = 0;
        if (s >= LOUD || s <= -LOUD) e->floud = 1;
        if (++e->fpos < FRAME) continue;
        if (e->floud) {
            if (e->vstate == 0) { e->vstate = 1; *start = 1; }
            e->silent_ms = 0;
        } else if (e->vstate == 1 && (e->silent_ms += 10) >= e->pause_ms) { e->vstate = 2; *end = 1; }
        e->fpos = e->floud = 0;
    }
}

/* Index of a word whose bytes occur in tail+chunk and whose threshold 0.9 meets, else -1.
 * Keeps the last (longest word - 1) bytes as the tail for the next chunk. */
static int wakeup(engine *e, const unsigned char *d, size_t n)
{
    size_t m = e->ntail + n, keep = 0;
    unsigned char *all = malloc(m ? m : 1);
    int hit = -1;
    if (!all) return -1;
    memcpy(all, e->tail, e->ntail);
    memcpy(all + e->ntail, d, n);
    for (int i = 0; i < e->nwords; i++) {
        size_t wl = strlen(e->words[i]);
        if (wl > keep + 1) keep = wl - 1;
        if (hit < 0 && memmem(all, m, e->words[i], wl) && 0.9 + 1e-6 >= e->thresh[i]) hit = i;
    }
    if (keep > m) keep = m;
    memcpy(e->tail, all + m - keep, keep);
    e->ntail = keep;
    free(all);
    return hit;
}

/* ---- JNI entry points ---- */
#define FN(name) JNICALL Java_com_quavador_AIEngine_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    g_vm = vm;
    return JNI_VERSION_1_6;
}

JNIEXPORT jint FN(sdk_1init)(JNIEnv *env, jclass c, jstring cfg) { return 0; }
JNIEXPORT void FN(sdk_1destroy)(JNIEnv *env, jclass c) {}

JNIEXPORT jstring FN(aiengine_1get_1error_1text)(JNIEnv *env, jclass c, jint code)
{
    char buf[96];
    const char *t = err_text(code);
    if (!t) { snprintf(buf, sizeof buf, "unknown error code %d (aiengine stand-in)", (int)code); t = buf; }
    return (*env)->NewStringUTF(env, t);
}

JNIEXPORT jint FN(aiengine_1opt)(JNIEnv *env, jclass c, jint opt, jbyteArray buf, jint len, jobject ctx)
{
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0;
    if (len < n) n = len < 0 ? 0 : len;
    char info[512];
    const char *text;
    int ret = 0;
    if (opt == 0 || opt == 1) { /* check / authorise: always refused */
        text = err_text(ERR_LICENCE);
        ret = ERR_LICENCE;
        if (opt == 0) return ret; /* the check leaves buf alone; authorise reports the refusal in it */
    } else if (opt == 2) text = "android_id";
    else {
        snprintf(info, sizeof info, "{\"engine\":\"aiengine stand-in\",\"real\":false,\"connects\":\"nothing\","
                 "\"option\":%d,\"bufferBytes\":%d,\"licence\":\"refused\",\"lame\":\"%s\",\"kinds\":[\"cloud\","
                 "\"cn.asr.rec\",\"vad\",\"echo\",\"cn.wakeup\",\"cn.gram\",\"cn.sent.syn\",\"en.syn\"]}",
                 (int)opt, (int)n, get_lame_version());
        text = info;
    }
    if (!buf) return ret ? ret : ERR_ARG;
    jbyte *zero = calloc((size_t)n + 1, 1);
    if (!zero) return ERR_ARG;
    size_t tl = strlen(text);
    memcpy(zero, text, tl < (size_t)n ? tl : (size_t)n);
    (*env)->SetByteArrayRegion(env, buf, 0, n, zero);
    free(zero);
    return ret;
}

JNIEXPORT jlong FN(aiengine_1new)(JNIEnv *env, jclass c, jstring cfg, jobject cb)
{
    char *js = jutf8(env, cfg), *core = NULL;
    const char *nat = jget(js, "native");
    int cloud = !nat && jget(js, "cloud") != NULL;
    if (nat) core = jstr(jget(nat, "coreType"));
    jclass cls = cb ? (*env)->GetObjectClass(env, cb) : NULL;
    jmethodID run = cls ? (*env)->GetMethodID(env, cls, "run", "([BI[BI)I") : NULL;
    engine *e = (nat || cloud) && run ? calloc(1, sizeof *e) : NULL;
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (e) {
        e->cb = (*env)->NewGlobalRef(env, cb);
        e->run = run;
        e->cloud = cloud;
        snprintf(e->core, sizeof e->core, "%s", core ? core : "");
        e->refs = 1;
        pthread_mutex_init(&e->mu, NULL);
        if (!g_vm) (*env)->GetJavaVM(env, &g_vm);
        pthread_mutex_lock(&g_mu);
        e->handle = ++g_next_handle;
        e->next = g_list;
        g_list = e;
        pthread_mutex_unlock(&g_mu);
    }
    free(js);
    free(core);
    return e ? e->handle : 0;
}

JNIEXPORT jint FN(aiengine_1start)(JNIEnv *env, jclass c, jlong h, jstring params, jbyteArray out)
{
    engine *e = acquire(h);
    if (!e) return ERR_HANDLE;
    char *p = jutf8(env, params);
    if (!p) { release(env, e); return -1; }
    const char *req = jget(p, "request");
    char id[64] = {0}, *rc = NULL;
    job *j = NULL;

    pthread_mutex_lock(&g_mu);
    snprintf(id, sizeof id, "sa%lx%04x%06x", (unsigned long)time(NULL), (unsigned)getpid() & 0xFFFF, ++g_seq & 0xFFFFFF);
    pthread_mutex_unlock(&g_mu);

    pthread_mutex_lock(&e->mu);
    end_session(e);
    memcpy(e->id, id, sizeof id);
    e->params = p;
    e->kind = e->cloud ? kind_of(rc = jstr(jget(req, "coreType")), 1) : kind_of(e->core, 0);
    e->active = 1;
    e->answered = e->fired = 0;
    e->ntail = 0;
    e->vstate = e->silent_ms = e->fpos = e->floud = e->has_odd = 0;
    e->pause_ms = (int)jnum(jget(req, "pauseTime"), 300);
    if (e->kind == K_WAKE) {
        char *wenv = jstr(jget(req, "env"));
        parse_wakeup(e, wenv);
        free(wenv);
    }
    char *ref = e->kind == K_REC ? jstr(jget(req, "refText")) : NULL;
    if (ref && *ref && (j = calloc(1, sizeof *j)) && (j->params = strdup(p))) {
        e->answered = 1; /* text dialog: answered from a worker, not at stop */
        j->gen = e->gen;
        memcpy(j->id, id, sizeof id);
    } else if (j) { free(j); j = NULL; }
    pthread_mutex_unlock(&e->mu);

    if (out) {
        jsize n = (*env)->GetArrayLength(env, out);
        (*env)->SetByteArrayRegion(env, out, 0, n < 64 ? n : 64, (const jbyte *)id);
    }
    if (j) spawn(env, e, j);
    free(ref);
    free(rc);
    release(env, e);
    return 0;
}

JNIEXPORT jint FN(aiengine_1feed)(JNIEnv *env, jclass c, jlong h, jbyteArray buf, jint len)
{
    engine *e = acquire(h);
    if (!e) return ERR_HANDLE;
    jsize n = buf ? (*env)->GetArrayLength(env, buf) : 0;
    if (len < n) n = len < 0 ? 0 : len;
    unsigned char *d = n ? malloc((size_t)n) : NULL;
    if (!d) { release(env, e); return 0; }
    (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *)d);

    int echo = 0, ev1 = 0, ev2 = 0, wake = -1;
    char id[64];
    unsigned gen;
    pthread_mutex_lock(&e->mu);
    memcpy(id, e->id, sizeof id);
    gen = e->gen;
    if (!e->active) {}
    else if (e->kind == K_REC && !e->answered && e->audio.n + (size_t)n <= AUDIO_CAP) sb_add(&e->audio, d, (size_t)n);
    else if (e->kind == K_ECHO) echo = 1;
    else if (e->kind == K_VAD) { echo = 1; vad(e, d, (size_t)n, &ev1, &ev2); }
    else if (e->kind == K_WAKE && !e->fired) e->fired = (wake = wakeup(e, d, (size_t)n)) >= 0;
    sb_t js = {0};
    if (wake >= 0) {
        sb_str(&js, "{\"recordId\":"); sb_json(&js, id);
        sb_str(&js, ",\"eof\":1,\"result\":{\"wakeupWord\":"); sb_json(&js, e->words[wake]);
        sb_str(&js, ",\"confidence\":0.9}}");
    }
    pthread_mutex_unlock(&e->mu);

    if (echo) emit(env, e, gen, id, 1, d, (size_t)n);
    static const char st1[] = "{\"result\":{\"status\":1}}", st2[] = "{\"result\":{\"status\":2}}";
    if (ev1) emit(env, e, gen, id, 0, st1, sizeof st1 - 1);
    if (ev2) emit(env, e, gen, id, 0, st2, sizeof st2 - 1);
    if (wake >= 0) emit_json(env, e, gen, id, &js);
    free(d);
    release(env, e);
    return 0;
}

JNIEXPORT jint FN(aiengine_1stop)(JNIEnv *env, jclass c, jlong h)
{
    engine *e = acquire(h);
    if (!e) return ERR_HANDLE;
    pthread_mutex_lock(&e->mu);
    int was = e->active, kind = e->kind, answered = e->answered;
    unsigned gen = e->gen;
    char id[64], *params = e->params;
    sb_t audio = e->audio;
    memcpy(id, e->id, sizeof id);
    if (was) { e->params = NULL; memset(&e->audio, 0, sizeof e->audio); e->active = 0; }
    pthread_mutex_unlock(&e->mu);

    if (!was) {}
    else if (kind == K_REC && !answered) {
        char *text = recognise((const unsigned char *)audio.p, audio.n);
        send_rec(env, e, gen, id, text ? text : "");
        free(text);
    } else if (kind == K_GRAM) grammar(env, e, gen, id, params);
    else if (kind == K_UNKNOWN) send_error(env, e, gen, id, ERR_CORE);
    else if (kind == K_SYN) {
        job *j = calloc(1, sizeof *j);
        if (j) {
            j->syn = 1;
            j->gen = gen;
            j->params = params;
            params = NULL;
            memcpy(j->id, id, sizeof id);
            spawn(env, e, j);
        }
    }
    if (was) { free(params); sb_free(&audio); }
    release(env, e);
    return 0;
}

JNIEXPORT jint FN(aiengine_1cancel)(JNIEnv *env, jclass c, jlong h)
{
    engine *e = acquire(h);
    if (!e) return ERR_HANDLE;
    pthread_mutex_lock(&e->mu);
    e->gen++;
    end_session(e);
    pthread_mutex_unlock(&e->mu);
    release(env, e);
    return 0;
}

JNIEXPORT void FN(aiengine_1delete)(JNIEnv *env, jclass c, jlong h)
{
    engine *e, **pp;
    pthread_mutex_lock(&g_mu);
    for (pp = &g_list; *pp && (*pp)->handle != h; pp = &(*pp)->next) {}
    e = *pp;
    if (e) *pp = e->next; /* the registry's reference passes to this call */
    pthread_mutex_unlock(&g_mu);
    if (!e) return;
    pthread_mutex_lock(&e->mu);
    e->dead = 1;
    e->gen++;
    end_session(e);
    pthread_mutex_unlock(&e->mu);
    release(env, e); /* a worker still running frees the engine when it finishes */
}
