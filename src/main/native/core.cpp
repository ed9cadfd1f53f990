// The toolkit, the Qt AWT thread and the helpers every native file shares.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtToolkit.h"
#include "com_torbenix_qtawt_QtAWTThread.h"
#include "com_torbenix_qtawt_QtOnScreenGraphics.h"
#include "com_torbenix_qtawt_QtGraphicsMaster.h"
#include <mutex>
#include <vector>

JavaVM *jvm;
static jclass toolkitClass, threadClass;
static bool opera, quitting;

jint JNI_OnLoad(JavaVM *vm, void *) { jvm = vm; return JNI_VERSION_1_8; }

JNIEnv *jenv()
{
    JNIEnv *env;
    if (jvm->GetEnv((void **)&env, JNI_VERSION_1_8) != JNI_OK)
        jvm->AttachCurrentThreadAsDaemon((void **)&env, nullptr);
    return env;
}

void onQt(const std::function<void()> &f)
{
    if (!qApp || QThread::currentThread() == qApp->thread())
        f();
    else
        QMetaObject::invokeMethod(qApp, f, Qt::BlockingQueuedConnection);
}

void check(JNIEnv *env)
{
    if (env->ExceptionCheck()) { env->ExceptionDescribe(); env->ExceptionClear(); }
}

QString qstr(JNIEnv *env, jstring s)
{
    if (!s) return QString();
    const jchar *c = env->GetStringChars(s, nullptr);
    QString r((const QChar *)c, env->GetStringLength(s));
    env->ReleaseStringChars(s, c);
    return r;
}

jstring jstr(JNIEnv *env, const QString &s) { return env->NewString((const jchar *)s.utf16(), s.length()); }

QColor rgb(jint c) { return QColor::fromRgb((QRgb)c | 0xff000000u); }

QFont qfont(JNIEnv *env, jstring name, jint size, jboolean bold, jboolean italic)
{
    static const QHash<QString, QString> logical = {{"Dialog", "Sans Serif"}, {"SansSerif", "Sans Serif"},
        {"Serif", "Serif"}, {"Monospaced", "Monospace"}, {"DialogInput", "Monospace"}};
    QString family = qstr(env, name);
    QFont f(logical.value(family, family));
    f.setPixelSize(size > 0 ? size : 1);
    f.setBold(bold);
    f.setItalic(italic);
    return f;
}

jobject dimension(JNIEnv *env, QSize s)
{
    jclass c = env->FindClass("java/awt/Dimension");
    return env->NewObject(c, env->GetMethodID(c, "<init>", "(II)V"), s.width(), s.height());
}

static std::mutex handleLock;
static std::vector<void *> handles(1);
static std::vector<int> freeHandles;

int putHandle(void *p)
{
    std::lock_guard<std::mutex> g(handleLock);
    if (freeHandles.empty()) { handles.push_back(p); return handles.size() - 1; }
    int h = freeHandles.back();
    freeHandles.pop_back();
    handles[h] = p;
    return h;
}

void *getHandle(int h)
{
    std::lock_guard<std::mutex> g(handleLock);
    return h > 0 && h < (int)handles.size() ? handles[h] : nullptr;
}

void dropHandle(int h)
{
    std::lock_guard<std::mutex> g(handleLock);
    if (h > 0 && h < (int)handles.size() && handles[h]) { handles[h] = nullptr; freeHandles.push_back(h); }
}

static jfieldID field(JNIEnv *env, jobject o, const char *name, const char *sig)
{
    jclass c = env->GetObjectClass(o);
    jfieldID id = env->GetFieldID(c, name, sig);
    env->DeleteLocalRef(c);
    return id;
}
jint intField(JNIEnv *env, jobject o, const char *name) { return env->GetIntField(o, field(env, o, name, "I")); }
void setIntField(JNIEnv *env, jobject o, const char *name, jint v) { env->SetIntField(o, field(env, o, name, "I"), v); }
jlong longField(JNIEnv *env, jobject o, const char *name) { return env->GetLongField(o, field(env, o, name, "J")); }
void setLongField(JNIEnv *env, jobject o, const char *name, jlong v) { env->SetLongField(o, field(env, o, name, "J"), v); }

jobject callObject(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    jclass c = env->GetObjectClass(o);
    jmethodID m = env->GetMethodID(c, name, sig);
    env->DeleteLocalRef(c);
    va_list args;
    va_start(args, sig);
    jobject r = env->CallObjectMethodV(o, m, args);
    va_end(args);
    check(env);
    return r;
}

// The application-wide filter turns Qt's input into AWT events (appEvent, with the peers)
class AppFilter : public QObject {
protected:
    bool eventFilter(QObject *o, QEvent *e) override { return appEvent(o, e); }
};
static AppFilter *appFilter;

// Java paints widgets into their images: the widget shows the image, Qt's exposes post PAINT
QImage *JWidget::surface()
{
    QSize s = size().expandedTo(QSize(1, 1));
    if (!image || image->width() < s.width() || image->height() < s.height()) {
        auto grown = std::make_shared<QImage>(s.expandedTo(image ? image->size() : s), QImage::Format_ARGB32_Premultiplied);
        grown->fill(palette().color(backgroundRole()));
        if (image) QPainter(grown.get()).drawImage(0, 0, *image);
        image = grown;
    }
    return image.get();
}

void JWidget::paintEvent(QPaintEvent *e)
{
    QPainter(this).drawImage(e->rect(), *surface(), e->rect());
    if (!javaUpdate)
        callPeer(this, "postPaintEvent", "(IIIIZ)V", e->rect().x(), e->rect().y(), e->rect().width(), e->rect().height(), JNI_TRUE);
    javaUpdate = false;
}

static QHash<QPaintDevice *, Painter *> activeOn;  // the painter drawing on each device now

static void activate(Painter *p, QPaintDevice *device)
{
    Painter *other = activeOn.value(device);
    if (other && other != p) other->p.end();
    if (!p->p.isActive()) p->p.begin(device);
    activeOn[device] = p;
}

static void deactivate(Painter *p)
{
    if (p->p.isActive()) { activeOn.remove(p->p.device()); p->p.end(); }
}

int newPainter(QPaintDevice *device, JWidget *widget)
{
    Painter *p = new Painter;
    p->device = device;
    if (widget) { p->device = widget->surface(); p->image = widget->image; p->widget = widget; }
    activate(p, p->device);
    return putHandle(p);
}

Painter *painterOf(JNIEnv *env, jobject graphics, jint handle)
{
    Painter *p = (Painter *)getHandle(handle);
    bool stale = false;
    if (p)
        onQt([&] {
            if (p->widget && p->widget->surface() != p->image.get()) {
                deactivate(p);  // the widget grew: its image is new
                p->image = p->widget->image;
                p->device = p->image.get();
            }
            if ((stale = !p->p.isActive())) activate(p, p->device);
        });
    if (stale) {
        env->CallVoidMethod(graphics, env->GetMethodID(env->FindClass("com/torbenix/qtawt/QtGraphics"), "refreshNativePainter", "()V"));
        check(env);
    }
    return p;
}

void painted(Painter *p)
{
    if (p->widget) { p->widget->javaUpdate = true; p->widget->update(); }
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtOnScreenGraphics_init(JNIEnv *env, jclass, jobject peer)
{
    QWidget *w = containerOf(env, peer);  // a window's drawing goes into its content
    int h = 0;
    onQt([&] {
        JWidget *jw = dynamic_cast<JWidget *>(w);
        if (jw) { h = newPainter(jw->surface(), jw); return; }
        // a widget Qt draws itself: Java's drawing goes to an image of its own
        auto img = std::make_shared<QImage>(w ? w->size().expandedTo(QSize(1, 1)) : QSize(1, 1), QImage::Format_ARGB32_Premultiplied);
        h = newPainter(img.get());
        ((Painter *)getHandle(h))->image = img;
    });
    return h;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_dispose(JNIEnv *, jobject, jint h)
{
    Painter *p = (Painter *)getHandle(h);
    if (!p) return;
    dropHandle(h);
    onQt([&] { deactivate(p); painted(p); delete p; });
}

// The toolkit

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtToolkit_initIDs(JNIEnv *env, jclass c, jboolean isOpera)
{
    toolkitClass = (jclass)env->NewGlobalRef(c);
    threadClass = (jclass)env->NewGlobalRef(env->FindClass("com/torbenix/qtawt/QtAWTThread"));
    opera = isOpera;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtToolkit_initDefault(JNIEnv *env, jobject)
{
    QCoreApplication::setAttribute(Qt::AA_DisableHighDpiScaling);
    // hosted by the browser, Qt's loop waits until the browser's link is up
    env->CallStaticVoidMethod(threadClass, env->GetStaticMethodID(threadClass, "setSuspended", "(Z)V"), opera);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtToolkit_beep(JNIEnv *, jobject) { onQt([] { QApplication::beep(); }); }

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtToolkit_sync(JNIEnv *, jobject)
{
    onQt([] { QCoreApplication::sendPostedEvents(); });
}

JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtToolkit_getScreenSize(JNIEnv *env, jobject)
{
    QSize s;
    onQt([&] { s = QGuiApplication::primaryScreen()->size(); });
    return dimension(env, s);
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtToolkit_getScreenResolution(JNIEnv *, jobject)
{
    int dpi;
    onQt([&] { dpi = qRound(QGuiApplication::primaryScreen()->logicalDotsPerInch()); });
    return dpi;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtToolkit_loadSystemColors(JNIEnv *env, jobject, jintArray colors)
{
    // in the order of java.awt.SystemColor's indexes
    using P = QPalette;
    static const P::ColorRole roles[] = {P::Highlight, P::Highlight, P::HighlightedText, P::Mid, P::Mid, P::Text,
        P::Mid, P::Window, P::Mid, P::WindowText, P::Window, P::WindowText, P::Base, P::Text, P::Highlight,
        P::HighlightedText, P::Mid, P::Button, P::ButtonText, P::Light, P::Midlight, P::Mid, P::Dark, P::Mid,
        P::ToolTipBase, P::ToolTipText};
    jint n = qMin<jint>(env->GetArrayLength(colors), sizeof roles / sizeof *roles);
    QVector<jint> v(n);
    onQt([&] { P pal = QApplication::palette(); for (int i = 0; i < n; i++) v[i] = pal.color(roles[i]).rgba(); });
    env->SetIntArrayRegion(colors, 0, n, v.data());
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtToolkit_runOnQtAWTThread(JNIEnv *env, jclass, jobject target, jobject notify)
{
    jobject t = env->NewGlobalRef(target), n = notify ? env->NewGlobalRef(notify) : nullptr;
    QMetaObject::invokeMethod(qApp, [t, n] {
        JNIEnv *env = jenv();
        env->CallStaticVoidMethod(toolkitClass, env->GetStaticMethodID(toolkitClass, "execActiveEvent",
            "(Ljava/lang/Runnable;Ljava/lang/Object;)V"), t, n);
        check(env);
        env->DeleteGlobalRef(t);
        if (n) env->DeleteGlobalRef(n);
    }, Qt::QueuedConnection);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtToolkit_deinit(JNIEnv *env, jobject)
{
    env->CallStaticBooleanMethod(threadClass, env->GetStaticMethodID(threadClass, "removeEventFilter", "()Z"));
    quitting = true;
    QMetaObject::invokeMethod(qApp, [] { qApp->quit(); }, Qt::QueuedConnection);
}

// The Qt AWT thread

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtAWTThread_initQt(JNIEnv *env, jclass, jstring style)
{
    static int argc = 1;
    static char name[] = "qtawt", *argv[] = {name, nullptr};
    new QApplication(argc, argv);
    QApplication::setQuitOnLastWindowClosed(false);
    if (QStyle *s = QStyleFactory::create(qstr(env, style))) QApplication::setStyle(s);
    qApp->installEventFilter(appFilter = new AppFilter);
}

JNIEXPORT jboolean JNICALL Java_com_torbenix_qtawt_QtAWTThread_execQt(JNIEnv *env, jobject)
{
    env->CallStaticVoidMethod(threadClass, env->GetStaticMethodID(threadClass, "waitForExec", "()V"));
    qApp->exec();
    // the loop ended without the toolkit asking for it: the display is gone
    return !quitting;
}

JNIEXPORT jboolean JNICALL Java_com_torbenix_qtawt_QtAWTThread_unregisterEventFilter(JNIEnv *, jclass, jobjectArray, jint)
{
    if (!appFilter) return JNI_FALSE;
    onQt([] { qApp->removeEventFilter(appFilter); delete appFilter; appFilter = nullptr; });
    return JNI_TRUE;
}
