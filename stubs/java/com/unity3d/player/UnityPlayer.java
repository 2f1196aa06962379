/*
 * Stand-in for the Unity engine's UnityPlayer: a plain stand-in, not the real library.
 * There is no game: each message sent to it is printed and kept, so a run or a test can read them.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Unity, which calls the named object's script method in the running scene, nothing reaches
 * any script here.
 */
public class UnityPlayer {

	private static final List<String[]> sentMessages = new ArrayList<>();

	/** Delivers message to method of the game object named gameObject: here, prints and keeps it. */
	public static void UnitySendMessage(String gameObject, String method, String message) {
		System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", \"" + message + "\")");
		synchronized (sentMessages) {
			sentMessages.add(new String[] { gameObject, method, message });
		}
	}

	/** The messages sent so far, oldest first, each {gameObject, method, message}. */
	public static List<String[]> sentMessages() {
		synchronized (sentMessages) {
			return new ArrayList<>(sentMessages);
		}
	}
}
