package com.dallemex.mpi.enums;

/**
 * Kinds of card transaction.
 */
public enum TransactionType {
    /**
     * Purchase is the only constant, and name() gives exactly "Purchase".
     */
    Purchase,
}
