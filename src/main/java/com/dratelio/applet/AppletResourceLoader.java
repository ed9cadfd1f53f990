package com.dratelio.applet;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;
import java.util.Hashtable;

/**
 * AppletResourceLoader - images and audio clips shared by all applets, cached per URL until
 * flushed. Keyed by the URL's text, since URL.equals may resolve host names.
 */
public class AppletResourceLoader {
	private static Hashtable images = new Hashtable();
	private static Hashtable audioClips = new Hashtable();

	public static Image getImage(URL url) {
		synchronized (images) {
			Image img = (Image)images.get(url.toString());
			if (img == null) {
				img = Toolkit.getDefaultToolkit().createImage(url);
				images.put(url.toString(), img);
			}
			return img;
		}
	}

	public static AudioClip getAudioClip(URL url) {
		synchronized (audioClips) {
			AudioClip clip = (AudioClip)audioClips.get(url.toString());
			if (clip == null) {
				clip = Applet.newAudioClip(url);
				audioClips.put(url.toString(), clip);
			}
			return clip;
		}
	}

	public static void flushImages() {
		images.clear();
	}

	public static void flushAudioClips() {
		audioClips.clear();
	}
}
