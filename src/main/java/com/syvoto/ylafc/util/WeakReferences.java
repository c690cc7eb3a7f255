/*
 * Reports whether a weak reference's referent has not yet been cleared.
 */
package com.syvoto.ylafc.util;

import java.lang.ref.WeakReference;

@Deprecated
@ApiMarker
public class WeakReferences {
	
	private WeakReferences() {}
	
	public static boolean isAlive(WeakReference ref) {
		return ref.get() != null;
	}
}
