package com.zalnotec;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * A cache whose values are held through SoftReferences, so the collector may clear them when
 * memory runs low; get then returns null and the caller loads the value again.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class SoftHashMap {
	private HashMap map = new HashMap();

	public synchronized Object get(Object key) {
		SoftReference ref = (SoftReference) map.get(key);
		if (ref == null) {
			return null;
		}
		Object value = ref.get();
		// A cleared entry is dropped so the map does not keep empty references.
		if (value == null) {
			map.remove(key);
		}
		return value;
	}

	public synchronized void put(Object key, Object value) {
		map.put(key, new SoftReference(value));
	}
}
