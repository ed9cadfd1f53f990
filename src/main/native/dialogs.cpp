// The file dialog, the system clipboard and printing.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtFileDialogPeer.h"
#include "com_torbenix_qtawt_QtClipboard.h"
#include "com_torbenix_qtawt_QtPrintJob.h"
#include "com_torbenix_qtawt_QtPrintGraphics.h"
#include <QtPrintSupport>
#include <vector>

// Calls a callback of the peer of o with up to two strings
static void tell(QObject *o, const char *name, const char *sig, const QString &a = QString(), const QString &b = QString())
{
    JNIEnv *env = jenv();
    env->PushLocalFrame(4);
    callPeer(o, name, sig, jstr(env, a), jstr(env, b));
    env->PopLocalFrame(nullptr);
}

// AWT's file dialog: it shows what Java's setup gives and tells Java what the user did
class FileDialog : public QDialog {
public:
    QLineEdit *path = new QLineEdit, *name = new QLineEdit;
    QListWidget *list = new QListWidget;
    QPushButton *up = new QPushButton("Up"), *ok = new QPushButton, *cancel = new QPushButton("Cancel");

    explicit FileDialog(QWidget *parent) : QDialog(parent)
    {
        setWindowModality(Qt::ApplicationModal);
        auto *v = new QVBoxLayout(this);
        auto *top = new QHBoxLayout, *bottom = new QHBoxLayout;
        top->addWidget(up);
        top->addWidget(path, 1);
        bottom->addWidget(name, 1);
        bottom->addWidget(ok);
        bottom->addWidget(cancel);
        v->addLayout(top);
        v->addWidget(list, 1);
        v->addLayout(bottom);
        for (QPushButton *b : {up, ok, cancel}) b->setAutoDefault(false);
        auto pick = [this] { tell(this, "itemSelected", "(Ljava/lang/String;)V", name->text()); };
        connect(path, &QLineEdit::returnPressed, this, [this] {
            tell(this, "dirEdited", "(Ljava/lang/String;Ljava/lang/String;)V", path->text(), name->text());
        });
        connect(up, &QPushButton::clicked, this, [this] { tell(this, "upToParent", "()V"); });
        connect(list, &QListWidget::currentTextChanged, name, &QLineEdit::setText);
        connect(list, &QListWidget::itemActivated, this, [this](QListWidgetItem *i) {
            tell(this, "itemSelected", "(Ljava/lang/String;)V", i->text());
        });
        connect(name, &QLineEdit::returnPressed, this, pick);
        connect(ok, &QPushButton::clicked, this, pick);
        connect(cancel, &QPushButton::clicked, this, &QDialog::reject);
    }
    // Cancel (the button, Escape) is told to Java: its answer hides the dialog
    void reject() override { tell(this, "cancelled", "()V"); }
};

static void withDialog(JNIEnv *env, jobject peer, const std::function<void(FileDialog *)> &f)
{
    auto *d = static_cast<FileDialog *>(widgetOf(env, peer));
    if (d) onQt([&] { f(d); });
}

// A print job's printer keeps the pages the program draws, each in an image at the printer's
// resolution; the job's end prints them, one page each
struct Printer : QPrinter {
    Printer() : QPrinter(QPrinter::ScreenResolution) {}
    void print()
    {
        QPainter p;
        int n = 0;
        for (size_t i = 0; i < pages.size(); i++) {
            int page = i + 1;
            if (fromPage() && (page < fromPage() || page > toPage())) continue;
            if (n++ ? !newPage() : !p.begin(this)) break;
            p.drawImage(0, 0, *pages[i]);
        }
    }
    int minPage = 1, maxPage = INT_MAX;   // the print dialog's bounds; Qt 5's printer has none
    std::vector<std::shared_ptr<QImage>> pages;
};

static Printer *printerOf(JNIEnv *env, jobject job) { return (Printer *)longField(env, job, "qprinter"); }

template <class T> static T withPrinter(JNIEnv *env, jobject job, const std::function<T(Printer *)> &f)
{
    Printer *p = printerOf(env, job);
    T r{};
    if (p) onQt([&] { r = f(p); });
    return r;
}

static void applyTo(JNIEnv *env, jobject job, const std::function<void(Printer *)> &f)
{
    withPrinter<bool>(env, job, [&](Printer *p) { f(p); return true; });
}

extern "C" {
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFileDialogPeer_makeWidget(JNIEnv *env, jobject peer, jobject parent)
{
    QWidget *owner = parent ? widgetOf(env, parent) : nullptr;
    FileDialog *d;
    onQt([&] { d = new FileDialog(owner ? owner->window() : nullptr); });
    bindWidget(env, peer, d);
}

// Runs on the Qt thread until the dialog is dismissed. Shown again, the dialog is made Qt's active
// window here: Qt keeps it as its focus window from before and doesn't activate it again
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFileDialogPeer_modalShow(JNIEnv *env, jobject peer)
{
    withDialog(env, peer, [](FileDialog *d) {
        d->resize(d->size().expandedTo(d->sizeHint()));
        d->show();
        d->activateWindow();
        QApplication::setActiveWindow(d);
        d->exec();
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFileDialogPeer_modalHide(JNIEnv *env, jobject peer)
{
    withDialog(env, peer, [](FileDialog *d) { d->hide(); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFileDialogPeer_setupValues(JNIEnv *env, jobject peer, jboolean forLoading,
    jstring path, jstring selectedName, jobjectArray nameList)
{
    QString dir = qstr(env, path), selected = qstr(env, selectedName);
    QStringList names;
    for (jsize i = 0, n = nameList ? env->GetArrayLength(nameList) : 0; i < n; i++) {
        jstring s = (jstring)env->GetObjectArrayElement(nameList, i);
        if (s) names << qstr(env, s);
        env->DeleteLocalRef(s);
    }
    withDialog(env, peer, [&](FileDialog *d) {
        d->ok->setText(forLoading ? "Open" : "Save");
        d->path->setText(dir);
        d->list->clear();
        for (const QString &n : names)
            new QListWidgetItem(d->style()->standardIcon(QFileInfo(QDir(dir), n).isDir() ? QStyle::SP_DirIcon : QStyle::SP_FileIcon), n, d->list);
        d->list->sortItems();
        d->name->setText(selected);
    });
}

// The clipboard: text on Qt's system clipboard, which other X programs share
JNIEXPORT jlong JNICALL Java_com_torbenix_qtawt_QtClipboard_applicationId(JNIEnv *, jobject, jobject)
{
    return QCoreApplication::applicationPid();
}

JNIEXPORT jstring JNICALL Java_com_torbenix_qtawt_QtClipboard_clipboardText(JNIEnv *env, jobject, jobject)
{
    QString s;
    onQt([&] { s = QApplication::clipboard()->text(); });
    return jstr(env, s);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtClipboard_toSystemClipboard(JNIEnv *env, jobject, jobject, jstring text)
{
    QString s = qstr(env, text);
    onQt([&] { QApplication::clipboard()->setText(s); });
}

// Printing
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_initNativePrinter(JNIEnv *env, jobject job, jstring title)
{
    QString name = qstr(env, title);
    Printer *p;
    onQt([&] { p = new Printer; p->setDocName(name); });
    setLongField(env, job, "qprinter", (jlong)p);
}

// The print dialog over the frame: its answer is whether to print
JNIEXPORT jboolean JNICALL Java_com_torbenix_qtawt_QtPrintJob_setupPrintJob(JNIEnv *env, jobject job, jobject framePeer)
{
    QWidget *frame = framePeer ? widgetOf(env, framePeer) : nullptr;
    bool print = withPrinter<bool>(env, job, [frame](Printer *p) {
        QPrintDialog dialog(p, frame);
        dialog.setMinMax(p->minPage, p->maxPage);
        return dialog.exec() == QDialog::Accepted;
    });
    env->CallVoidMethod(job, env->GetMethodID(env->GetObjectClass(job), "dialogClosed", "(Z)V"), (jboolean)print);
    check(env);
    return print;
}

// The job's end prints what the pages show
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_nativeDestroy(JNIEnv *env, jobject job)
{
    Printer *p = printerOf(env, job);
    setLongField(env, job, "qprinter", 0);
    if (p) onQt([p] { p->print(); delete p; });
}

// A page: a painter on a new page image, white as paper
JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintGraphics_init(JNIEnv *, jclass, jlong qprinter)
{
    Printer *p = (Printer *)qprinter;
    int h = 0;
    if (p) onQt([&] {
        auto page = std::make_shared<QImage>(p->width(), p->height(), QImage::Format_RGB32);
        page->fill(Qt::white);
        p->pages.push_back(page);
        h = newPainter(page.get());
        ((Painter *)getHandle(h))->image = page;
    });
    return h;
}

JNIEXPORT jobject JNICALL Java_com_torbenix_qtawt_QtPrintJob_getPageDimension(JNIEnv *env, jobject job)
{
    return dimension(env, withPrinter<QSize>(env, job, [](Printer *p) { return QSize(p->width(), p->height()); }));
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintJob_getPageResolution(JNIEnv *env, jobject job)
{
    return withPrinter<int>(env, job, [](Printer *p) { return p->resolution(); });
}

JNIEXPORT jboolean JNICALL Java_com_torbenix_qtawt_QtPrintJob_lastPageFirst(JNIEnv *env, jobject job)
{
    return withPrinter<bool>(env, job, [](Printer *p) { return p->pageOrder() == QPrinter::LastPageFirst; });
}

// The job's settings: destination 0 printer, 1 file (PDF); orientation 0 portrait, 1 landscape;
// origin 0 the printable area's corner, 1 the paper's; default selection 0 all, 1 selection, 2 page range
JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintJob_getDestination(JNIEnv *env, jobject job)
{
    return withPrinter<int>(env, job, [](Printer *p) { return (int)p->outputFormat(); });
}

JNIEXPORT jstring JNICALL Java_com_torbenix_qtawt_QtPrintJob_getFileName(JNIEnv *env, jobject job)
{
    return jstr(env, withPrinter<QString>(env, job, [](Printer *p) { return p->outputFileName(); }));
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintJob_getOrientation(JNIEnv *env, jobject job)
{
    return withPrinter<int>(env, job, [](Printer *p) { return (int)p->pageLayout().orientation(); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintJob_getFromPage(JNIEnv *env, jobject job)
{
    return withPrinter<int>(env, job, [](Printer *p) { return p->fromPage(); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintJob_getToPage(JNIEnv *env, jobject job)
{
    return withPrinter<int>(env, job, [](Printer *p) { return p->toPage(); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintJob_getMinPage(JNIEnv *env, jobject job)
{
    return withPrinter<int>(env, job, [](Printer *p) { return p->minPage; });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintJob_getMaxPage(JNIEnv *env, jobject job)
{
    return withPrinter<int>(env, job, [](Printer *p) { return p->maxPage; });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtPrintJob_getOrigin(JNIEnv *env, jobject job)
{
    return withPrinter<int>(env, job, [](Printer *p) { return (int)p->fullPage(); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyDefaultSelection(JNIEnv *env, jobject job, jint which)
{
    applyTo(env, job, [which](Printer *p) { p->setPrintRange((QPrinter::PrintRange)which); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyDestination(JNIEnv *env, jobject job, jint d)
{
    applyTo(env, job, [d](Printer *p) { p->setOutputFormat(d ? QPrinter::PdfFormat : QPrinter::NativeFormat); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyFileName(JNIEnv *env, jobject job, jstring name)
{
    QString s = qstr(env, name);
    applyTo(env, job, [&](Printer *p) { p->setOutputFileName(s); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyOrientation(JNIEnv *env, jobject job, jint o)
{
    applyTo(env, job, [o](Printer *p) { p->setPageOrientation(o ? QPageLayout::Landscape : QPageLayout::Portrait); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyFromPage(JNIEnv *env, jobject job, jint n)
{
    applyTo(env, job, [n](Printer *p) { p->setFromTo(n, qMax(n, p->toPage())); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyToPage(JNIEnv *env, jobject job, jint n)
{
    applyTo(env, job, [n](Printer *p) { p->setFromTo(qMin(p->fromPage(), n), n); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyMinPage(JNIEnv *env, jobject job, jint n)
{
    applyTo(env, job, [n](Printer *p) { p->minPage = n; });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyMaxPage(JNIEnv *env, jobject job, jint n)
{
    applyTo(env, job, [n](Printer *p) { p->maxPage = n; });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtPrintJob_applyOrigin(JNIEnv *env, jobject job, jint o)
{
    applyTo(env, job, [o](Printer *p) { p->setFullPage(o); });
}
}
