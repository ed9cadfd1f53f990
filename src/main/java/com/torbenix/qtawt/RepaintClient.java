package com.torbenix.qtawt;

/*
 * RepaintClient records a requested repaint update:
 *
 *     QtComponentPeer client;
 *     long time that update was requested;
 *
 * the bounds of the update:
 *
 *     x y w h
 *
 * and a ptr to the next RepaintClient.
 *
 *     RepaintClient next;
 */

class RepaintClient {
    long tm;
    QtComponentPeer client;
    int x,y,w,h;
    RepaintClient next;
    /**
     * The new record is prepended in front of next; a null next ends the list.
     */
    RepaintClient(QtComponentPeer client, long tm, RepaintClient next, int x, int y, int w, int h) {
        this.client = client;
        this.tm = tm;
        this.next = next;
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
