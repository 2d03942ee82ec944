package com.evvalio.standardinfrastructure.database;

import java.util.Iterator;

import org.eclipse.persistence.queries.CursoredStream;

/**
 * Iterates over the objects of a cursored stream; closes the stream at its end.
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
		if (m_stream.isClosed())
		{
			return false;
		}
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
