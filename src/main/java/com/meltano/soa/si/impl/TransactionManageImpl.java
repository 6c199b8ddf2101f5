/*
 * Implements TransactionManage with only a no-argument constructor and no other members.
 */
package com.meltano.soa.si.impl;

import com.meltano.soa.si.TransactionManage;

public class TransactionManageImpl implements TransactionManage {

	public TransactionManageImpl() {
	}

}
