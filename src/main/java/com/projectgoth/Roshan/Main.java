/*
 * MIDlet entry point that, on first start, records the transport type and shows one messenger
 * canvas; exit runs destroyApp before notifying the platform.
 */
package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MigMessengerCanvas;

public class Main extends MIDlet {
	public static final int TCP = 1;

	public static final int HTTP = 2;

	public static int connectionType = -1;

	public static String version = "1.0";

	private MigMessengerCanvas canvas;

	protected void startApp() {
		// startApp runs again after each resume from pause, so setup happens only on the first
		// call.
		if (canvas == null) {
			connectionType = MigMessengerCanvas.getTransportType();
			canvas = new MigMessengerCanvas(this);
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
