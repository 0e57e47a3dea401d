package com.syverix.dataplane;

public class Exceptions {
	/**
	 * Rethrows any throwable, checked or not, without the caller declaring it.
	 */
	public static void sneakyThrow(Throwable t) {
		// The cast to a type parameter is unchecked, so any throwable passes as unchecked
		class EvilThrower<T extends Throwable> {
			private void throwUnchecked(Throwable t) throws T {
				throw (T) t;
			}
		}

		// The type argument is erased at runtime, so t escapes unchanged.
		new EvilThrower<RuntimeException>().throwUnchecked(t);
	}
}
