package com.evvalio.sds.databaseproject;

import org.eclipse.persistence.queries.ObjectLevelReadQuery;

public class QueryHelper {
	public static void setCacheOptionsOnQuery(ObjectLevelReadQuery oq1)
	{
		// Amend the query to always refresh from the database
		oq1.doNotCacheQueryResults();
		oq1.cascadeAllParts();
		oq1.refreshIdentityMapResult();
	}

	
}
