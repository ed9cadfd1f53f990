// Peers and their native objects: QtPeerBase.widget holds a handle to the peer's QObject.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtPeerBase.h"

// Keeps the Java peer of a native object for the callbacks; goes with the object
class PeerRef : public QObject {
public:
    jobject peer;
    PeerRef(jobject p, QObject *o) : QObject(o), peer(p) {}
    ~PeerRef() { jenv()->DeleteGlobalRef(peer); }
};

static void keepPeer(JNIEnv *env, jobject peer, QObject *o)
{
    jobject ref = env->NewGlobalRef(peer);
    onQt([&] { o->setProperty("awtpeer", QVariant::fromValue((QObject *)new PeerRef(ref, o))); });
}

QObject *objectAt(int handle)
{
    auto *p = (QPointer<QObject> *)getHandle(handle);
    return p ? p->data() : nullptr;
}

static QObject *objectOf(JNIEnv *env, jobject peer) { return peer ? objectAt(intField(env, peer, "widget")) : nullptr; }

QWidget *widgetOf(JNIEnv *env, jobject peer) { return qobject_cast<QWidget *>(objectOf(env, peer)); }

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
    auto *r = o ? (PeerRef *)o->property("awtpeer").value<QObject *>() : nullptr;
    return r ? r->peer : nullptr;
}

void callPeer(QObject *o, const char *name, const char *sig, ...)
{
    jobject peer = peerOf(o);
    if (!peer) return;
    JNIEnv *env = jenv();
    jclass c = env->GetObjectClass(peer);
    jmethodID m = env->GetMethodID(c, name, sig);
    env->DeleteLocalRef(c);
    if (m) {
        va_list args;
        va_start(args, sig);
        env->CallVoidMethodV(peer, m, args);
        va_end(args);
    }
    check(env);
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
