/*
 * File dialog peer that keeps the current directory, file and filter in Java and sends them to the
 * native dialog through setup and setupValues. The private callbacks for cancel, directory edits,
 * going up and item selection update that state. They then either refresh the listing or dismiss
 * the dialog, writing the result into the FileDialog. setVisible(true) runs the modal native
 * dialog on the Qt AWT thread, and the FileDialog is hidden on the event dispatch thread when that
 * dialog ends.
 */
package com.torbenix.qtawt;

import java.awt.FileDialog;
import java.awt.Toolkit;
import java.awt.peer.FileDialogPeer;
import java.io.File;
import java.io.FilenameFilter;

class QtFileDialogPeer extends QtDialogPeer implements FileDialogPeer {

    private FilenameFilter currentFilter;

    /**
     * True from setVisible(true) until modalShow returns. It is cleared under the peer's lock
     * together with a notify.
     */
    private boolean isBlocking = false;

    private String currentDir;
    private String currentFile;

    QtFileDialogPeer(Toolkit tk, FileDialog target) {
        super(tk, target);
    }

    /**
     * Cancelling leaves a null directory and a null file in the FileDialog.
     */
    private void cancelled() {
        dismissDialog(null, null);
    }

    /**
     * Takes the directory and name typed by the user and relists for them.
     */
    private void dirEdited(String path, String name) {
        currentDir = path;
        currentFile = name;
        setup();
    }

    private void dismissDialog(String dir, String file) {
        ((FileDialog)target).setDirectory(dir);
        ((FileDialog)target).setFile(file);
        modalHide();
    }

    void initWidget(Object target) {
        super.initWidget(target);
        FileDialog fileDialog = (FileDialog)target;
        setDirectory(fileDialog.getDirectory());
        setFile(fileDialog.getFile());
        setFilenameFilter(fileDialog.getFilenameFilter());
    }

    /**
     * Choosing a directory opens it with an empty file name. A file the filter rejects clears the
     * selection and relists. Any other file closes the dialog with the directory ending in a
     * separator and the name trimmed. Example with '/' as separator: currentDir "/tmp" and "a.txt
     * " give "/tmp/" and "a.txt". An empty directory gives "./".
     */
    private void itemSelected(String fileName) {
        File file = new File(currentDir, fileName);

        if (file.isDirectory()) {
            currentDir = file.getPath();
            currentFile = "";
            setup();
            return;
        }

        if (currentFilter != null) {
            File path = new File(currentDir);
            if (!currentFilter.accept(path, fileName)) {
                currentFile = "";
                setup();
                return;
            }
        }

        String dir = currentDir;
        if (dir == null || dir.length() == 0)
            dir = ".";

        if (!dir.endsWith(File.separator))
            dir += File.separator;

        dismissDialog(dir, fileName.trim());
    }

    native void makeWidget(QtPeerBase parent);

    private native void modalHide();

    private native void modalShow();

    public void setDirectory(String dir) {
        currentDir = dir;
    }

    public void setFile(String file) {
        currentFile = file;
    }

    public void setFilenameFilter(FilenameFilter filter) {
        currentFilter = filter;
    }

    /**
     * Shows the dialog on the Qt AWT thread and returns: the modal Dialog blocks its show() itself.
     * When the dialog is dismissed, the FileDialog is hidden on the event dispatch thread.
     */
    public synchronized void setVisible(boolean b) {
        if (b) {
            Dbg.START("QtFileDialogPeer::show");
            isBlocking = true;
            setup();
            QtToolkit.runOnQtAWTThread(new Runnable(){
               public void run(){
                   modalShow();
                   // Runs under the same lock that the synchronized setVisible takes, so
                   // isBlocking and notify are seen consistently.
                   synchronized(QtFileDialogPeer.this){
                       isBlocking = false;
                       QtFileDialogPeer.this.notify();
                   }
                   // Hiding on the event dispatch thread ends the modal show() of the FileDialog.
                   java.awt.EventQueue.invokeLater(((FileDialog)target)::hide);
               }
            }, null);
            Dbg.END("QtFileDialogPeer::show");
        } else {
            modalHide();
        }
    }

    /**
     * Builds the listing for the native dialog. A null or empty directory becomes user.dir, and a
     * path that is not a directory lists nothing. With a filter, each regular file it rejects
     * becomes null in the array, while directories stay so they can be entered. A null file name
     * is sent as empty, and LOAD mode is passed as true.
     */
    private void setup() {
        String dirPath;
        String[] files;

        if (currentDir == null || currentDir.length() == 0)
            currentDir = System.getProperty("user.dir");
        dirPath = currentDir;
        File dir = new File(dirPath);

        if (dir.isDirectory()) {
            files = dir.list();
            // list() yields null when the directory can't be read
            if (files == null)
                files = new String[0];
            if (currentFilter != null)
                for (int i = 0; i < files.length; i++) {
                    File file = new File(dir, files[i]);
                    if (file.isFile() && !currentFilter.accept(dir, files[i]))
                        files[i] = null;
                }
        } else
            files = new String[0];

        if (currentFile == null)
            currentFile = "";

        setupValues(((FileDialog)target).getMode() == FileDialog.LOAD, dirPath, currentFile, files);
    }

    public native void setupValues(boolean forLoading, String path, String selectedName,
            String[] nameList);

    /**
     * Example: "/a/b" becomes "/a". A root has no parent, so currentDir becomes null and setup
     * replaces it with user.dir.
     */
    private void upToParent() {
        File upOneLevel = new File(currentDir);
        currentDir = upOneLevel.getParent();
        setup();
    }
}
