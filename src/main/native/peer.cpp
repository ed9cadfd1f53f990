// Peers and their native objects: QtPeerBase.widget holds a handle to the peer's QObject.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtPeerBase.h"
#include <condition_variable>
#include <deque>
#include <mutex>
#include <thread>

// Keeps the Java peer of a native object for the callbacks; goes with the object
class PeerRef : public QObject {
public:
    jobject peer;
    PeerRef(jobject p, QObject *o) : QObject(o), peer(p) { o->setProperty("awtpeer", (qulonglong)p); }
    ~PeerRef() { parent()->setProperty("awtpeer", QVariant()); jenv()->DeleteGlobalRef(peer); }
};

static void keepPeer(JNIEnv *env, jobject peer, QObject *o)
{
    jobject ref = env->NewGlobalRef(peer);
    onQt([&] { new PeerRef(ref, o); });
}

QObject *objectAt(int handle)
{
    auto *p = (QPointer<QObject> *)getHandle(handle);
    return p ? p->data() : nullptr;
}

static QObject *objectOf(JNIEnv *env, jobject peer) { return peer ? objectAt(intField(env, peer, "widget")) : nullptr; }

QWidget *widgetOf(JNIEnv *env, jobject peer) { return qobject_cast<QWidget *>(objectOf(env, peer)); }

void withWidget(JNIEnv *env, jobject peer, const std::function<void(QWidget *)> &f)
{
    QWidget *w = widgetOf(env, peer);
    if (w) onQt([&] { f(w); });
}

QWidget *containerOf(JNIEnv *env, jobject peer)
{
    QWidget *w = widgetOf(env, peer);
    QWidget *content = w ? w->property("content").value<QWidget *>() : nullptr;
    return content ? content : w;
}

void bindWidget(JNIEnv *env, jobject peer, QWidget *w, QWidget *content)
{
    setIntField(env, peer, "widget", putHandle(new QPointer<QObject>(w)));
    keepPeer(env, peer, w);
    if (!content) return;
    // a window's content, where its children and Java's drawing go, belongs to the same peer
    keepPeer(env, peer, content);
    onQt([&] { w->setProperty("content", QVariant::fromValue(content)); content->setProperty("part", true); });
}

jobject peerOf(QObject *o)
{
    return o ? (jobject)o->property("awtpeer").toULongLong() : nullptr;
}

// Callbacks made on the Qt thread run in order on a thread of their own: building an AWT event
// may take AWT's tree lock, which a Java thread waiting for the Qt thread can hold
static std::mutex queueLock;
static std::condition_variable &queued = *new std::condition_variable;   // never destroyed: exit must not wait for its waiter
static std::deque<std::function<void(JNIEnv *)>> callbacks;

static void callbackLoop()
{
    JNIEnv *env = jenv();
    for (;;) {
        std::unique_lock<std::mutex> lock(queueLock);
        queued.wait(lock, [] { return !callbacks.empty(); });
        auto f = callbacks.front();
        callbacks.pop_front();
        lock.unlock();
        f(env);
        check(env);
    }
}

void callPeer(QObject *o, const char *name, const char *sig, ...)
{
    jobject peer = peerOf(o);
    if (!peer) return;
    JNIEnv *env = jenv();
    jclass c = env->GetObjectClass(peer);
    jmethodID m = env->GetMethodID(c, name, sig);
    env->DeleteLocalRef(c);
    if (!m) { check(env); return; }
    // the arguments, as the signature names them
    std::vector<jvalue> args;
    va_list va;
    va_start(va, sig);
    for (const char *p = sig + 1; *p != ')'; p++) {
        jvalue v;
        switch (*p) {
        case 'J': v.j = va_arg(va, jlong); break;
        case 'F': case 'D': v.d = va_arg(va, double); break;
        case 'L': case '[':
            while (*p == '[') p++;
            if (*p == 'L') p = strchr(p, ';');
            v.l = env->NewGlobalRef(va_arg(va, jobject));
            break;
        default: v.i = va_arg(va, jint);
        }
        args.push_back(v);
    }
    va_end(va);
    peer = env->NewGlobalRef(peer);
    auto call = [peer, m, args, sig](JNIEnv *env) {
        env->CallVoidMethodA(peer, m, args.data());
        env->DeleteGlobalRef(peer);
        int i = 0;
        for (const char *p = sig + 1; *p != ')'; p++, i++) {
            if (*p != 'L' && *p != '[') continue;
            while (*p == '[') p++;
            if (*p == 'L') p = strchr(p, ';');
            env->DeleteGlobalRef(args[i].l);
        }
    };
    if (!qApp || QThread::currentThread() != qApp->thread()) { call(env); check(env); return; }
    later(call);
}

void later(std::function<void(JNIEnv *)> job)
{
    static std::once_flag started;
    std::call_once(started, [] { std::thread(callbackLoop).detach(); });
    std::lock_guard<std::mutex> g(queueLock);
    callbacks.push_back(std::move(job));
    queued.notify_one();
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPeerBase_dispose(JNIEnv *env, jobject peer)
{
    int h = intField(env, peer, "widget");
    auto *p = (QPointer<QObject> *)getHandle(h);
    if (!p) return;
    setIntField(env, peer, "widget", 0);
    dropHandle(h);
    onQt([p] { delete p->data(); delete p; });
}
