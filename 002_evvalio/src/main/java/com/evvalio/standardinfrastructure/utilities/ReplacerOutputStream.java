package com.evvalio.standardinfrastructure.utilities;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes a marshalled XML document as the JAXB 1 marshallers wrote it: drops
 * the <code> standalone="yes"</code> that JAXB 2 adds to the XML declaration.
 */
public class ReplacerOutputStream extends FilterOutputStream {

	private static final byte[] REMOVED = " standalone=\"yes\"".getBytes();

	private int m_matched = 0;

	public ReplacerOutputStream(OutputStream out) {
		super(out);
	}

	public void write(int b) throws IOException {
		if (b == REMOVED[m_matched]) {
			m_matched++;
			if (m_matched == REMOVED.length)
				m_matched = 0;
			return;
		}
		if (m_matched > 0) {
			out.write(REMOVED, 0, m_matched);
			m_matched = 0;
			write(b);
			return;
		}
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++)
			write(b[i]);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		if (m_matched > 0)
			out.write(REMOVED, 0, m_matched);
		m_matched = 0;
		super.close();
	}
}
