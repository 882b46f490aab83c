/*
 * Wraps a native palm detector: each instance creates its own native handle, and setSize,
 * getBiggestPalm and release all pass that handle to the native side.
 */
package ru.ok.detectors;

import android.graphics.RectF;

public class PalmDetector {

	static{
        // Runs once when the class loads, before any native method below can be bound.
        System.loadLibrary("detectors");
	}

	private final long nativeHandle = native_createInstance();

	public void release(){
		native_release(nativeHandle);
	}

	public void setSize(int width, int height){
		native_setSize(nativeHandle, width, height);
	}

	public RectF getBiggestPalm(){
		return native_getBiggestPalm(nativeHandle);
	}

	private static native long native_createInstance();
	private static native void native_release(long detector);
	private static native void native_setSize(long detector, int width, int height);
	private static native RectF native_getBiggestPalm(long detector);
}
