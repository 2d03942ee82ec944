package com.evvalio.sds.databaseproject;

import org.eclipse.persistence.queries.ObjectLevelReadQuery;

public class QueryHelper {
	public static void setCacheOptionsOnQuery(ObjectLevelReadQuery oq1)
	{
		// Amend the query to always refresh from the database (the cache is emptied
		// when a workflow step starts; a refresh here would undo the changes of the
		// unit of work the query runs in)
		oq1.doNotCacheQueryResults();
		oq1.cascadeAllParts();
	}

	
}
