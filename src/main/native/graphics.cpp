// Graphics: Java's drawing calls on a native painter, fonts and their metrics, cursors and icons.
#include "evmawt.h"
#include "com_torbenix_qtawt_QtGraphics.h"
#include "com_torbenix_qtawt_QtGraphicsMaster.h"
#include "com_torbenix_qtawt_QtOffScreenGraphics.h"
#include "com_torbenix_qtawt_QtFontMetrics.h"
#include "com_torbenix_qtawt_QtCursor.h"
#include "com_torbenix_qtawt_QtFramePeer.h"


using Draw = std::function<void(QPainter &)>;

// Draws on the painter of a QtGraphics, then shows the widget's image again
static void draw(JNIEnv *env, jobject g, jint painter, const Draw &f)
{
    if (Painter *P = painterOf(env, g, painter)) onQt([&] { f(P->p); painted(P); });
}

// A shape outlined with the pen (OPEN, CLOSE), or filled with its colour (FILL) as AWT fills: w x h pixels
static void shape(JNIEnv *env, jobject g, jint painter, jint mode, const Draw &f)
{
    draw(env, g, painter, [&](QPainter &p) {
        if (mode != com_torbenix_qtawt_QtGraphics_FILL) { f(p); return; }
        QPen pen = p.pen();
        p.setPen(Qt::NoPen);
        p.setBrush(pen.color());
        f(p);
        p.setBrush(Qt::NoBrush);
        p.setPen(pen);
    });
}

// Runs f in device coordinates, whatever the translation
static void inDevice(QPainter &p, const Draw &f)
{
    QTransform t = p.worldTransform();
    p.resetTransform();
    f(p);
    p.setTransform(t);
}

static void image(JNIEnv *env, jobject g, jint painter, jlong img, int x, int y, QRect src, jint bg)
{
    QImage *i = (QImage *)img;
    if (!i) return;
    if (src.isNull()) src = i->rect();
    draw(env, g, painter, [&](QPainter &p) {
        if (bg != -1) p.fillRect(QRect(QPoint(x, y), src.size()), rgb(bg));
        p.drawImage(QPoint(x, y), *i, src);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_clearRect(JNIEnv *env, jobject g, jint painter, jint x, jint y, jint w, jint h, jint c)
{
    draw(env, g, painter, [&](QPainter &p) {
        auto mode = p.compositionMode();
        p.setCompositionMode(QPainter::CompositionMode_SourceOver);
        p.fillRect(x, y, w, h, rgb(c));
        p.setCompositionMode(mode);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_copyArea(JNIEnv *env, jobject g, jint painter, jint x, jint y, jint w, jint h, jint dx, jint dy)
{
    draw(env, g, painter, [&](QPainter &p) {
        QImage *device = dynamic_cast<QImage *>(p.device());
        if (device) inDevice(p, [&](QPainter &p) { p.drawImage(x + dx, y + dy, device->copy(x, y, w, h)); });
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawLine(JNIEnv *env, jobject g, jint painter, jint x1, jint y1, jint x2, jint y2)
{
    draw(env, g, painter, [&](QPainter &p) { p.drawLine(x1, y1, x2, y2); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawRect(JNIEnv *env, jobject g, jint painter, jint mode, jint x, jint y, jint w, jint h)
{
    shape(env, g, painter, mode, [&](QPainter &p) { p.drawRect(x, y, w, h); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawRoundRect(JNIEnv *env, jobject g, jint painter, jint mode, jint x, jint y, jint w, jint h, jint aw, jint ah)
{
    shape(env, g, painter, mode, [&](QPainter &p) { p.drawRoundedRect(QRectF(x, y, w, h), aw / 2.0, ah / 2.0); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawOval(JNIEnv *env, jobject g, jint painter, jint mode, jint x, jint y, jint w, jint h)
{
    shape(env, g, painter, mode, [&](QPainter &p) { p.drawEllipse(x, y, w, h); });
}

// AWT's drawArc is the curve alone, fillArc a pie; angles in degrees, Qt's in 1/16 degrees
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawArc(JNIEnv *env, jobject g, jint painter, jint mode, jint x, jint y, jint w, jint h, jint start, jint arc)
{
    shape(env, g, painter, mode, [&](QPainter &p) {
        if (mode == com_torbenix_qtawt_QtGraphics_FILL) p.drawPie(x, y, w, h, start * 16, arc * 16);
        else p.drawArc(x, y, w, h, start * 16, arc * 16);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawPolyline(JNIEnv *env, jobject g, jint painter, jint mode, jintArray xs, jintArray ys, jint n)
{
    n = qMin(n, qMin(env->GetArrayLength(xs), env->GetArrayLength(ys)));
    if (n <= 0) return;
    QVector<jint> x(n), y(n);
    env->GetIntArrayRegion(xs, 0, n, x.data());
    env->GetIntArrayRegion(ys, 0, n, y.data());
    QPolygon poly(n);
    for (int i = 0; i < n; i++) poly.setPoint(i, x[i], y[i]);
    shape(env, g, painter, mode, [&](QPainter &p) {
        if (mode == com_torbenix_qtawt_QtGraphics_OPEN) p.drawPolyline(poly);
        else p.drawPolygon(poly);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawString(JNIEnv *env, jobject g, jint painter, jstring text, jint x, jint y)
{
    QString s = qstr(env, text);
    draw(env, g, painter, [&](QPainter &p) { p.drawText(x, y, s); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawPixmapImage(JNIEnv *env, jobject g, jint painter, jlong img, jint x, jint y, jint bg)
{
    image(env, g, painter, img, x, y, QRect(), bg);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_drawPixmapPartial(JNIEnv *env, jobject g, jint painter, jlong img, jint x, jint y, jint ox, jint oy, jint w, jint h, jint bg)
{
    if (w > 0 && h > 0) image(env, g, painter, img, x, y, QRect(ox, oy, w, h), bg);
}

// Renders the widget of a peer (its handle) into the painter, through a grab: the painter may draw on its own image
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphics_paint(JNIEnv *env, jobject g, jint painter, jint widget)
{
    draw(env, g, painter, [&](QPainter &p) {
        if (QWidget *w = qobject_cast<QWidget *>(objectAt(widget))) p.drawPixmap(0, 0, w->grab());
    });
}

// The master's state: its natives get the painter handle itself. A painter another one has ended
// takes no state: its Graphics re-sends all when it draws next.

static void state(jint painter, const std::function<void(Painter &)> &f)
{
    if (Painter *P = (Painter *)getHandle(painter)) onQt([&] { if (P->p.isActive()) f(*P); });
}

// The clip comes in device coordinates (Java has added the translation)
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_setClipNative(JNIEnv *, jobject, jint painter, jint x, jint y, jint w, jint h)
{
    state(painter, [&](Painter &P) { inDevice(P.p, [&](QPainter &p) { p.setClipRect(x, y, w, h); }); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_dontClipNative(JNIEnv *, jobject, jint painter)
{
    state(painter, [](Painter &P) { P.p.setClipping(false); });
}

// xor -1: paint mode in rgb; else AWT's XOR mode, where pixels become dst ^ rgb ^ xor
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_setColorMode(JNIEnv *, jobject, jint painter, jint x, jint c)
{
    state(painter, [&](Painter &P) {
        P.p.setPen(QPen(rgb(x == -1 ? c : c ^ x), 0));
        P.p.setCompositionMode(x == -1 ? QPainter::CompositionMode_SourceOver : QPainter::RasterOp_SourceXorDestination);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_setFont(JNIEnv *env, jobject, jint painter, jstring name, jint size, jboolean bold, jboolean italic)
{
    QFont f = qfont(env, name, size, bold, italic);
    state(painter, [&](Painter &P) { P.p.setFont(f); });
}

// The absolute translation
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_translate(JNIEnv *, jobject, jint painter, jint x, jint y)
{
    state(painter, [&](Painter &P) { P.p.setTransform(QTransform::fromTranslate(x, y)); });
}

// A complex clip: a path of points and cubic Bezier segments, in device coordinates like the clip rectangle
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_startComplexClipNative(JNIEnv *, jobject, jint painter)
{
    state(painter, [](Painter &P) { P.path = QPainterPath(); });
}

static void pathTo(QPainterPath &path, QPointF p)
{
    if (path.elementCount() == 0) path.moveTo(p);
    else if (path.currentPosition() != p) path.lineTo(p);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_addComplexClipPointNative(JNIEnv *, jobject, jint painter, jint x, jint y)
{
    state(painter, [&](Painter &P) { pathTo(P.path, QPointF(x, y)); });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_addComplexClipBezierNative(JNIEnv *, jobject, jint painter,
    jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4)
{
    state(painter, [&](Painter &P) {
        pathTo(P.path, QPointF(x1, y1));
        P.path.cubicTo(x2, y2, x3, y3, x4, y4);
    });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtGraphicsMaster_endComplexClipNative(JNIEnv *, jobject, jint painter)
{
    state(painter, [](Painter &P) {
        P.path.closeSubpath();
        inDevice(P.p, [&](QPainter &p) { p.setClipPath(P.path); });
    });
}

// Off-screen graphics: a painter on an off-screen image, which it keeps alive

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtOffScreenGraphics_init(JNIEnv *, jclass, jlong img)
{
    int h = 0;
    onQt([&] {
        if (std::shared_ptr<QImage> i = offScreenImage((QImage *)img)) {
            h = newPainter(i.get());
            ((Painter *)getHandle(h))->image = i;
        }
    });
    return h;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtOffScreenGraphics_nativeSetClip(JNIEnv *env, jobject g, jlong img)
{
    jclass c = env->FindClass("com/torbenix/qtawt/QtGraphics");
    jobject master = env->GetObjectField(g, env->GetFieldID(c, "master", "Lcom/torbenix/qtawt/QtGraphicsMaster;"));
    if (master && img)
        state(intField(env, master, "qpainter"), [&](Painter &P) { inDevice(P.p, [&](QPainter &p) { p.setClipRect(((QImage *)img)->rect()); }); });
}

// Font metrics: one QFontMetrics a font, shared by every QtFontMetrics of it

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFontMetrics_setFont(JNIEnv *env, jobject fm, jstring name, jint size, jboolean bold, jboolean italic)
{
    static QHash<QString, QFontMetrics *> metrics;
    QFont f = qfont(env, name, size, bold, italic);
    QFontMetrics *m;
    onQt([&] {
        m = metrics.value(f.key());
        if (!m) metrics.insert(f.key(), m = new QFontMetrics(f));
    });
    setLongField(env, fm, "qFontMetrics", (jlong)m);
}

static jint metric(JNIEnv *env, jobject fm, const std::function<int(QFontMetrics &)> &f)
{
    QFontMetrics *m = (QFontMetrics *)longField(env, fm, "qFontMetrics");
    int r = 0;
    if (m) onQt([&] { r = f(*m); });
    return r;
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtFontMetrics_charWidth(JNIEnv *env, jobject fm, jchar c)
{
    return metric(env, fm, [&](QFontMetrics &m) { return m.horizontalAdvance(QChar(c)); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtFontMetrics_charsWidth(JNIEnv *env, jobject fm, jstring s)
{
    QString text = qstr(env, s);
    return metric(env, fm, [&](QFontMetrics &m) { return m.horizontalAdvance(text); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtFontMetrics_getAscent(JNIEnv *env, jobject fm)
{
    return metric(env, fm, [](QFontMetrics &m) { return m.ascent(); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtFontMetrics_getDescent(JNIEnv *env, jobject fm)
{
    return metric(env, fm, [](QFontMetrics &m) { return m.descent(); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtFontMetrics_getLeading(JNIEnv *env, jobject fm)
{
    return metric(env, fm, [](QFontMetrics &m) { return qMax(0, m.leading()); });
}

JNIEXPORT jint JNICALL Java_com_torbenix_qtawt_QtFontMetrics_getMaxAdvance(JNIEnv *env, jobject fm)
{
    return metric(env, fm, [](QFontMetrics &m) { return m.maxWidth(); });
}

// Cursors and icons from a QtImage: its QImage at its own size

static QImage *qimageOf(JNIEnv *env, jobject image)
{
    if (!image) return nullptr;
    jclass c = env->FindClass("com/torbenix/qtawt/image/QtImage");
    if (!env->IsInstanceOf(image, c)) return nullptr;
    jlong img = env->CallLongMethod(image, env->GetMethodID(c, "getQPixmap", "(II)J"), -1, -1);
    check(env);
    return (QImage *)img;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtCursor_nativeCreate(JNIEnv *env, jobject cursor, jobject, jobject image, jint x, jint y, jstring)
{
    QImage *img = qimageOf(env, image);
    QCursor *c = nullptr;
    if (img && !img->isNull()) onQt([&] { c = new QCursor(QPixmap::fromImage(img->copy()), x, y); });
    setLongField(env, cursor, "qtcursor", (jlong)c);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtCursor_destroy(JNIEnv *env, jobject cursor, jobject)
{
    QCursor *c = (QCursor *)longField(env, cursor, "qtcursor");
    setLongField(env, cursor, "qtcursor", 0);
    if (c) onQt([c] { delete c; });
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_QtFramePeer_nativeSetIconImage(JNIEnv *env, jobject peer, jobject image)
{
    QImage *img = qimageOf(env, image);
    QWidget *w = widgetOf(env, peer);
    if (w) onQt([&] { w->window()->setWindowIcon(img ? QIcon(QPixmap::fromImage(img->copy())) : QIcon()); });
}
