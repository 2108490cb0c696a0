package com.dallemex.mpi.api.objects;

/**
 * What a PED reports of its software. The PED itself is not part of this library; this plain
 * value class holds what its software report gives, so that part numbers can be made from it.
 */
public class SoftwareInfo {

    private final String mOsType;
    private final String mOsVersion;
    private final String mMpiType;
    private final String mMpiVersion;

    /**
     * @param osType     e.g. "M000-OS"
     * @param osVersion  e.g. "7-3"
     * @param mpiType    e.g. "M000-MPI"
     * @param mpiVersion e.g. "1-61"
     */
    public SoftwareInfo(String osType, String osVersion, String mpiType, String mpiVersion) {
        // Nothing is checked here. A malformed value such as the version "161" only fails when a
        // part number is made from it.
        mOsType = osType;
        mOsVersion = osVersion;
        mMpiType = mpiType;
        mMpiVersion = mpiVersion;
    }

    public String getOsType() {
        return mOsType;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public String getMpiType() {
        return mMpiType;
    }

    public String getMpiVersion() {
        return mMpiVersion;
    }
}
