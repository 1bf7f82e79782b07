/*
 * Passes reads, available and close straight to the wrapped stream.
 */
package welrenex;

import java.io.IOException;
import java.io.InputStream;

/**
 * Forwards every call to the wrapped stream, so a subclass can add to close.
 */
public class DelegatingInputStream extends InputStream {
	/**
	 * Methods not overridden here, such as skip, mark and reset, use InputStream's own
	 * implementations rather than the delegate.
	 */
	private final InputStream delegate;

	public DelegatingInputStream(InputStream delegate) {
		this.delegate = delegate;
	}

	@Override
	public int read() throws IOException {
		return delegate.read();
	}

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		return delegate.read(buffer, offset, length);
	}

	@Override
	public int available() throws IOException {
		return delegate.available();
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}
}
