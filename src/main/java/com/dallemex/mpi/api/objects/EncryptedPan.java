package com.dallemex.mpi.api.objects;

/**
 * Card data that a PED encrypted for manual entry.
 */
public class EncryptedPan {

    /**
     * The key serial number of the SRED key that encrypted the data.
     */
    public final byte[] P2peSredKsn;

    /**
     * The encrypted card data.
     */
    public final byte[] P2peSredData;

    /**
     * The arrays are kept as given, not copied, so later changes by the caller show through.
     */
    public EncryptedPan(byte[] p2peSredKsn, byte[] p2peSredData) {
        P2peSredKsn = p2peSredKsn;
        P2peSredData = p2peSredData;
    }
}
