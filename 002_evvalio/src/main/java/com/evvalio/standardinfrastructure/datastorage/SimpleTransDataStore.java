package com.evvalio.standardinfrastructure.datastorage;

/**
 * A transient (never persisted) {@link DataStore}, e.g. for query criteria.
 */
public class SimpleTransDataStore extends DataStore
{
}
