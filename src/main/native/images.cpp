// Images: off-screen images, images built from a producer's pixels, and Qt's decoders as producers.
// Every image handle is a QImage *.
#include "evmawt.h"
#include "com_torbenix_qtawt_image_QtOffScreenImage.h"
#include "com_torbenix_qtawt_image_QtImageConsumer.h"
#include "com_torbenix_qtawt_image_QtStreamProducer.h"
#include "com_torbenix_qtawt_image_QtFileImageProducer.h"
#include <mutex>

// A copy of the area (all -1: the whole image) scaled to the destination size, kept in reuse when given
static jlong scaledCopy(QImage *src, jlong reuse, int sx, int sy, int sw, int sh, int dw, int dh)
{
    if (!src) return reuse;
    QRect r = sx == -1 && sy == -1 && sw == -1 && sh == -1 ? src->rect() : QRect(sx, sy, sw, sh);
    QImage *dst = reuse ? (QImage *)reuse : new QImage;
    *dst = src->copy(r).scaled(dw, dh, Qt::IgnoreAspectRatio, Qt::FastTransformation);
    return (jlong)dst;
}

// Off-screen images: owned here and by the painters drawing into them (only touched on the Qt thread)
static QHash<QImage *, std::shared_ptr<QImage>> offScreen;

std::shared_ptr<QImage> offScreenImage(QImage *image) { return offScreen.value(image); }

// Filled with the component's background; with none, with the window colour (SystemColor.window)
JNIEXPORT jlong JNICALL Java_com_torbenix_qtawt_image_QtOffScreenImage_init(JNIEnv *, jobject, jobject, jint color, jint w, jint h)
{
    QImage *img;
    onQt([&] {
        auto i = std::make_shared<QImage>(qMax(w, 1), qMax(h, 1), QImage::Format_ARGB32_Premultiplied);
        i->fill(color == -1 ? QApplication::palette().color(QPalette::Window) : rgb(color));
        offScreen.insert(img = i.get(), i);
    });
    return (jlong)img;
}

JNIEXPORT jlong JNICALL Java_com_torbenix_qtawt_image_QtOffScreenImage_createPixmap(JNIEnv *, jobject, jobject,
    jint sx, jint sy, jint sw, jint sh, jint dw, jint dh, jlong img, jlong tmp)
{
    onQt([&] { tmp = scaledCopy((QImage *)img, tmp, sx, sy, sw, sh, dw, dh); });
    return tmp;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_image_QtOffScreenImage_dispose(JNIEnv *, jobject, jobject, jlong img, jlong tmp)
{
    onQt([&] { offScreen.remove((QImage *)img); delete (QImage *)tmp; });
}

// The pixels as rows of ARGB (the default RGB model)
JNIEXPORT jintArray JNICALL Java_com_torbenix_qtawt_image_QtOffScreenImage_pixels(JNIEnv *env, jobject, jobject, jlong img)
{
    QImage argb;
    if (img) onQt([&] { argb = ((QImage *)img)->convertToFormat(QImage::Format_ARGB32); });
    jintArray px = env->NewIntArray(argb.width() * argb.height());
    for (int y = 0; px && y < argb.height(); y++)
        env->SetIntArrayRegion(px, y * argb.width(), argb.width(), (const jint *)argb.constScanLine(y));
    return px;
}

// Images from a producer's pixels: built on the producer's thread, under the toolkit's lock in Java.
// ARGB while the pixels arrive, premultiplied (the format Qt draws fastest) once finished.

template <class F> static void store(QImage *img, int x, int y, int w, int h, F pixel)
{
    if (!img) return;
    QRect r = QRect(x, y, w, h) & img->rect();
    bool pre = img->format() == QImage::Format_ARGB32_Premultiplied;
    for (int j = r.top(); j <= r.bottom(); j++) {
        QRgb *line = (QRgb *)img->scanLine(j);
        for (int i = r.left(); i <= r.right(); i++) {
            QRgb c = pixel(i - x, j - y);
            line[i] = pre ? qPremultiply(c) : c;
        }
    }
}

// Whether the rows of w pixels at off, scan apart, lie in an array of len
static bool inside(int len, int off, int scan, int w, int h)
{
    return w > 0 && h > 0 && off >= 0 && off + (qint64)(h - 1) * scan + w <= len && off + (qint64)(h - 1) * scan >= 0;
}

JNIEXPORT jlong JNICALL Java_com_torbenix_qtawt_image_QtImageConsumer_nativeSetDimensions(JNIEnv *, jobject, jobject, jlong img, jint w, jint h, jint, jboolean)
{
    delete (QImage *)img;
    QImage *i = new QImage(w, h, QImage::Format_ARGB32);
    i->fill(Qt::transparent);
    return (jlong)i;
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_image_QtImageConsumer_setDirectColorPixels(JNIEnv *env, jobject, jobject, jobject,
    jlong img, jintArray rgb, jint x, jint y, jint w, jint h, jint off, jint scan)
{
    if (!inside(env->GetArrayLength(rgb), off, scan, w, h)) return;
    jint *px = env->GetIntArrayElements(rgb, nullptr);
    store((QImage *)img, x, y, w, h, [&](int i, int j) { return (QRgb)px[off + j * scan + i]; });
    env->ReleaseIntArrayElements(rgb, px, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_image_QtImageConsumer_setIndexColorPixels(JNIEnv *env, jobject, jobject, jobject model,
    jlong img, jbyteArray bytes, jint x, jint y, jint w, jint h, jint off, jint scan, jint transparent)
{
    if (!inside(env->GetArrayLength(bytes), off, scan, w, h)) return;
    jclass c = env->GetObjectClass(model);
    jint n = env->CallIntMethod(model, env->GetMethodID(c, "getMapSize", "()I"));
    jintArray colors = env->NewIntArray(n);
    env->CallVoidMethod(model, env->GetMethodID(c, "getRGBs", "([I)V"), colors);
    QVector<QRgb> map(256, 0);
    env->GetIntArrayRegion(colors, 0, qMin(n, 256), (jint *)map.data());
    if (transparent >= 0 && transparent < 256) map[transparent] = 0;
    jbyte *px = env->GetByteArrayElements(bytes, nullptr);
    store((QImage *)img, x, y, w, h, [&](int i, int j) { return map[(quint8)px[off + j * scan + i]]; });
    env->ReleaseByteArrayElements(bytes, px, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_image_QtImageConsumer_finish(JNIEnv *, jobject, jobject, jlong img)
{
    if (QImage *i = (QImage *)img) *i = std::move(*i).convertToFormat(QImage::Format_ARGB32_Premultiplied);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_image_QtImageConsumer_nativeFlush(JNIEnv *, jobject, jobject, jlong img, jlong pixmap)
{
    delete (QImage *)img;
    delete (QImage *)pixmap;
}

JNIEXPORT jlong JNICALL Java_com_torbenix_qtawt_image_QtImageConsumer_createPixmap(JNIEnv *, jobject, jobject, jlong pixmap, jlong img,
    jint sx, jint sy, jint sw, jint sh, jint dw, jint dh)
{
    return scaledCopy((QImage *)img, pixmap, sx, sy, sw, sh, dw, dh);
}

// Qt's decoders as producers: they decode on the producer's thread and hand the image to the
// ImageProducer's callbacks there (dimensions, ARGB pixels, completion), or IMAGEERROR for a null image
static void deliver(JNIEnv *env, jobject producer, QImage img)
{
    enum { IMAGEERROR = 1, STATICIMAGEDONE = 3 };   // java.awt.image.ImageConsumer
    jclass c = env->FindClass("com/torbenix/qtawt/image/ImageProducer");
    img = img.convertToFormat(QImage::Format_ARGB32);
    int w = img.width(), h = img.height();
    if (!img.isNull()) {
        env->CallVoidMethod(producer, env->GetMethodID(c, "setDimensions", "(II)V"), w, h);
        check(env);
        jintArray px = env->NewIntArray(w * h);
        for (int y = 0; y < h; y++) env->SetIntArrayRegion(px, y * w, w, (const jint *)img.constScanLine(y));
        env->CallVoidMethod(producer, env->GetMethodID(c, "setPixels", "(IIII[I)V"), 0, 0, w, h, px);
        check(env);
        env->DeleteLocalRef(px);
    }
    env->CallVoidMethod(producer, env->GetMethodID(c, "imageComplete", "(I)V"), img.isNull() ? IMAGEERROR : STATICIMAGEDONE);
    check(env);
}

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_image_QtFileImageProducer_startProduction(JNIEnv *env, jobject producer, jstring file)
{
    deliver(env, producer, QImageReader(qstr(env, file)).read());
}

// The stream's decoder (the long `decoder`) is the bytes so far; 0 once the image went out. Productions
// of one producer for several consumers run at once on their own threads: they take turns with it.
static std::mutex streams;

JNIEXPORT void JNICALL Java_com_torbenix_qtawt_image_QtStreamProducer_init(JNIEnv *env, jobject producer)
{
    std::lock_guard<std::mutex> lock(streams);
    delete (QByteArray *)longField(env, producer, "decoder");
    setLongField(env, producer, "decoder", (jlong) new QByteArray);
}

// A URL producer feeds chunks as they arrive, any other all its bytes at once. Chunks are decoded when
// the image is whole: GIF, JPEG and PNG at their end marker (Qt reads truncated ones without an
// error), other formats once Qt reads them. Bytes of no format Qt knows are an error.
JNIEXPORT void JNICALL Java_com_torbenix_qtawt_image_QtStreamProducer_convertImage(JNIEnv *env, jobject producer, jbyteArray data, jint len)
{
    static const QHash<QByteArray, QByteArray> ends = {{"gif", QByteArray("\0;", 2)}, {"jpeg", "\xff\xd9"}, {"png", "IEND\xae\x42\x60\x82"}};
    bool all = !env->IsInstanceOf(producer, env->FindClass("com/torbenix/qtawt/image/QtUrlImageProducer"));
    QImage img;
    {
        std::lock_guard<std::mutex> lock(streams);
        QByteArray *d = (QByteArray *)longField(env, producer, "decoder");
        if (!d) return;
        len = qBound(0, len, env->GetArrayLength(data));
        int old = d->size();
        d->resize(old + len);
        env->GetByteArrayRegion(data, 0, len, (jbyte *)d->data() + old);
        QBuffer buffer(d);
        buffer.open(QIODevice::ReadOnly);
        QImageReader reader(&buffer);
        QByteArray format = reader.format();
        if (!all && (format.isEmpty() ? d->size() < 64
                     : ends.contains(format) ? !d->endsWith(ends[format]) : (img = reader.read()).isNull()))
            return;
        if (img.isNull() && !format.isEmpty()) img = reader.read();
        buffer.close();
        setLongField(env, producer, "decoder", 0);
        delete d;
    }
    deliver(env, producer, img);
}
