package com.evvalio.standardinfrastructure.database;

import java.util.Iterator;

import org.eclipse.persistence.queries.CursoredStream;

/**
 * Iterates over the objects of a cursored stream; closes the stream at its end.
 * (A stream that has read all its rows has already let its result set go, so
 * only atEnd() tells whether objects are left.)
 */
public class CursoredStreamIterator implements Iterator
{
	private CursoredStream m_stream;

	public CursoredStreamIterator(CursoredStream stream)
	{
		m_stream = stream;
	}

	public boolean hasNext()
	{
		if (m_stream.atEnd())
		{
			m_stream.close();
			return false;
		}
		return true;
	}

	public Object next()
	{
		return m_stream.read();
	}
}
