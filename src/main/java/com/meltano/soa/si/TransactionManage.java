/*
 * Declares no methods, so implementing it adds no behaviour.
 */
package com.meltano.soa.si;

public interface TransactionManage {
}
