/*
 * Contract for looking up invocation results by string id, numeric id or no id.
 */
package com.meltano.soa.si;

public interface QueryInvokeResult {
    public String queryResult(String id);

    public String queryResult();

    public String queryResult(long id);
}
