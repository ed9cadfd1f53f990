// evmawt: the native side of the Qt AWT. Helpers shared by every source file.
#pragma once
#include <jni.h>
#include <QtWidgets>
#include <functional>
#include <memory>

extern JavaVM *jvm;
JNIEnv *jenv();                                 // this thread's env (attached on first use)
void onQt(const std::function<void()> &f);      // runs f on the Qt thread and waits for it
void check(JNIEnv *env);                        // prints and clears a pending Java exception

QString qstr(JNIEnv *env, jstring s);
jstring jstr(JNIEnv *env, const QString &s);
QColor rgb(jint c);
QFont qfont(JNIEnv *env, jstring name, jint size, jboolean bold, jboolean italic);
jobject dimension(JNIEnv *env, QSize s);

// Java keeps widgets, painters and events in int fields: handle tables map them to pointers
int putHandle(void *p);
void *getHandle(int h);
void dropHandle(int h);

jint intField(JNIEnv *env, jobject o, const char *name);
void setIntField(JNIEnv *env, jobject o, const char *name, jint v);
jlong longField(JNIEnv *env, jobject o, const char *name);
void setLongField(JNIEnv *env, jobject o, const char *name, jlong v);
jobject callObject(JNIEnv *env, jobject o, const char *name, const char *sig, ...);

// Peers: QtPeerBase.widget holds the handle of the peer's widget
QWidget *widgetOf(JNIEnv *env, jobject peer);
void withWidget(JNIEnv *env, jobject peer, const std::function<void(QWidget *)> &f); // on the Qt thread, if any
void made(JNIEnv *env, jobject peer, jobject parent, QWidget *w, QWidget *content = nullptr); // bound, parent told
QObject *objectAt(int handle);                    // the object behind a widget handle, or null
QWidget *containerOf(JNIEnv *env, jobject peer);  // the widget children of this peer go into
void bindWidget(JNIEnv *env, jobject peer, QWidget *w, QWidget *content = nullptr);
// a window of AWT: a top-level with its content (children, Java's drawing) and warning banner
QWidget *makeTopLevel(JNIEnv *env, jobject peer, QWidget *parent, Qt::WindowFlags flags);
jobject peerOf(QObject *w);                       // the peer bound to w (global ref) or null
void callPeer(QObject *w, const char *name, const char *sig, ...); // a callback of w's peer
void later(std::function<void(JNIEnv *)> job);    // runs in order with the callbacks of the Qt thread
bool appEvent(QObject *o, QEvent *e);             // the application's event filter
enum { ITEM = 701, SELECTED = 1, DESELECTED = 2 };  // AWT's ItemEvent

// A widget that Java paints: Java's Graphics draws into its image, paintEvent shows it
class JWidget : public QWidget {
public:
    explicit JWidget(QWidget *parent = nullptr) : QWidget(parent) { setAttribute(Qt::WA_OpaquePaintEvent); } // its image covers it: Qt paints nothing beneath
    std::shared_ptr<QImage> image;   // replaced (not changed in size) when the widget grows
    bool javaUpdate = false;         // the next paint shows Java's drawing: no PAINT for it
    QImage *surface();               // the image, grown to the widget's size
protected:
    void paintEvent(QPaintEvent *e) override;
};

// A native painter behind QtGraphics' int handle. One QPainter at a time can draw on a device:
// a painter whose QPainter another one ended is begun again when it draws next, and its Java
// Graphics re-sends its state (refreshNativePainter)
struct Painter {
    QPainter p;
    QPaintDevice *device;            // an image or a printer; a widget's image comes from the widget
    std::shared_ptr<QImage> image;   // keeps a widget's image alive while painted on
    QPointer<JWidget> widget;        // on-screen target, shown again after each drawing
    QPainterPath path;               // the complex clip being built
};
int newPainter(QPaintDevice *device, JWidget *widget = nullptr);
Painter *painterOf(JNIEnv *env, jobject graphics, jint handle); // active again (and Java told) if it was not
void painted(Painter *p);                                        // shows a widget's drawing
std::shared_ptr<QImage> offScreenImage(QImage *image);           // the owner of an off-screen image
