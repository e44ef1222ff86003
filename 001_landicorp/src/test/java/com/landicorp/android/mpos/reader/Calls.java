package com.landicorp.android.mpos.reader;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

/** The façade tests' listeners: each records its calls as { method name, arguments... }, taken in order by next. */
public class Calls {

	private final LinkedBlockingQueue<Object[]> calls = new LinkedBlockingQueue<>();

	/** A listener of the given type that records each call. */
	@SuppressWarnings("unchecked")
	public <T> T record(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getDeclaringClass() == Object.class) {
				return method.invoke(this, args);
			}
			Object[] call = new Object[1 + (args == null ? 0 : args.length)];
			call[0] = method.getName();
			if (args != null) {
				System.arraycopy(args, 0, call, 1, args.length);
			}
			calls.add(call);
			return null;
		});
	}

	/** The next recorded call, which must be the named one ("onError code"; null: any); the main looper runs meanwhile. */
	public Object[] next(String name) throws InterruptedException {
		for (int i = 0; i < 3000; i++) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			Object[] call = calls.poll(10, TimeUnit.MILLISECONDS);
			if (call != null) {
				if (name != null) {
					assertEquals(name, call[0] + (call.length > 2 && call[0].equals("onError") ? " " + call[1] : ""));
				}
				return call;
			}
		}
		throw new AssertionError("no " + name);
	}

	public boolean isEmpty() {
		return calls.isEmpty();
	}
}
