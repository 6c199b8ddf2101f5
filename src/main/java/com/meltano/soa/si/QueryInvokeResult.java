package com.meltano.soa.si;

public abstract interface QueryInvokeResult {
    public abstract String queryResult(String id);

    public abstract String queryResult();

    public abstract String queryResult(long id);
}
