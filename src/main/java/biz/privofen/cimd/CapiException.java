/*
 * Unchecked exception family whose private constructors let only the nested final subclasses
 * extend it, each fixing its own message with optional details or cause. requireNonNull delegates
 * to Objects.requireNonNull and therefore throws NullPointerException, not a CapiException.
 */
package biz.privofen.cimd;

import java.util.Objects;

/**
 * a runtime-exception for API-based handling.
 *
 */
public class CapiException extends RuntimeException {

	private CapiException(String msg) {
		super(msg);
	}

	private CapiException(String msg, Throwable inner) {
		super(msg, inner);
	}

	public static final class WrongPropertiesException extends CapiException {
		public WrongPropertiesException() {
			super("the properties are not valid");
		}
	}

	public static final class IncorectCallException extends CapiException {
		private static final String MESSAGE = "the call or his arguments was wrong";

		public IncorectCallException() {
			super(MESSAGE);
		}

		public IncorectCallException(String details) {
			// Details follow the fixed message after ": ".
			super(MESSAGE + ": " + details);
		}
	}

	public static final class InteruptedCallException extends CapiException {

		private static final String MESSAGE = "the call was interupted";

		public InteruptedCallException() {
			super(MESSAGE);
		}

		public InteruptedCallException(String details) {
			super(MESSAGE + ": " + details);
		}

		public InteruptedCallException(Throwable inner) {
			super(MESSAGE, inner);
		}

	}

	public static <T> T requireNonNull(T obj) {
		return Objects.requireNonNull(obj);
	}

}
