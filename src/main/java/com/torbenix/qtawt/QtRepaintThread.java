/*
 * A single background thread runs delayed repaints. notify queues a region of a peer's widget with
 * a due time. next blocks until the earliest entry is due, and run then calls that peer's repaint.
 * The queue is a singly linked list of RepaintClient sorted by due time and guarded by this
 * object's monitor.
 */
package com.torbenix.qtawt;

import java.security.AccessController;
import java.security.PrivilegedAction;

class QtRepaintThread extends Thread
{
	/**
	 * Created and started once, when the class is initialized, inside a privileged action.
	 */
	static final QtRepaintThread repainter = initRepainter();

	private RepaintClient first;

	QtRepaintThread ()
	{
	  super("QtRepainter");
	  start();
	}

	static final QtRepaintThread initRepainter()
	{
		return (QtRepaintThread) AccessController.doPrivileged(new PrivilegedAction()
		{
			public Object run()
			{
				return new QtRepaintThread();
			}
		});
	}

	private synchronized RepaintClient next() throws InterruptedException
	{
		for (;;) {
			if (first == null) {
				wait();
			} else {
				// Milliseconds until the head is due. For example, due at 1000 with now at 990
				// gives a 10 ms wait; with now at 1005 it gives -5, and the head is returned.
				long time = first.tm - System.currentTimeMillis();

				if (time <= 0) {
					RepaintClient next = first;
					first = first.next;

					return next;
				}
				wait(time);
			}
		}
	}

	synchronized void notify(QtComponentPeer client, long msec, int x, int y,
													int w, int h)
	{

		long newTime = System.currentTimeMillis() + msec;
		long headTime = (this.first != null) ? this.first.tm : -1;

		// An identical pending request that is due no later makes this one redundant;
		// otherwise the pending one is dropped and rescheduled below
		if (this.first != null) {
			if ((this.first.client == client) && (this.first.x == x)
					&& (this.first.y == y) && (this.first.w == w)
					&& (this.first.h == h)) {
				// For example, a pending entry due in 50 ms absorbs a new request due in 80 ms,
				// while a new request due in 20 ms replaces it.
				if (newTime >= this.first.tm) {
					return;
				}
				this.first = this.first.next;
			} else {
				for (RepaintClient c = this.first;; c = c.next) {
					if (c.next == null) {
						break;
					}
					if ((c.next.client == client) && (c.next.x == x)
							&& (c.next.y == y) && (c.next.w == w)
							&& (c.next.h == h)) {
						if (newTime >= c.next.tm) {
							return;
						}
						c.next = c.next.next;
						break;
					}
				}
			}
		}

		// Insert sorted by due time
		if ((this.first != null) && (this.first.tm <= newTime)) {
			RepaintClient c = this.first;
			while ((c.next != null) && (c.next.tm <= newTime)) {
				c = c.next;
			}
			c.next = new RepaintClient(client, newTime, c.next, x, y, w, h);
		} else {
			this.first = new RepaintClient(client, newTime, this.first, x, y, w,
					h);
		}

		// headTime is -1 for an empty queue, so the first entry always wakes the thread. Later
		// entries wake it only when the head changed, since only then can its timed wait be too
		// long.
		if (headTime != this.first.tm) {
			super.notify();
		}
	}


	public void run()
	{
		try 
		{
			for (;;) 
			{
				setPriority(NORM_PRIORITY - 1);
				RepaintClient r = next();
				setPriority(NORM_PRIORITY + 1);
		
				try {
					r.client.repaint(0, r.x, r.y, r.w, r.h);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		} catch (InterruptedException i) {
		}
	}
}
