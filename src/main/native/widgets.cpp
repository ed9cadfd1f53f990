// The controls: check boxes and radio buttons, choices, lists, scroll bars, scroll panes, text fields and areas.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtCheckboxPeer.h"
#include "com_torbenix_qtawt_QtChoicePeer.h"
#include "com_torbenix_qtawt_QtListPeer.h"
#include "com_torbenix_qtawt_QtScrollbarPeer.h"
#include "com_torbenix_qtawt_QtScrollPanePeer.h"
#include "com_torbenix_qtawt_QtTextComponentPeer.h"
#include "com_torbenix_qtawt_QtTextFieldPeer.h"
#include "com_torbenix_qtawt_QtTextAreaPeer.h"

// Makes a control inside its parent peer's widget, binds it and tells the parent of its new child
template <class W> static void make(JNIEnv *env, jobject peer, jobject parent, const std::function<void(W *)> &setup)
{
    QWidget *in = parent ? containerOf(env, parent) : nullptr;
    W *w;
    onQt([&] { w = new W(in); setup(w); });
    made(env, peer, parent, w);
}

// Runs f on the peer's widget on the Qt thread and gives its result (a default one without a widget)
template <class W, class F> static auto onWidget(JNIEnv *env, jobject peer, F f)
{
    W *w = qobject_cast<W *>(widgetOf(env, peer));
    using R = decltype(f(w));
    if constexpr (std::is_void_v<R>) {
        if (w) onQt([&] { f(w); });
    } else {
        R r{};
        if (w) onQt([&] { r = f(w); });
        return r;
    }
}

static jint targetInt(JNIEnv *env, jobject peer, const char *getter)
{
    jobject t = env->GetObjectField(peer, env->GetFieldID(env->FindClass("com/torbenix/qtawt/QtPeerBase"), "target", "Ljava/lang/Object;"));
    jint v = env->CallIntMethod(t, env->GetMethodID(env->GetObjectClass(t), getter, "()I"));
    check(env);
    return v;
}

// Check boxes and radio buttons: AWT's CheckboxGroup, not Qt, keeps one radio button of a group on

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtCheckboxPeer_makeNativeWidget(JNIEnv *env, jobject peer, jobject parent, jboolean isRadio)
{
    auto setup = [](QAbstractButton *b) {
        b->setAutoExclusive(false);
        QObject::connect(b, &QAbstractButton::clicked, [b](bool on) {
            if (!on && qobject_cast<QRadioButton *>(b)) b->setChecked(true);  // a radio button goes off as another goes on
            else callPeer(b, "postItemEvent", "(III)V", ITEM, 0, on ? SELECTED : DESELECTED);
        });
    };
    if (isRadio) make<QRadioButton>(env, peer, parent, setup);
    else make<QCheckBox>(env, peer, parent, setup);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtCheckboxPeer_setLabel(JNIEnv *env, jobject peer, jstring label)
{
    onWidget<QAbstractButton>(env, peer, [s = qstr(env, label)](QAbstractButton *b) { b->setText(s); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtCheckboxPeer_setState(JNIEnv *env, jobject peer, jboolean on)
{
    onWidget<QAbstractButton>(env, peer, [on](QAbstractButton *b) { b->setChecked(on); });
}

// Choices

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtChoicePeer_makeWidget(JNIEnv *env, jobject peer, jobject parent)
{
    make<QComboBox>(env, peer, parent, [](QComboBox *c) {
        QObject::connect(c, QOverload<int>::of(&QComboBox::activated), [c](int i) { callPeer(c, "postItemEvent", "(III)V", ITEM, i, SELECTED); });
    });
}

// The choice's size is AWT's: Qt's AdjustToContents would resize it, so the size its items want is
// only computed again (the policy's change drops Qt's kept size hint)
static void itemsChanged(QComboBox *c)
{
    c->setSizeAdjustPolicy(QComboBox::AdjustToContents);
    c->setSizeAdjustPolicy(QComboBox::AdjustToContentsOnFirstShow);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtChoicePeer_add(JNIEnv *env, jobject peer, jstring item, jint index)
{
    onWidget<QComboBox>(env, peer, [s = qstr(env, item), index](QComboBox *c) { c->insertItem(index, s); itemsChanged(c); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtChoicePeer_remove(JNIEnv *env, jobject peer, jint i)
{
    onWidget<QComboBox>(env, peer, [i](QComboBox *c) { c->removeItem(i); itemsChanged(c); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtChoicePeer_select(JNIEnv *env, jobject peer, jint i)
{
    onWidget<QComboBox>(env, peer, [i](QComboBox *c) { c->setCurrentIndex(i); });
}

// Lists: the user's selection posts item events (a single mode list only the item selected),
// a double click or Enter on an item an action event; the program's changes post nothing

static void listSelected(QListWidget *l, const QItemSelection &on, const QItemSelection &off)
{
    for (const QModelIndex &i : on.indexes()) callPeer(l, "postItemEvent", "(III)V", ITEM, i.row(), SELECTED);
    if (l->selectionMode() == QAbstractItemView::MultiSelection)
        for (const QModelIndex &i : off.indexes()) callPeer(l, "postItemEvent", "(III)V", ITEM, i.row(), DESELECTED);
}

static void changeList(JNIEnv *env, jobject peer, const std::function<void(QListWidget *)> &f)
{
    onWidget<QListWidget>(env, peer, [&](QListWidget *l) {
        QSignalBlocker quiet(l->selectionModel());
        f(l);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtListPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent)
{
    make<QListWidget>(env, peer, parent, [](QListWidget *l) {
        QObject::connect(l->selectionModel(), &QItemSelectionModel::selectionChanged, l,
                         [l](const QItemSelection &on, const QItemSelection &off) { listSelected(l, on, off); });
        QObject::connect(l, &QListWidget::itemActivated, [l](QListWidgetItem *i) { callPeer(l, "postActionEvent", "(I)V", l->row(i)); });
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtListPeer_add(JNIEnv *env, jobject peer, jstring item, jint index)
{
    changeList(env, peer, [s = qstr(env, item), index](QListWidget *l) { l->insertItem(index < 0 || index > l->count() ? l->count() : index, s); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtListPeer_delItems(JNIEnv *env, jobject peer, jint start, jint end)
{
    changeList(env, peer, [=](QListWidget *l) { for (int i = end; i >= start; i--) delete l->takeItem(i); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtListPeer_removeAll(JNIEnv *env, jobject peer)
{
    changeList(env, peer, [](QListWidget *l) { l->clear(); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtListPeer_select(JNIEnv *env, jobject peer, jint i)
{
    changeList(env, peer, [i](QListWidget *l) {
        l->setCurrentRow(i, l->selectionMode() == QAbstractItemView::MultiSelection ? QItemSelectionModel::Select : QItemSelectionModel::ClearAndSelect);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtListPeer_deselect(JNIEnv *env, jobject peer, jint i)
{
    changeList(env, peer, [i](QListWidget *l) { if (QListWidgetItem *item = l->item(i)) item->setSelected(false); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtListPeer_makeVisible(JNIEnv *env, jobject peer, jint i)
{
    changeList(env, peer, [i](QListWidget *l) { if (QListWidgetItem *item = l->item(i)) l->scrollToItem(item); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtListPeer_setMultipleMode(JNIEnv *env, jobject peer, jboolean multiple)
{
    changeList(env, peer, [multiple](QListWidget *l) {
        l->setSelectionMode(multiple ? QAbstractItemView::MultiSelection : QAbstractItemView::SingleSelection);
    });
}

JNIEXPORT jintArray JNICALL Java_com_torbenix_qtawt_QtListPeer_getSelectedIndexes(JNIEnv *env, jobject peer)
{
    QVector<jint> rows = onWidget<QListWidget>(env, peer, [](QListWidget *l) {
        QVector<jint> r;
        for (QListWidgetItem *i : l->selectedItems()) r << l->row(i);
        std::sort(r.begin(), r.end());
        return r;
    });
    jintArray a = env->NewIntArray(rows.size());
    env->SetIntArrayRegion(a, 0, rows.size(), rows.constData());
    return a;
}

// rows of items, as wide as the widest item, beside the vertical scroll bar
static jobject listSize(JNIEnv *env, jobject peer, jint rows)
{
    return dimension(env, onWidget<QListWidget>(env, peer, [rows](QListWidget *l) {
        QFontMetrics fm(l->font());
        int frame = 2 * l->frameWidth();
        int width = qMax(l->sizeHintForColumn(0), 8 * fm.averageCharWidth());
        return QSize(width + frame + l->verticalScrollBar()->sizeHint().width(), rows * qMax(l->sizeHintForRow(0), fm.height()) + frame);
    }));
}

JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtListPeer_getMinimumSize(JNIEnv *env, jobject peer, jint rows) { return listSize(env, peer, rows); }
JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtListPeer_getPreferredSize(JNIEnv *env, jobject peer, jint rows) { return listSize(env, peer, rows); }

// Scroll bars: Qt's range ends where AWT's value does (maximum - visible), its page step is the
// visible amount (the handle's length) and AWT's block increment is applied here

static void scrollbarAction(QScrollBar *b, int action)
{
    // AWT's types for Qt's actions: UNIT_INCREMENT 1, UNIT_DECREMENT 2, BLOCK_DECREMENT 3, BLOCK_INCREMENT 4, TRACK 5
    static const int types[] = {0, 1, 2, 4, 3, 5, 5, 5};
    int block = b->property("block").toInt();
    if (action == QAbstractSlider::SliderPageStepAdd) b->setSliderPosition(b->value() + block);
    if (action == QAbstractSlider::SliderPageStepSub) b->setSliderPosition(b->value() - block);
    callPeer(b, "postAdjustmentEvent", "(IIZ)V", types[action], b->sliderPosition(), (jboolean)(b->orientation() == Qt::Horizontal));
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtScrollbarPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent)
{
    bool vertical = targetInt(env, peer, "getOrientation") == 1;
    make<QScrollBar>(env, peer, parent, [vertical](QScrollBar *b) {
        b->setOrientation(vertical ? Qt::Vertical : Qt::Horizontal);
        QObject::connect(b, &QAbstractSlider::actionTriggered, [b](int action) { scrollbarAction(b, action); });
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtScrollbarPeer_setValues(JNIEnv *env, jobject peer, jint value, jint visible, jint min, jint max)
{
    onWidget<QScrollBar>(env, peer, [=](QScrollBar *b) {
        b->setRange(min, qMax(min, max - visible));
        b->setPageStep(visible);
        if (!b->isSliderDown()) b->setValue(value);  // the user's drag wins over AWT's answers to it
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtScrollbarPeer_setLineIncrement(JNIEnv *env, jobject peer, jint inc)
{
    onWidget<QScrollBar>(env, peer, [inc](QScrollBar *b) { b->setSingleStep(inc); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtScrollbarPeer_setPageIncrement(JNIEnv *env, jobject peer, jint inc)
{
    onWidget<QScrollBar>(env, peer, [inc](QScrollBar *b) { b->setProperty("block", inc); });
}

// Scroll panes: the child's widget is the scroll area's widget, which Qt places as AWT does its child
// (at minus the scroll position). The user's scrolling sets the pane's adjustable to the position the
// bar shows when Java takes it: AWT would scroll back to an older one

static void scrolled(QScrollArea *a, bool horizontal)
{
    jobject peer = jenv()->NewGlobalRef(peerOf(a));
    QPointer<QScrollBar> bar = horizontal ? a->horizontalScrollBar() : a->verticalScrollBar();
    later([=](JNIEnv *env) {
        int position = -1;
        onQt([&] { if (bar) position = bar->sliderPosition(); });
        if (position >= 0 && peer) {
            env->CallVoidMethod(peer, env->GetMethodID(env->GetObjectClass(peer), "postAdjustmentEvent", "(IIZ)V"), position, position, (jboolean)horizontal);
            check(env);
        }
        if (peer) env->DeleteGlobalRef(peer);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtScrollPanePeer_makeWidget(JNIEnv *env, jobject peer, jobject parent)
{
    // AWT's SCROLLBARS_AS_NEEDED, SCROLLBARS_ALWAYS, SCROLLBARS_NEVER
    static const Qt::ScrollBarPolicy policies[] = {Qt::ScrollBarAsNeeded, Qt::ScrollBarAlwaysOn, Qt::ScrollBarAlwaysOff};
    Qt::ScrollBarPolicy policy = policies[qBound(0, targetInt(env, peer, "getScrollbarDisplayPolicy"), 2)];
    make<QScrollArea>(env, peer, parent, [policy](QScrollArea *a) {
        a->setHorizontalScrollBarPolicy(policy);
        a->setVerticalScrollBarPolicy(policy);
        QObject::connect(a->horizontalScrollBar(), &QAbstractSlider::actionTriggered, [a] { scrolled(a, true); });
        QObject::connect(a->verticalScrollBar(), &QAbstractSlider::actionTriggered, [a] { scrolled(a, false); });
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtScrollPanePeer_addChild(JNIEnv *env, jobject peer, jobject child)
{
    QWidget *c = widgetOf(env, child);
    if (c) onWidget<QScrollArea>(env, peer, [c](QScrollArea *a) { a->setWidget(c); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtScrollPanePeer_nativeSetScrollPosition(JNIEnv *env, jobject peer, jint x, jint y)
{
    onWidget<QScrollArea>(env, peer, [=](QScrollArea *a) {
        a->horizontalScrollBar()->setValue(x);
        a->verticalScrollBar()->setValue(y);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtScrollPanePeer_nativeSetUnitIncrement(JNIEnv *env, jobject peer, jboolean vertical, jint inc)
{
    onWidget<QScrollArea>(env, peer, [=](QScrollArea *a) { (vertical ? a->verticalScrollBar() : a->horizontalScrollBar())->setSingleStep(inc); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtScrollPanePeer_getHScrollbarHeight(JNIEnv *env, jobject peer)
{
    return onWidget<QScrollArea>(env, peer, [](QScrollArea *a) { return a->horizontalScrollBar()->sizeHint().height(); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtScrollPanePeer_getVScrollbarWidth(JNIEnv *env, jobject peer)
{
    return onWidget<QScrollArea>(env, peer, [](QScrollArea *a) { return a->verticalScrollBar()->sizeHint().width(); });
}

// the frame, and the scroll bars at the right and the bottom where the child's widget outgrows the
// pane (as AWT's layout decides it): Qt shows them only later for a pane not shown yet
JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtScrollPanePeer_getInsets(JNIEnv *env, jobject peer)
{
    QMargins m = onWidget<QScrollArea>(env, peer, [](QScrollArea *a) {
        int f = a->frameWidth();
        QSize view = a->size() - QSize(2 * f, 2 * f), child = a->widget() ? a->widget()->size() : QSize();
        auto on = [](Qt::ScrollBarPolicy p, int child, int view) { return p == Qt::ScrollBarAlwaysOn || (p == Qt::ScrollBarAsNeeded && child > view); };
        bool v = on(a->verticalScrollBarPolicy(), child.height(), view.height()), h = on(a->horizontalScrollBarPolicy(), child.width(), view.width());
        return QMargins(f, f, f + (v ? a->verticalScrollBar()->sizeHint().width() : 0), f + (h ? a->horizontalScrollBar()->sizeHint().height() : 0));
    });
    jclass c = env->FindClass("java/awt/Insets");
    return env->NewObject(c, env->GetMethodID(c, "<init>", "(IIII)V"), m.top(), m.left(), m.bottom(), m.right());
}

// Text: a field is a QLineEdit, an area a QPlainTextEdit. The user's changes post text events; the program's
// post theirs in Java

static QPlainTextEdit *area(QWidget *w) { return qobject_cast<QPlainTextEdit *>(w); }

static void changeText(JNIEnv *env, jobject peer, const std::function<void(QWidget *)> &f)
{
    onWidget<QWidget>(env, peer, [&](QWidget *w) {
        QSignalBlocker quiet(w);
        f(w);
    });
}

// the characters from start to end of an area's text
static QTextCursor span(QPlainTextEdit *a, int start, int end)
{
    int last = a->document()->characterCount() - 1;
    QTextCursor c(a->document());
    c.setPosition(qBound(0, start, last));
    c.setPosition(qBound(0, end, last), QTextCursor::KeepAnchor);
    return c;
}

static void selectText(QWidget *w, int start, int end)
{
    if (QPlainTextEdit *a = area(w)) a->setTextCursor(span(a, start, end));
    else if (start == end) ((QLineEdit *)w)->setCursorPosition(start);
    else ((QLineEdit *)w)->setSelection(start, end - start);
}

static int selection(QWidget *w, bool start)
{
    if (QPlainTextEdit *a = area(w)) return start ? a->textCursor().selectionStart() : a->textCursor().selectionEnd();
    QLineEdit *e = (QLineEdit *)w;
    return !e->hasSelectedText() ? e->cursorPosition() : start ? e->selectionStart() : e->selectionEnd();
}

static void setEditable(JNIEnv *env, jobject peer, jboolean editable)
{
    onWidget<QWidget>(env, peer, [editable](QWidget *w) { w->setProperty("readOnly", !editable); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextComponentPeer_setWidgetText(JNIEnv *env, jobject peer, jstring text)
{
    changeText(env, peer, [s = qstr(env, text)](QWidget *w) {
        if (QPlainTextEdit *a = area(w)) a->setPlainText(s);
        else ((QLineEdit *)w)->setText(s);
    });
}

JNIEXPORT jstring JNICALL Java_com_torbenix_qtawt_QtTextComponentPeer_getText(JNIEnv *env, jobject peer)
{
    return jstr(env, onWidget<QWidget>(env, peer, [](QWidget *w) { return area(w) ? area(w)->toPlainText() : ((QLineEdit *)w)->text(); }));
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtTextComponentPeer_getCaretPosition(JNIEnv *env, jobject peer)
{
    return onWidget<QWidget>(env, peer, [](QWidget *w) { return area(w) ? area(w)->textCursor().position() : ((QLineEdit *)w)->cursorPosition(); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextComponentPeer_setCaretPosition(JNIEnv *env, jobject peer, jint p)
{
    onWidget<QWidget>(env, peer, [p](QWidget *w) { selectText(w, p, p); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtTextComponentPeer_getSelection(JNIEnv *env, jobject peer, jboolean start)
{
    return onWidget<QWidget>(env, peer, [start](QWidget *w) { return selection(w, start); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextComponentPeer_select(JNIEnv *env, jobject peer, jint start, jint end)
{
    onWidget<QWidget>(env, peer, [=](QWidget *w) { selectText(w, start, end); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextFieldPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent)
{
    make<QLineEdit>(env, peer, parent, [](QLineEdit *e) {
        QObject::connect(e, &QLineEdit::textEdited, [e] { callPeer(e, "postTextEvent", "()V"); });
        QObject::connect(e, &QLineEdit::returnPressed, [e] { callPeer(e, "postActionEvent", "(I)V", 0); });
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextFieldPeer_setEditable(JNIEnv *env, jobject peer, jboolean b) { setEditable(env, peer, b); }

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextFieldPeer_setEchoChar(JNIEnv *env, jobject peer, jchar c)
{
    // Qt masks with the style's character: a style sheet makes it AWT's echo char
    onWidget<QLineEdit>(env, peer, [c](QLineEdit *e) {
        e->setEchoMode(c ? QLineEdit::Password : QLineEdit::Normal);
        e->setStyleSheet(c ? QString("lineedit-password-character: %1").arg(c) : QString());
    });
}

// columns of average characters and rows of lines, with the widget's frame and margins
static jobject textSize(JNIEnv *env, jobject peer, jint rows, jint cols)
{
    return dimension(env, onWidget<QWidget>(env, peer, [=](QWidget *w) {
        QFontMetrics fm(w->font());
        QSize text(cols * fm.averageCharWidth(), rows * fm.height());
        if (QPlainTextEdit *a = area(w)) {
            int pad = 2 * (a->frameWidth() + qCeil(a->document()->documentMargin()));
            bool h = a->horizontalScrollBarPolicy() == Qt::ScrollBarAlwaysOn, v = a->verticalScrollBarPolicy() == Qt::ScrollBarAlwaysOn;
            return text + QSize(pad + (v ? a->verticalScrollBar()->sizeHint().width() : 0), pad + (h ? a->horizontalScrollBar()->sizeHint().height() : 0));
        }
        QLineEdit *e = (QLineEdit *)w;
        QStyleOptionFrame o;
        o.initFrom(e);
        o.lineWidth = e->style()->pixelMetric(QStyle::PM_DefaultFrameWidth, &o, e);
        QMargins m = e->textMargins() + e->contentsMargins();
        // a line edit keeps 2 pixels beside its text and 1 above and below
        return e->style()->sizeFromContents(QStyle::CT_LineEdit, &o, text + QSize(m.left() + m.right() + 4, m.top() + m.bottom() + 2), e);
    }));
}

JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtTextFieldPeer_getMinimumSize(JNIEnv *env, jobject peer, jint cols) { return textSize(env, peer, 1, cols); }
JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtTextFieldPeer_getPreferredSize(JNIEnv *env, jobject peer, jint cols) { return textSize(env, peer, 1, cols); }

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextAreaPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent)
{
    make<QPlainTextEdit>(env, peer, parent, [](QPlainTextEdit *a) {
        QObject::connect(a, &QPlainTextEdit::textChanged, [a] { callPeer(a, "postTextEvent", "()V"); });
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextAreaPeer_setEditable(JNIEnv *env, jobject peer, jboolean b) { setEditable(env, peer, b); }

// AWT's text area wraps its lines unless it has a horizontal scroll bar
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextAreaPeer_setScrollBarUse(JNIEnv *env, jobject peer, jboolean h, jboolean v)
{
    onWidget<QPlainTextEdit>(env, peer, [=](QPlainTextEdit *a) {
        a->setHorizontalScrollBarPolicy(h ? Qt::ScrollBarAlwaysOn : Qt::ScrollBarAlwaysOff);
        a->setVerticalScrollBarPolicy(v ? Qt::ScrollBarAlwaysOn : Qt::ScrollBarAlwaysOff);
        a->setLineWrapMode(h ? QPlainTextEdit::NoWrap : QPlainTextEdit::WidgetWidth);
    });
}

static void replace(JNIEnv *env, jobject peer, jstring text, jint start, jint end)
{
    changeText(env, peer, [=, s = qstr(env, text)](QWidget *w) { span(area(w), start, end).insertText(s); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextAreaPeer_nativeInsert(JNIEnv *env, jobject peer, jstring text, jint pos) { replace(env, peer, text, pos, pos); }
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtTextAreaPeer_nativeReplaceRange(JNIEnv *env, jobject peer, jstring text, jint start, jint end) { replace(env, peer, text, start, end); }

JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtTextAreaPeer_getMinimumSize(JNIEnv *env, jobject peer, jint rows, jint cols) { return textSize(env, peer, rows, cols); }
JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtTextAreaPeer_getPreferredSize(JNIEnv *env, jobject peer, jint rows, jint cols) { return textSize(env, peer, rows, cols); }
