// Windows, frames, dialogs, and the plain components: containers, canvases, labels, buttons.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtPeerBase.h"
#include "com_torbenix_qtawt_QtContainerPeer.h"
#include "com_torbenix_qtawt_QtPanelPeer.h"
#include "com_torbenix_qtawt_QtCanvasPeer.h"
#include "com_torbenix_qtawt_QtLightweightPeer.h"
#include "com_torbenix_qtawt_QtWindowPeer.h"
#include "com_torbenix_qtawt_QtFramePeer.h"
#include "com_torbenix_qtawt_QtDialogPeer.h"
#include "com_torbenix_qtawt_QtLabelPeer.h"
#include "com_torbenix_qtawt_QtButtonPeer.h"

// Binds a new widget to its peer and tells the parent peer of its new child
void made(JNIEnv *env, jobject peer, jobject parent, QWidget *w, QWidget *content)
{
    bindWidget(env, peer, w, content);
    if (parent && w->parentWidget())
        callPeer(w->parentWidget(), "postContainerEvent", "(ILcom/torbenix/qtawt/QtComponentPeer;)V", 300, peer);
}

template <class W> static void makeChild(JNIEnv *env, jobject peer, jobject parent, Qt::FocusPolicy focus = Qt::NoFocus)
{
    QWidget *in = parent ? containerOf(env, parent) : nullptr;
    W *w;
    onQt([&] { w = new W(in); if (focus != Qt::NoFocus) w->setFocusPolicy(focus); });
    made(env, peer, parent, w);
}

QWidget *makeTopLevel(JNIEnv *env, jobject peer, QWidget *parent, Qt::WindowFlags flags)
{
    jobject target = env->GetObjectField(peer, env->GetFieldID(env->FindClass("com/torbenix/qtawt/QtPeerBase"), "target", "Ljava/lang/Object;"));
    QString warning = qstr(env, (jstring)callObject(env, target, "getWarningString", "()Ljava/lang/String;"));
    QWidget *top;
    JWidget *content;
    onQt([&] {
        top = new QWidget(parent ? parent->window() : nullptr, flags);
        auto *layout = new QVBoxLayout(top);
        layout->setContentsMargins(0, 0, 0, 0);
        layout->setSpacing(0);
        layout->addWidget(content = new JWidget, 1);
        content->setFocusPolicy(Qt::StrongFocus);
        if (warning.isNull()) return;
        QLabel *label = new QLabel(warning);
        layout->addWidget(label);
        top->setProperty("warning", QVariant::fromValue((QWidget *)label));
    });
    if (!warning.isNull()) setIntField(env, peer, "warningLabel", 1);
    made(env, peer, nullptr, top, content);
    return top;
}


static void setText(JNIEnv *env, jobject peer, jstring text, void (*set)(QWidget *, const QString &))
{
    QString s = qstr(env, text);
    withWidget(env, peer, [&](QWidget *w) { set(w, s); });
}

static void setResizable(JNIEnv *env, jobject peer, jboolean b)
{
    withWidget(env, peer, [b](QWidget *w) {
        if (b) { w->setMinimumSize(0, 0); w->setMaximumSize(QWIDGETSIZE_MAX, QWIDGETSIZE_MAX); }
        else w->setFixedSize(w->size());
    });
}

static void setTitle(QWidget *w, const QString &s) { w->setWindowTitle(s); }

extern "C" {
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtContainerPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent) { makeChild<JWidget>(env, peer, parent); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPanelPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent) { makeChild<JWidget>(env, peer, parent); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtCanvasPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent) { makeChild<JWidget>(env, peer, parent, Qt::StrongFocus); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtLabelPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent) { makeChild<QLabel>(env, peer, parent); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtButtonPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent) { makeChild<QPushButton>(env, peer, parent); }

// a lightweight component has no widget: it draws in its heavyweight ancestor's
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtLightweightPeer_makeWidget(JNIEnv *, jobject, jobject) { }

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtWindowPeer_makeWidget(JNIEnv *env, jobject peer, jobject owner)
{
    makeTopLevel(env, peer, owner ? widgetOf(env, owner) : nullptr, Qt::Window | Qt::FramelessWindowHint);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFramePeer_makeWidget(JNIEnv *env, jobject peer, jobject)
{
    makeTopLevel(env, peer, nullptr, Qt::Window);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtDialogPeer_makeWidget(JNIEnv *env, jobject peer, jobject owner)
{
    makeTopLevel(env, peer, owner ? widgetOf(env, owner) : nullptr, Qt::Dialog);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtWindowPeer_nativeSetVisible(JNIEnv *env, jobject peer, jboolean b)
{
    withWidget(env, peer, [b](QWidget *w) {
        w->setVisible(b);
        if (b) { w->raise(); QApplication::setActiveWindow(w); }
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtWindowPeer_toFront(JNIEnv *env, jobject peer)
{
    withWidget(env, peer, [](QWidget *w) { w->raise(); w->activateWindow(); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtWindowPeer_toBack(JNIEnv *env, jobject peer)
{
    withWidget(env, peer, [](QWidget *w) { w->lower(); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtWindowPeer_warningLabelHeight(JNIEnv *env, jobject peer)
{
    int h = 0;
    withWidget(env, peer, [&](QWidget *w) {
        if (QWidget *label = w->property("warning").value<QWidget *>()) h = label->sizeHint().height();
    });
    return h;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtWindowPeer_dispose(JNIEnv *env, jobject peer)
{
    // AWT's shutdown counts the windows that have peers (QtWindowPeer.initWidget registers them)
    jclass sun = env->FindClass("sun/awt/SunToolkit");
    env->CallStaticVoidMethod(sun, env->GetStaticMethodID(sun, "targetDisposedPeer", "(Ljava/lang/Object;Ljava/lang/Object;)V"),
        env->GetObjectField(peer, env->GetFieldID(env->FindClass("com/torbenix/qtawt/QtPeerBase"), "target", "Ljava/lang/Object;")), peer);
    check(env);
    Java_com_torbenix_qtawt_QtPeerBase_dispose(env, peer);
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtFramePeer_menuBarHeight(JNIEnv *env, jobject peer)
{
    int h = 0;
    withWidget(env, peer, [&](QWidget *w) {
        if (w->layout() && w->layout()->menuBar()) h = w->layout()->menuBar()->sizeHint().height();
    });
    return h;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFramePeer_setMenuBar(JNIEnv *env, jobject peer, jobject menuBarPeer)
{
    // the menu bar stands above the content, which keeps its size (as setGeometry adds the bar's); null detaches it
    QWidget *bar = menuBarPeer ? widgetOf(env, menuBarPeer) : nullptr;
    withWidget(env, peer, [bar](QWidget *w) {
        int h = w->height();
        if (QWidget *old = w->layout()->menuBar()) { old->hide(); h -= old->sizeHint().height(); }
        w->layout()->setMenuBar(bar);
        if (bar) { bar->show(); h += bar->sizeHint().height(); }
        if (w->minimumSize() == w->maximumSize()) w->setFixedSize(w->width(), h);  // not resizable
        else w->resize(w->width(), h);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFramePeer_setTitle(JNIEnv *env, jobject peer, jstring s) { setText(env, peer, s, setTitle); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtDialogPeer_setTitle(JNIEnv *env, jobject peer, jstring s) { setText(env, peer, s, setTitle); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFramePeer_setResizable(JNIEnv *env, jobject peer, jboolean b) { setResizable(env, peer, b); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtDialogPeer_setResizable(JNIEnv *env, jobject peer, jboolean b) { setResizable(env, peer, b); }

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtLabelPeer_setText(JNIEnv *env, jobject peer, jstring s)
{
    setText(env, peer, s, [](QWidget *w, const QString &t) { ((QLabel *)w)->setText(t); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtLabelPeer_setAlignment(JNIEnv *env, jobject peer, jint a)
{
    // AWT's LEFT, CENTER, RIGHT
    withWidget(env, peer, [a](QWidget *w) {
        ((QLabel *)w)->setAlignment(Qt::AlignVCenter | (a == 1 ? Qt::AlignHCenter : a == 2 ? Qt::AlignRight : Qt::AlignLeft));
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtButtonPeer_setLabel(JNIEnv *env, jobject peer, jstring s)
{
    setText(env, peer, s, [](QWidget *w, const QString &t) { ((QPushButton *)w)->setText(t); });
}
}
