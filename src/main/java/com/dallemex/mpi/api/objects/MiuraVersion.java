package com.dallemex.mpi.api.objects;

import java.text.ParseException;

/**
 * A part's major and minor version, ordered by major, then minor.
 */
public final class MiuraVersion implements Comparable<MiuraVersion> {

    private final int mMajor;
    private final int mMinor;

    /**
     * Any int pair is accepted here; only the parse methods limit versions to unsigned digits.
     */
    private MiuraVersion(int major, int minor) {
        mMajor = major;
        mMinor = minor;
    }

    public static MiuraVersion valueOf(int major, int minor) {
        return new MiuraVersion(major, minor);
    }

    /**
     * Parses digits only, no sign.
     *
     * @throws ParseException naming the field, if the text is empty, holds a non-digit or is beyond
     *                        an int
     */
    public static int parseUnsignedInt(String text, String fieldName) throws ParseException {
        // Checking each char first refuses signs that Integer.parseInt would take, e.g. "+1".
        // Empty text passes this loop and fails in parseInt.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c < '0' || c > '9') {
                throw new ParseException("Invalid " + fieldName + " version: '" + text + "'", i);
            }
        }
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new ParseException("Invalid " + fieldName + " version: '" + text + "'", 0);
        }
    }

    /**
     * Parses the "V12-34" form in partCode[fromIndex, toIndex); the char at fromIndex is the 'V'.
     */
    public static MiuraVersion fromPartNumber(String partCode, int fromIndex, int toIndex)
            throws ParseException {
        // Skips the 'V', and toIndex is exclusive: in "M000-MPI-V12-34", fromIndex 9 and toIndex
        // 15 give "12-34".
        return fromSwInfo(partCode.substring(fromIndex + 1, toIndex));
    }

    /**
     * Parses the "MAJOR-MINOR" form in which a PED reports a version, e.g. "1-61".
     */
    public static MiuraVersion fromSwInfo(String text) throws ParseException {
        // The split is at the first hyphen, so "1-2-3" gives the minor "2-3", which then fails the
        // digit check.
        int hyphen = text.indexOf('-');
        if (hyphen == -1) {
            throw new ParseException("Invalid version. No -? '" + text + "'", 0);
        }
        int major = parseUnsignedInt(text.substring(0, hyphen), "major");
        int minor = parseUnsignedInt(text.substring(hyphen + 1), "minor");
        return valueOf(major, minor);
    }

    @Override
    public int compareTo(MiuraVersion other) {
        int major = Integer.compare(mMajor, other.mMajor);
        // Major decides and minor only breaks ties, so V2-0 is above V1-62.
        return major != 0 ? major : Integer.compare(mMinor, other.mMinor);
    }

    /**
     * The part number form, e.g. "V1-61".
     */
    @Override
    public String toString() {
        // There is no padding, so "V01-02" parses and prints as "V1-2".
        return "V" + mMajor + "-" + mMinor;
    }
}
