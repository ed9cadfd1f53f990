// Stand-in for the web browser that hosts the plug-in, a host program this machine lacks. It opens
// a window standing for the page, listens for the plug-in's link on a port of 127.0.0.1, starts the
// plug-in as the browser does (its arguments, then the port in hex), sends it the commands typed on
// standard input with the page's window as the applet's window, and prints what the plug-in sends.
//   usage: browser JAVA [OPTIONS...] com.dratelio.applet.PluginApplet
//   commands, one a line: create ID URL [NAME=VALUE...] | reshape ID W H | restart ID | stop ID | terminate ID | quit
// The link's lines are TAB-separated fields (see src/main/native/plugin.cpp).
#include <QtNetwork>
#include <QtWidgets>
#include <cstdio>
#include <unistd.h>

int main(int argc, char **argv)
{
    QApplication app(argc, argv);
    QStringList args = app.arguments().mid(1);
    if (args.isEmpty()) { fprintf(stderr, "usage: browser JAVA [OPTIONS...] CLASS\n"); return 2; }
    QWidget page;
    page.setWindowTitle("page");
    page.resize(640, 480);
    page.show();
    QTcpServer server;
    server.listen(QHostAddress::LocalHost);
    QProcess plugin;
    plugin.setProcessChannelMode(QProcess::ForwardedChannels);
    plugin.start(args[0], args.mid(1) << QString::number(server.serverPort(), 16));
    QObject::connect(&plugin, QOverload<int, QProcess::ExitStatus>::of(&QProcess::finished), [&](int code) {
        printf("plug-in exited (%d)\n", code);
        fflush(stdout);
        app.quit();
    });

    QTcpSocket *link = nullptr;
    bool halted = false;
    QByteArrayList held;   // commands typed while the plug-in halts the browser
    auto post = [&](const QByteArray &line) { if (link) link->write(line + '\n'); };
    QObject::connect(&server, &QTcpServer::newConnection, [&] {
        link = server.nextPendingConnection();
        printf("plug-in linked\n");
        fflush(stdout);
        QObject::connect(link, &QTcpSocket::readyRead, [&] {
            while (link->canReadLine()) {
                QByteArray m = link->readLine().trimmed();
                printf("plug-in: %s\n", m.replace('\t', ' ').constData());
                fflush(stdout);
                if (m == "halt") halted = true;
                if (m == "resume") for (halted = false; !held.isEmpty(); ) post(held.takeFirst());
            }
        });
    });

    QSocketNotifier input(0, QSocketNotifier::Read);
    QByteArray typed;
    QObject::connect(&input, &QSocketNotifier::activated, [&] {
        char buf[4096];
        ssize_t n = read(0, buf, sizeof buf);
        typed.append(buf, qMax<ssize_t>(n, 0));
        if (n <= 0) typed += "\nquit\n";
        for (int k; (k = typed.indexOf('\n')) >= 0; typed.remove(0, k + 1)) {
            QByteArrayList w = typed.left(k).simplified().split(' ');
            if (w[0].isEmpty()) continue;
            if (w[0] == "quit") {
                input.setEnabled(false);
                if (link) link->close();   // the plug-in exits when the link closes
                else plugin.kill();
                return;
            }
            if (w[0] == "create" && w.size() >= 3) {
                QByteArrayList f = {w[0], w[1], QByteArray::number((qulonglong)page.winId()), w[2]};
                for (const QByteArray &a : w.mid(3)) f << a.left(a.indexOf('=')) << a.mid(a.indexOf('=') + 1);
                w = f;
            }
            if (halted) held << w.join('\t');
            else post(w.join('\t'));
        }
    });
    return app.exec();
}
