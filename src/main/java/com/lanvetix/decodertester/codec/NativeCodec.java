/*
 * Abstract base that holds a native handle (zero until set) and a weakly referenced owner.
 */
package com.lanvetix.decodertester.codec;

import java.lang.ref.WeakReference;

public abstract class NativeCodec {

	protected long mNativeHandle = 0;

	private WeakReference<Object> weakOwner = null;

}
