/*
 * Stand-in for the script engine's native object handle: an opaque script object (a function or
 * a value) that the runtime keeps and hands back to the engine. The script VM is not rebuilt; the
 * name only makes runs readable.
 */
package com.jalvedex.game;

public class ObjNative {
	private final String name;

	public ObjNative() {
		this("obj");
	}

	public ObjNative(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
