// Components: geometry, colours, focus, and the input that becomes AWT events.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtComponentPeer.h"
#include "com_torbenix_qtawt_QtMouseEvent.h"
#include "com_torbenix_qtawt_QtKeyEvent.h"

// A Qt event kept for Java: handed back to its receiver when no listener consumed it
struct Kept {
    QEvent *e;
    QPointer<QObject> to;
};
static bool replaying;  // what a handed-back event causes (Qt passes it on to parents) stays in Qt

// The widget with a peer that an event of o belongs to
static QWidget *peerWidget(QObject *o)
{
    for (QWidget *w = qobject_cast<QWidget *>(o); w; w = w->isWindow() ? nullptr : w->parentWidget())
        if (peerOf(w)) return w;
    return nullptr;
}

static jint oldModifiers(Qt::KeyboardModifiers m)
{
    return (m & Qt::ShiftModifier ? 1 : 0) | (m & Qt::ControlModifier ? 2 : 0) | (m & Qt::MetaModifier ? 4 : 0) | (m & Qt::AltModifier ? 8 : 0);
}

static jint buttonMask(Qt::MouseButtons b)
{
    return (b & Qt::LeftButton ? 16 : 0) | (b & Qt::MiddleButton ? 8 : 0) | (b & Qt::RightButton ? 4 : 0);
}

static jint widgetHandle(QWidget *w) { return intField(jenv(), peerOf(w), "widget"); }

// AWT counts clicks itself: a press soon after one on the same widget, near it, counts on
static int clicks;
static ulong lastPress;
static QPoint lastAt;
static QPointer<QObject> pressedOn;   // none once the press became a drag: no click
// Java posted the exit and entry of a drag that ended outside the pressed widget: Qt's come on release
static QPointer<QWidget> dragLeft, dragEntered;

static bool mouseEvent(QObject *o, QWidget *w, QMouseEvent *me)
{
    // AWT's ids: 500 clicked, 501 pressed, 502 released, 503 moved, 506 dragged; Qt's double click is a press
    QEvent::Type t = me->type();
    bool press = t == QEvent::MouseButtonPress || t == QEvent::MouseButtonDblClick;
    int id = press ? 501 : t == QEvent::MouseButtonRelease ? 502 : me->buttons() ? 506 : 503;
    if (press) {
        bool again = o == pressedOn && me->timestamp() - lastPress < (ulong)QApplication::doubleClickInterval()
                     && (me->globalPos() - lastAt).manhattanLength() < QApplication::startDragDistance();
        clicks = again ? clicks + 1 : 1;
        lastPress = me->timestamp();
        lastAt = me->globalPos();
        pressedOn = o;
        dragLeft = dragEntered = nullptr;
    }
    if (id == 506 && (me->globalPos() - lastAt).manhattanLength() >= QApplication::startDragDistance()) pressedOn = nullptr;
    QPoint p = w->mapFromGlobal(me->globalPos());
    jint mods = oldModifiers(me->modifiers()) | buttonMask(press || id == 502 ? me->button() : me->buttons());
    Kept *k = new Kept{new QMouseEvent(t, me->localPos(), me->windowPos(), me->screenPos(), me->button(), me->buttons(), me->modifiers()), o};
    callPeer(w, "postMouseEvent", "(IJIIIIZII)V", id, (jlong)me->timestamp(), mods, p.x(), p.y(), id == 503 || id == 506 ? 0 : clicks,
             (jboolean)(press && me->button() == Qt::RightButton), putHandle(k), widgetHandle(w));
    if (id == 502 && !w->rect().contains(p)) { dragLeft = w; dragEntered = peerWidget(QApplication::widgetAt(me->globalPos())); }
    if (id == 502 && pressedOn == o && w->rect().contains(p))
        callPeer(w, "postMouseEvent", "(IJIIIIZII)V", 500, (jlong)me->timestamp(), mods, p.x(), p.y(), clicks, JNI_FALSE, 0, 0);
    return true;
}

static jint virtualKey(int key)
{
    static const QHash<int, jint> keys = {{Qt::Key_Return, 10}, {Qt::Key_Enter, 10}, {Qt::Key_Backspace, 8}, {Qt::Key_Tab, 9}, {Qt::Key_Backtab, 9},
        {Qt::Key_Escape, 27}, {Qt::Key_Left, 37}, {Qt::Key_Up, 38}, {Qt::Key_Right, 39}, {Qt::Key_Down, 40},
        {Qt::Key_Delete, 127}, {Qt::Key_Home, 36}, {Qt::Key_End, 35}, {Qt::Key_PageUp, 33}, {Qt::Key_PageDown, 34},
        {Qt::Key_Insert, 155}, {Qt::Key_Shift, 16}, {Qt::Key_Control, 17}, {Qt::Key_Alt, 18}, {Qt::Key_Space, 32}};
    if ((key >= Qt::Key_A && key <= Qt::Key_Z) || (key >= Qt::Key_0 && key <= Qt::Key_9)) return key;
    if (key >= Qt::Key_F1 && key <= Qt::Key_F12) return 112 + key - Qt::Key_F1;
    return keys.value(key, 0);
}

static bool keyEvent(QObject *o, QWidget *w, QKeyEvent *ke)
{
    QChar c = ke->text().isEmpty() ? QChar() : ke->text()[0];
    if (c == '\r') c = '\n';
    if (c.unicode() < 8 || c.unicode() == 127) c = QChar();
    Kept *k = new Kept{new QKeyEvent(ke->type(), ke->key(), ke->modifiers(), ke->text(), ke->isAutoRepeat(), ke->count()), o};
    callPeer(w, "postKeyEvent", "(ZJICIII)V", (jboolean)(ke->type() == QEvent::KeyPress), (jlong)ke->timestamp(),
             virtualKey(ke->key()), (jchar)c.unicode(), oldModifiers(ke->modifiers()), putHandle(k), widgetHandle(w));
    return true;
}

bool appEvent(QObject *o, QEvent *e)
{
    if (replaying || !o->isWidgetType() || o->inherits("QMenu") || o->inherits("QMenuBar")) return false;
    QWidget *w = peerWidget(o);
    if (!w) return false;
    bool own = o == w, enabled = w->isEnabled();  // a disabled component gets no input
    switch (e->type()) {
    case QEvent::MouseButtonPress: case QEvent::MouseButtonRelease: case QEvent::MouseButtonDblClick: case QEvent::MouseMove:
        return !enabled || mouseEvent(o, w, (QMouseEvent *)e);
    case QEvent::Enter: case QEvent::Leave: {
        QPointer<QWidget> &posted = e->type() == QEvent::Enter ? dragEntered : dragLeft;
        if (own && posted == w) posted = nullptr;
        else if (own && enabled) {
            QPoint p = w->mapFromGlobal(QCursor::pos());
            callPeer(w, "postMouseEvent", "(IJIIIIZII)V", e->type() == QEvent::Enter ? 504 : 505, (jlong)QDateTime::currentMSecsSinceEpoch(),
                     oldModifiers(QApplication::keyboardModifiers()), p.x(), p.y(), 0, JNI_FALSE, 0, 0);
        }
        return false;
    }
    case QEvent::KeyPress: case QEvent::KeyRelease:
        return !enabled || keyEvent(o, w, (QKeyEvent *)e);
    case QEvent::FocusIn: case QEvent::FocusOut:
        if (own) callPeer(w, "postFocusEvent", "(IZ)V", e->type() == QEvent::FocusIn ? 1004 : 1005,
                          (jboolean)(((QFocusEvent *)e)->reason() == Qt::ActiveWindowFocusReason));
        return false;
    case QEvent::WindowActivate: case QEvent::WindowDeactivate:
        // Qt activates the new window before it deactivates the old: AWT hears of the old one's loss
        // from the new one's gain, and only of a loss to no window of its own here
        if (o == w && w->isWindow() && (e->type() == QEvent::WindowActivate || !QApplication::activeWindow()))
            callPeer(w, "postWindowEvent", "(I)V", e->type() == QEvent::WindowActivate ? 207 : 208);
        return false;
    case QEvent::Close:
        if (o != w || !w->isWindow()) return false;
        callPeer(w, "postWindowEvent", "(I)V", 201);  // closing: the program hides or disposes it
        e->ignore();
        return true;
    case QEvent::Move:  // a window's content moves with it; the window's size is that of its content
        if (own && !w->property("part").toBool()) callPeer(w, "componentMoved", "(II)V", w->x(), w->y());
        return false;
    case QEvent::Resize:
        if (own && !w->property("content").isValid()) callPeer(w, "componentResized", "(II)V", w->width(), w->height());
        return false;
    case QEvent::Show: case QEvent::Hide:
        if (own && e->type() == QEvent::Show && dynamic_cast<JWidget *>(w)) callPeer(w, "repaintNow", "()V");  // never shown empty
        if (own && e->spontaneous()) callPeer(w, e->type() == QEvent::Show ? "componentShown" : "componentHidden", "()V");
        return false;
    default:
        return false;
    }
}

static void handBack(int h, const std::function<QEvent *(QEvent *)> &change = nullptr)
{
    Kept *k = (Kept *)getHandle(h);
    if (!k) return;
    onQt([&] {
        if (!k->to) return;
        QEvent *e = change ? change(k->e) : k->e;
        replaying = true;
        QCoreApplication::sendEvent(k->to, e);
        replaying = false;
        if (e != k->e) delete e;
    });
}

static void disposeKept(int h)
{
    Kept *k = (Kept *)getHandle(h);
    if (!k) return;
    dropHandle(h);
    onQt([k] { delete k->e; delete k; });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_handleMouseEvent(JNIEnv *, jobject, jint evt, jint)
{
    handBack(evt);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_handleKeyEvent(JNIEnv *, jobject, jboolean changed,
    jint, jchar keyChar, jint, jint evt, jint)
{
    handBack(evt, [&](QEvent *e) -> QEvent * {
        QKeyEvent *ke = (QKeyEvent *)e;
        if (!changed || (!ke->text().isEmpty() && ke->text()[0] == QChar(keyChar))) return e;
        QString text = keyChar && keyChar != 0xffff ? QString(QChar(keyChar)) : QString();
        return new QKeyEvent(ke->type(), text.isEmpty() ? ke->key() : QChar(keyChar).toUpper().unicode(), ke->modifiers(), text);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMouseEvent_dispose(JNIEnv *, jobject, jint e, jint) { disposeKept(e); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtKeyEvent_dispose(JNIEnv *, jobject, jint e, jint) { disposeKept(e); }

JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtComponentPeer_getLocationOnScreen(JNIEnv *env, jobject peer)
{
    QWidget *w = containerOf(env, peer);
    QPoint p;
    if (w) onQt([&] { p = w->mapToGlobal(QPoint(0, 0)); });
    jclass c = env->FindClass("java/awt/Point");
    return env->NewObject(c, env->GetMethodID(c, "<init>", "(II)V"), p.x(), p.y());
}

static jobject sizeHint(JNIEnv *env, jobject peer, bool minimum)
{
    QSize s;
    withWidget(env, peer, [&](QWidget *w) { s = minimum ? w->minimumSizeHint() : w->sizeHint(); });
    return dimension(env, s.expandedTo(QSize(0, 0)));
}

JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtComponentPeer_getQtMinimumSize(JNIEnv *env, jobject peer) { return sizeHint(env, peer, true); }
JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtComponentPeer_getQtPreferredSize(JNIEnv *env, jobject peer) { return sizeHint(env, peer, false); }

// A colour is inherited while the Component has none of its own
static jboolean inherited(JNIEnv *env, jobject peer, const char *isSet)
{
    jobject target = env->GetObjectField(peer, env->GetFieldID(env->FindClass("com/torbenix/qtawt/QtPeerBase"), "target", "Ljava/lang/Object;"));
    jboolean set = env->CallBooleanMethod(target, env->GetMethodID(env->FindClass("java/awt/Component"), isSet, "()Z"));
    check(env);
    return !set;
}

JNIEXPORT jboolean JNICALL Java_com_torbenix_qtawt_QtComponentPeer_isBackgroundInherited(JNIEnv *env, jobject peer) { return inherited(env, peer, "isBackgroundSet"); }
JNIEXPORT jboolean JNICALL Java_com_torbenix_qtawt_QtComponentPeer_isForegroundInherited(JNIEnv *env, jobject peer) { return inherited(env, peer, "isForegroundSet"); }

JNIEXPORT jboolean JNICALL Java_com_torbenix_qtawt_QtComponentPeer_isFocusTraversable(JNIEnv *env, jobject peer)
{
    bool focus = true;
    withWidget(env, peer, [&](QWidget *w) { focus = w->focusPolicy() != Qt::NoFocus; });
    return focus;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_requestFocus(JNIEnv *env, jobject peer)
{
    withWidget(env, peer, [](QWidget *w) { w->setFocus(Qt::OtherFocusReason); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_nativeSetVisible(JNIEnv *env, jobject peer, jboolean b)
{
    withWidget(env, peer, [b](QWidget *w) { w->setVisible(b); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_setGeometry(JNIEnv *env, jobject peer, jint x, jint y, jint width, jint height, jboolean std)
{
    // useStdSize: a window's place is that of its frame, as AWT's is
    withWidget(env, peer, [=](QWidget *w) {
        if (std) { w->move(x, y); w->resize(width, height); }
        else w->setGeometry(x, y, width, height);
    });
}

static void setRole(QWidget *w, QPalette::ColorRole role, QColor c)
{
    QPalette p = w->palette();
    p.setColor(role, c);
    w->setPalette(p);
    if (role == w->backgroundRole()) w->setAutoFillBackground(true);
    if (JWidget *j = dynamic_cast<JWidget *>(w)) if (role == w->backgroundRole() && j->image) j->image->fill(c);
}

static void eachPart(JNIEnv *env, jobject peer, const std::function<void(QWidget *)> &f)
{
    withWidget(env, peer, [&](QWidget *w) {
        f(w);
        if (QWidget *content = w->property("content").value<QWidget *>()) f(content);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_setColor(JNIEnv *env, jobject peer, jint role, jint c)
{
    // the peers' roles: 7 background, 12 text background, 17 button, 23 scroll bar
    QPalette::ColorRole r = role == 12 ? QPalette::Base : role == 17 || role == 23 ? QPalette::Button : QPalette::Window;
    eachPart(env, peer, [=](QWidget *w) { setRole(w, r, rgb(c)); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_setFG(JNIEnv *env, jobject peer, jint c)
{
    eachPart(env, peer, [=](QWidget *w) {
        for (auto r : {QPalette::WindowText, QPalette::ButtonText, QPalette::Text}) setRole(w, r, rgb(c));
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_setFont(JNIEnv *env, jobject peer, jstring name, jint size, jboolean bold, jboolean italic)
{
    QFont f = qfont(env, name, size, bold, italic);
    eachPart(env, peer, [&](QWidget *w) { w->setFont(f); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_setEnabled(JNIEnv *env, jobject peer, jboolean b)
{
    withWidget(env, peer, [b](QWidget *w) { w->setEnabled(b); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_setCursor(JNIEnv *env, jobject peer, jobject cursor)
{
    if (!cursor) return;
    static const Qt::CursorShape shapes[] = {Qt::ArrowCursor, Qt::CrossCursor, Qt::IBeamCursor, Qt::WaitCursor,
        Qt::SizeBDiagCursor, Qt::SizeFDiagCursor, Qt::SizeFDiagCursor, Qt::SizeBDiagCursor, Qt::SizeVerCursor,
        Qt::SizeVerCursor, Qt::SizeHorCursor, Qt::SizeHorCursor, Qt::PointingHandCursor, Qt::SizeAllCursor};
    jclass qtCursor = env->FindClass("com/torbenix/qtawt/QtCursor");
    QCursor *custom = env->IsInstanceOf(cursor, qtCursor) ? (QCursor *)longField(env, cursor, "qtcursor") : nullptr;
    jint type = env->CallIntMethod(cursor, env->GetMethodID(env->FindClass("java/awt/Cursor"), "getType", "()I"));
    QCursor c = custom ? *custom : QCursor(type >= 0 && type < 14 ? shapes[type] : Qt::ArrowCursor);
    eachPart(env, peer, [&](QWidget *w) { w->setCursor(c); });
}

JNIEXPORT jboolean JNICALL Java_com_torbenix_qtawt_QtComponentPeer_stackUnder(JNIEnv *env, jobject peer, jobject other)
{
    QWidget *below = other ? widgetOf(env, other) : nullptr;
    bool done = false;
    withWidget(env, peer, [&](QWidget *w) {
        if (!other) { w->raise(); done = true; }
        else if (below && below->parentWidget() == w->parentWidget()) { w->stackUnder(below); done = true; }
    });
    return done;
}

// A widget-side change goes to the Component's fields alone: no echo to the widget, no tree lock
static void setFields(JNIEnv *env, jobject c, const char *a, const char *b, jint va, jint vb)
{
    jclass component = env->FindClass("java/awt/Component");
    env->SetIntField(c, env->GetFieldID(component, a, "I"), va);
    env->SetIntField(c, env->GetFieldID(component, b, "I"), vb);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_moveTarget(JNIEnv *env, jobject, jobject c, jint x, jint y) { setFields(env, c, "x", "y", x, y); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtComponentPeer_resizeTarget(JNIEnv *env, jobject, jobject c, jint w, jint h) { setFields(env, c, "width", "height", w, h); }
