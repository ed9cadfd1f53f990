// The plug-in's link to the browser (com.dratelio.applet.PluginApplet) and the embedded frame.
// The link: the browser listens on a TCP port of 127.0.0.1 and starts the plug-in with that port
// in hex. Both sides send lines of TAB-separated fields; a field's \, TAB and newline go as \\ \t \n.
//   browser to plug-in: create ID HANDLE URL NAME VALUE... | reshape ID W H | restart ID | stop ID | terminate ID
//   plug-in to browser: started ID | failed ID CLASS MESSAGE | status ID TEXT | document ID URL TARGET
//                       | halt | resume  (the browser holds its commands from halt to resume)
#include "evmawt.h"
#include "com_dratelio_applet_PluginApplet.h"
#include "com_torbenix_qtawt_QtEmbeddedFramePeer.h"
#include <arpa/inet.h>
#include <map>
#include <mutex>
#include <unistd.h>

static int browser = -1;   // the link's socket; -1 while no browser is linked (the standalone viewer)
static std::mutex sendLock;

static void tell(const QStringList &fields)
{
    QStringList escaped;
    for (QString f : fields) escaped << f.replace('\\', "\\\\").replace('\t', "\\t").replace('\n', "\\n");
    QByteArray line = escaped.join('\t').toUtf8() + '\n';
    std::lock_guard<std::mutex> g(sendLock);
    for (int n, done = 0; browser >= 0 && done < line.size(); done += n)
        if ((n = send(browser, line.constData() + done, line.size() - done, MSG_NOSIGNAL)) <= 0) return;
}

static QStringList fields(QByteArray line)
{
    QStringList r;
    if (line.endsWith('\n')) line.chop(1);
    for (const QByteArray &f : line.split('\t')) {
        QByteArray u;
        for (int i = 0; i < f.size(); i++) {
            char c = f[i];
            if (c == '\\' && i + 1 < f.size()) c = f[++i] == 't' ? '\t' : f[i] == 'n' ? '\n' : f[i];
            u += c;
        }
        r << QString::fromUtf8(u);
    }
    return r;
}

static jobjectArray attributes(JNIEnv *env, const QStringList &f)   // the NAME VALUE pairs from field 4 on
{
    jclass string = env->FindClass("java/lang/String");
    jobjectArray atts = env->NewObjectArray((f.size() - 4) / 2, env->FindClass("[Ljava/lang/String;"), nullptr);
    for (int i = 4; i + 1 < f.size(); i += 2) {
        jobjectArray pair = env->NewObjectArray(2, string, nullptr);
        env->SetObjectArrayElement(pair, 0, jstr(env, f[i]));
        env->SetObjectArrayElement(pair, 1, jstr(env, f[i + 1]));
        env->SetObjectArrayElement(atts, (i - 4) / 2, pair);
    }
    return atts;
}

// One browser command: each reaches the PluginApplet that createApplet returned for its id
static void command(JNIEnv *env, jclass cls, std::map<int, jobject> &applets, const QStringList &f)
{
    int id = f.value(1).toInt();
    jobject applet = applets.count(id) ? applets[id] : nullptr;
    auto call = [&](const char *name, const char *sig, auto... args) {
        if (applet) env->CallVoidMethod(applet, env->GetMethodID(cls, name, sig), args...);
    };
    if (f[0] == "create" && f.size() >= 4) {
        jobject a = env->CallStaticObjectMethod(cls, env->GetStaticMethodID(cls, "createApplet",
            "(ILjava/lang/String;[[Ljava/lang/String;I)Lcom/dratelio/applet/PluginApplet;"),
            (jint)f[2].toUInt(), jstr(env, f[3]), attributes(env, f), id);
        if (a) applets[id] = env->NewGlobalRef(a);
    } else if (f[0] == "reshape") {
        call("appletReshaped", "(II)V", f.value(2).toInt(), f.value(3).toInt());
    } else if (f[0] == "restart") {
        call("appletRestart", "()V");
    } else if (f[0] == "stop") {
        call("appletStop", "()V");
    } else if (f[0] == "terminate" && applet) {
        call("appletTerminate", "()V");
        env->DeleteGlobalRef(applet);
        applets.erase(id);
    }
    check(env);
}

JNIEXPORT jboolean JNICALL Java_com_dratelio_applet_PluginApplet_initComms(JNIEnv *env, jclass cls, jint port)
{
    sockaddr_in a{};
    a.sin_family = AF_INET;
    a.sin_port = htons(port);
    a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int s = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (connect(s, (sockaddr *)&a, sizeof a) < 0) { close(s); return JNI_FALSE; }
    browser = s;
    // a toolkit started for a browser has kept Qt's loop waiting for the link
    jclass t = env->FindClass("com/torbenix/qtawt/QtAWTThread");
    env->CallStaticVoidMethod(t, env->GetStaticMethodID(t, "setSuspended", "(Z)V"), JNI_FALSE);
    std::map<int, jobject> applets;
    FILE *in = fdopen(dup(s), "r");
    char *buf = nullptr;
    size_t size = 0;
    for (ssize_t n; (n = getline(&buf, &size, in)) > 0; ) {
        env->PushLocalFrame(16);
        command(env, cls, applets, fields(QByteArray(buf, n)));
        env->PopLocalFrame(nullptr);
    }
    free(buf);
    fclose(in);
    std::lock_guard<std::mutex> g(sendLock);
    close(browser);
    browser = -1;
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_dratelio_applet_PluginApplet_appletStartedInner(JNIEnv *, jobject, jint id)
{
    tell({"started", QString::number(id)});
}

JNIEXPORT void JNICALL Java_com_dratelio_applet_PluginApplet_appletFailed(JNIEnv *env, jclass, jthrowable t, jint id)
{
    jobject name = callObject(env, env->GetObjectClass(t), "getName", "()Ljava/lang/String;");
    jobject message = callObject(env, t, "getMessage", "()Ljava/lang/String;");
    tell({"failed", QString::number(id), qstr(env, (jstring)name), qstr(env, (jstring)message)});
}

JNIEXPORT void JNICALL Java_com_dratelio_applet_PluginApplet_showStatusSend(JNIEnv *env, jobject, jstring status, jint id)
{
    tell({"status", QString::number(id), qstr(env, status)});
}

JNIEXPORT void JNICALL Java_com_dratelio_applet_PluginApplet_showDocumentSend(JNIEnv *env, jobject, jstring url, jstring target, jint id)
{
    tell({"document", QString::number(id), qstr(env, url), qstr(env, target)});
}

JNIEXPORT void JNICALL Java_com_dratelio_applet_PluginApplet_alterLock(JNIEnv *, jclass, jboolean lockOrUnlock)
{
    tell({lockOrUnlock ? "resume" : "halt"});
}

// The applet's frame: a frame whose native window goes into the browser's window (0: none)
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtEmbeddedFramePeer_makeWidget(JNIEnv *env, jobject peer, jint handle)
{
    QWidget *w = makeTopLevel(env, peer, nullptr, handle ? Qt::Window | Qt::FramelessWindowHint : Qt::Window);
    if (handle)
        onQt([&] {
            QWindow *page = QWindow::fromWinId((quint32)handle);
            w->winId();
            w->windowHandle()->setParent(page);
            QObject::connect(w, &QObject::destroyed, page, &QObject::deleteLater);
        });
}
