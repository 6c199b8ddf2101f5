package com.meltano.soa.si;

public abstract interface TransactionManage {
}
