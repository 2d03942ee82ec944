package com.evvalio.sds.common;

// Base for objects which require sub-transaction level detail, i.e. when a transaction
// contains a number of objects where a single success or failure is inappropriate.

public abstract class SubTransData
{
}
