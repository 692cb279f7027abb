// Stand-in for the outside persistence framework: prints to the server console.
package com.adventnet.persistence;

public class ConsoleOut {

	public static void println(String message) {
		System.out.println(message);
	}
}
