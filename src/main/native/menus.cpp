// Menus: the menu bar, menus, their items and popup menus, as Qt menus and actions.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtMenuBarPeer.h"
#include "com_torbenix_qtawt_QtMenuPeer.h"
#include "com_torbenix_qtawt_QtMenuItemPeer.h"
#include "com_torbenix_qtawt_QtCheckboxMenuItemPeer.h"
#include "com_torbenix_qtawt_QtPopupMenuPeer.h"

// A menu bar and a popup menu are bound to their QMenuBar and QMenu. A menu item is bound to a
// hidden holder widget that owns the item's QAction; a Menu's QMenu is its holder's content,
// where its items go. A popup menu's item is its QMenu's own action.
static QAction *actionIn(QWidget *w)
{
    QMenu *m = qobject_cast<QMenu *>(w);
    return m ? m->menuAction() : w->actions().value(0);
}


static void withAction(JNIEnv *env, jobject peer, const std::function<void(QAction *)> &f)
{
    withWidget(env, peer, [&](QWidget *w) { if (QAction *a = actionIn(w)) f(a); });
}

// AWT's item labels are plain text: '&' marks no mnemonic; a Qt menu shows the text after a tab
// (the shortcut text Java appends) in its shortcut column, and "-" is AWT's separator
static void setLabel(QAction *a, const QString &label)
{
    a->setSeparator(label == "-");
    a->setText(a->isSeparator() ? QString() : QString(label).replace('&', "&&"));
}

extern "C" {
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuBarPeer_makeWidget(JNIEnv *env, jobject peer, jobject)
{
    QMenuBar *bar;
    onQt([&] { bar = new QMenuBar; });
    bindWidget(env, peer, bar);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuBarPeer_setFont(JNIEnv *env, jobject peer, jstring name, jint size, jboolean bold, jboolean italic)
{
    QFont f = qfont(env, name, size, bold, italic);
    withWidget(env, peer, [&](QWidget *w) { w->setFont(f); });
}

// The item goes at the end of its parent menu, as AWT adds it; choosing it posts its event
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuItemPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent)
{
    QWidget *in = parent ? containerOf(env, parent) : nullptr, *holder;
    onQt([&] {
        holder = new QWidget;
        QAction *a = new QAction(holder);
        holder->addAction(a);
        if (in) in->addAction(a);
        QObject::connect(a, &QAction::triggered, holder, [holder, a](bool on) {
            if (a->isCheckable()) callPeer(holder, "postItemEvent", "(III)V", ITEM, 0, on ? SELECTED : DESELECTED);
            else callPeer(holder, "postActionEvent", "(I)V", 0);
        });
    });
    bindWidget(env, peer, holder);
    setLongField(env, peer, "parentWidget", (jlong)in);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuItemPeer_nativeSetLabel(JNIEnv *env, jobject peer, jstring label, jlong)
{
    QString s = qstr(env, label);
    withAction(env, peer, [&](QAction *a) { setLabel(a, s); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuItemPeer_setEnabled(JNIEnv *env, jobject peer, jboolean b)
{
    withAction(env, peer, [b](QAction *a) {
        a->setEnabled(b);
        if (a->menu()) a->menu()->setEnabled(b);
    });
}

// A Menu's items take their fonts again when its own changes
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuItemPeer_setFont(JNIEnv *env, jobject peer, jstring name, jint size, jboolean bold, jboolean italic)
{
    QFont f = qfont(env, name, size, bold, italic);
    withAction(env, peer, [&](QAction *a) {
        a->setFont(f);
        if (a->menu()) a->menu()->setFont(f);
    });
    if (env->IsInstanceOf(peer, env->FindClass("com/torbenix/qtawt/QtMenuPeer")))
        callPeer(widgetOf(env, peer), "refreshWidgets", "()V");
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuPeer_newMenu(JNIEnv *env, jobject peer, jobject)
{
    withWidget(env, peer, [](QWidget *holder) {
        QMenu *m = new QMenu(holder);
        actionIn(holder)->setMenu(m);
        holder->setProperty("content", QVariant::fromValue((QWidget *)m));
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuPeer_delItem(JNIEnv *env, jobject peer, jint index)
{
    QWidget *m = containerOf(env, peer);
    if (m) onQt([&] { if (QAction *a = m->actions().value(index)) m->removeAction(a); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtMenuPeer_addSeparator(JNIEnv *env, jobject peer)
{
    QWidget *m = containerOf(env, peer);
    if (m) onQt([&] { QAction *s = new QAction(m); s->setSeparator(true); m->addAction(s); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtCheckboxMenuItemPeer_setCheckable(JNIEnv *env, jobject peer, jobject)
{
    withAction(env, peer, [](QAction *a) { a->setCheckable(true); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtCheckboxMenuItemPeer_setState(JNIEnv *env, jobject peer, jboolean b)
{
    withAction(env, peer, [b](QAction *a) { a->setChecked(b); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPopupMenuPeer_makeWidget(JNIEnv *env, jobject peer, jobject)
{
    QMenu *m;
    onQt([&] { m = new QMenu; });
    bindWidget(env, peer, m);
}

// Shows the menu at the event's point on its component (the event's target)
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPopupMenuPeer_show(JNIEnv *env, jobject peer, jobject e)
{
    jobject origin = env->GetObjectField(e, env->GetFieldID(env->FindClass("java/awt/Event"), "target", "Ljava/lang/Object;"));
    jobject p = callObject(env, origin, "getLocationOnScreen", "()Ljava/awt/Point;");
    if (!p) return;
    QPoint at(intField(env, p, "x") + intField(env, e, "x"), intField(env, p, "y") + intField(env, e, "y"));
    withWidget(env, peer, [at](QWidget *w) { ((QMenu *)w)->popup(at); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPopupMenuPeer_setLabel(JNIEnv *env, jobject peer, jstring label)
{
    QString s = qstr(env, label);
    withWidget(env, peer, [&](QWidget *w) { ((QMenu *)w)->setTitle(s); });
}
}
