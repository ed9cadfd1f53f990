/*
 * Starts the single thread that initialises and runs the native Qt loop, and keeps a shared
 * suspension flag. The constructor allows one instance only and returns once initQt has run on
 * that thread. run then calls execQt and exits with status 191 if it returns true. setSuspended
 * changes the flag and wakes a caller blocked in waitForExec.
 */
package com.torbenix.qtawt;

public class QtAWTThread implements Runnable {

  private static volatile boolean threadSuspended;
  private static Thread mainQtThread = null;
  private static Object mainQtThreadLock = new Object();

  private QtToolkit toolkit;
  private String style;

  public QtAWTThread(QtToolkit toolkit, String style) {
    this.toolkit = toolkit;
    this.style = style;

    synchronized (mainQtThreadLock) {
      if (mainQtThread != null) {
	throw new IllegalStateException();
      }

      mainQtThread = new Thread(this, "QtAWTThread");
    }
    // The thread is started while this monitor is held, so run cannot reach notify until wait
    // releases the monitor, and the notify is not lost.
    synchronized (this) {
      threadSuspended = false;
      mainQtThread.start();
      try {
	wait();
      } catch (InterruptedException e) {}
    }
  }

  native boolean execQt();
  static native void initQt(String style);

  static boolean removeEventFilter() {
    Thread[] threads = null;
    int numThreads;
    ThreadGroup rootThreadGroup = Thread.currentThread().getThreadGroup();
    ThreadGroup parentThreadGroup;
    for (parentThreadGroup = rootThreadGroup.getParent();
	 parentThreadGroup !=null;
	 parentThreadGroup = rootThreadGroup.getParent()) {
      rootThreadGroup = parentThreadGroup;
    }

    // estimate the number of threads and allocate... find the actual number and pass it
    do {
      // Retries with a fresh array until enumerate returns fewer threads than the array holds, so
      // no thread was cut off.
      numThreads = rootThreadGroup.activeCount()+2;
      threads = new Thread[numThreads];
    } while ((numThreads  = rootThreadGroup.enumerate(threads)) == threads.length);

    return unregisterEventFilter(threads,numThreads);
  }

  public void run() {
    synchronized (this) {
      initQt(style);
      this.notify();
    }
    if (execQt()) System.exit(191);
  }

  static void setSuspended(boolean suspended) {
    synchronized (mainQtThreadLock) {
      threadSuspended = suspended;
      mainQtThreadLock.notify();
    }
  }

  private static native boolean unregisterEventFilter(Thread[] threads,int len);

  private static void waitForExec() {
    synchronized (mainQtThreadLock) {
      while (threadSuspended) {
	try {
	  mainQtThreadLock.wait();
	} catch (InterruptedException e) {}
      }
    }
  }

}
