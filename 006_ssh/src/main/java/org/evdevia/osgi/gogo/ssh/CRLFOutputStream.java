package org.evdevia.osgi.gogo.ssh;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes each "\n" as "\r\n", so that every line starts at column one on the client terminal.
 */
public class CRLFOutputStream extends FilterOutputStream {

	public CRLFOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		if (b == '\n')
			out.write('\r');
		out.write(b);
	}

}
