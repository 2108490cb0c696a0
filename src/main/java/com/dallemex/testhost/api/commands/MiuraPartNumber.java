/*
 * Holds a product, component and version triple and builds one either by parsing text or from
 * device SoftwareInfo. fromArchiveFilename, fromUrl and the public fromPartNumber all pass a start
 * and end index into the private fromPartNumber. That lets the path and the ".tar.gz" suffix be
 * skipped without copying substrings. The make* factories build part numbers for the JVM, MPI and
 * OS from SoftwareInfo and the java.vm.version system property. isCompatible matches product and
 * component only, so parts of any version can be compared.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.mpi.api.objects.MiuraVersion;
import com.dallemex.mpi.api.objects.SoftwareInfo;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Part numbers have the form PRODUCT-COMPONENT-VERSION, e.g. M000-MPI-V061.
// The product ID ends at the first hyphen. The version starts at the last
// hyphen followed by a 'V'; everything in between is the component.
// Version string types:
// V1234
// V12-34
// V12-34-(ignored)
public class MiuraPartNumber {
    private static final Logger LOGGER = LoggerFactory.getLogger(MiuraPartNumber.class);
    private final String mProductId;
    private final String mComponent;
    private final MiuraVersion mVersion;

    public MiuraPartNumber(String productId,
                           String component,
                           MiuraVersion version) {
        LOGGER.trace("new MiuraPartNumber({}, {}, {})", productId, component, version);
        mProductId = productId;
        mComponent = component;
        mVersion = version;
    }

    public static MiuraPartNumber fromArchiveFilename(String filename)
            throws ParseException {
        LOGGER.trace("fromArchiveFilename({})", filename);
        final String suffix = ".tar.gz";
        if (!filename.endsWith(suffix)) {
            throw new ParseException(filename, 0);
        }
        // The suffix is excluded by moving the end index: "M000-MPI-V061.tar.gz" is parsed over
        // the window [0, 13), which is "M000-MPI-V061".
        return fromPartNumber(filename, 0, filename.length() - suffix.length());
    }

    public static MiuraPartNumber fromUrl(String url) throws ParseException {
        LOGGER.trace("fromUrl({})", url);
        final String suffix = ".tar.gz";
        if (!url.endsWith(suffix)) {
            throw new ParseException("url not .tar.gz file?", 0);
        }

        // The basename starts after the last '/'; a URL with no slash at all is rejected.
        int lastSlash = url.lastIndexOf('/');
        if (lastSlash == -1) {
            throw new ParseException("no basename found?", 0);
        }

        return fromPartNumber(url, lastSlash + 1, url.length() - suffix.length());
    }

    public static MiuraPartNumber fromPartNumber(String partCode) throws ParseException {
        return fromPartNumber(partCode, 0, partCode.length());
    }

    /**
     * Parses partCode between fromIndex (inclusive) and toIndex (exclusive); the product ends at
     * the first hyphen at or after fromIndex.
     */
    private static MiuraPartNumber fromPartNumber(String partCode, int fromIndex, int toIndex)
            throws ParseException {
        LOGGER.trace("fromPartNumber({}, from={}, to={})", partCode, fromIndex, toIndex);
        int productStart = fromIndex;
        int productEnd = partCode.indexOf('-', productStart);
        if (productEnd == -1) {
            throw new ParseException("Invalid part number. No -?", productStart);
        }

        String product = partCode.substring(productStart, productEnd);

        int numHyphensAfterVersionStart = 0;

        // Walks hyphens from right to left starting at toIndex; each hyphen not followed by 'V' is
        // counted and passed over, so the version begins at the last hyphen that is followed by
        // 'V'.
        int versionHyphen = toIndex;
        while (true) {
            // Searching from versionHyphen - 1 finds the next hyphen strictly to the left of the
            // previous one.
            versionHyphen = partCode.lastIndexOf('-', versionHyphen - 1);
            // Also catches -1 (no hyphen left); the version hyphen must leave at least one
            // component character, so "M000--V1" fails because its hyphen at 5 is not beyond
            // productEnd + 1 = 5.
            if (versionHyphen <= productEnd + 1) {
                throw new ParseException("No version string found?", 0);
            }
            // A hyphen that is the last character of the window has no version text after it.
            if (versionHyphen + 1 >= toIndex) {
                throw new ParseException("Incomplete version string?", 0);
            }
            char c = partCode.charAt(versionHyphen + 1);
            if (c == 'V') {
                int componentStart = productEnd + 1;
                String component = partCode.substring(componentStart, versionHyphen);

                MiuraVersion version;
                int versionStart = versionHyphen + 1;
                // No skipped hyphens means the form is V1234: for "M000-MPI-V061" the hyphen at 8
                // precedes 'V', so the major text is "061" and the minor is 0.
                if (numHyphensAfterVersionStart == 0) {
                    String majorVersion = partCode.substring(versionStart + 1, toIndex);
                    int major = MiuraVersion.parseUnsignedInt(majorVersion, "major");
                    version = MiuraVersion.valueOf(major, 0);
                } else {
                    // For "M000-MPI-V12-34", the hyphen at 12 is skipped and counted, and the
                    // hyphen at 8 precedes 'V'; versionSep is 12 and there is no further hyphen,
                    // so the version spans [9, 15). A third hyphen would end the version there,
                    // which drops any trailing part.
                    int versionSep = partCode.indexOf('-', versionStart);
                    int extraStuffSep = partCode.indexOf('-', versionSep + 1);
                    int versionEnd = extraStuffSep == -1 ? toIndex : extraStuffSep;
                    version = MiuraVersion.fromPartNumber(partCode, versionStart, versionEnd);
                }
                return new MiuraPartNumber(product, component, version);
            }
            ++numHyphensAfterVersionStart;
        }
    }

    public static MiuraPartNumber makeJvmPartNumber(SoftwareInfo swInfo) throws ParseException {
        LOGGER.trace("makeMpiPartNumber({})", swInfo);
        String jvmVersion = System.getProperty("java.vm.version");
        // Only a VM whose version string begins with "MIURAJVM" is accepted; the part code becomes
        // "M000-", then "TEST" for test builds, then that string, and is parsed like any other
        // part code.
        if (!jvmVersion.startsWith("MIURAJVM")) {
            throw new ParseException("Unexpected Java VM string:" + jvmVersion, 0);
        }
        String osTypeUpper = swInfo.getOsType().toUpperCase();
        // An OS type containing "TEST" or "DEV", in any case, marks a test build.
        boolean isTest = osTypeUpper.contains("TEST") || osTypeUpper.contains("DEV");
        String partNumber = "M000-" + (isTest ? "TEST" : "") + jvmVersion;
        return MiuraPartNumber.fromPartNumber(partNumber);
    }

    public static MiuraPartNumber makeMpiPartNumber(SoftwareInfo swInfo) throws ParseException {
        LOGGER.trace("makeMpiPartNumber({})", swInfo);
        String mpiType = swInfo.getMpiType();
        if (!mpiType.equals("M000-MPI")) {
            throw new ParseException("Unexpected MPI string:" + mpiType, 0);
        }
        String osTypeUpper = swInfo.getOsType().toUpperCase();
        boolean isTest = osTypeUpper.contains("TEST") || osTypeUpper.contains("DEV");
        String productId = "M000";
        String component = isTest? "TESTMPI" : "MPI";
        // The version comes from SoftwareInfo through MiuraVersion.fromSwInfo instead of being
        // parsed out of a part code.
        MiuraVersion version = MiuraVersion.fromSwInfo(swInfo.getMpiVersion());
        return new MiuraPartNumber(productId, component, version);
    }

    public static MiuraPartNumber makeOsPartNumber(SoftwareInfo swInfo) throws ParseException {
        LOGGER.trace("makeOsPartNumber({})", swInfo);
        String osType = swInfo.getOsType();
        int productStart = 0;
        int productEnd = osType.indexOf('-', productStart);
        if (productEnd == -1) {
            throw new ParseException("Invalid OS part number. No -?", productStart);
        }
        String product = osType.substring(productStart, productEnd);
        int componentStart = productEnd + 1;
        // Everything after the first hyphen of the OS type is the component, which must contain
        // "OS"; the version is read separately from getOsVersion.
        String component = osType.substring(componentStart, osType.length());
        if (!component.contains("OS")) {
            throw new ParseException("Unexpected OS string:" + osType, 0);
        }

        MiuraVersion version = MiuraVersion.fromSwInfo(swInfo.getOsVersion());

        return new MiuraPartNumber(product, component, version);
    }

    public String getProductId() {
        return mProductId;
    }

    public String getComponent() {
        return mComponent;
    }

    public MiuraVersion getVersion() {
        return mVersion;
    }

    public boolean isCompatible(MiuraPartNumber other) {
        // Versions are ignored here, so an archive is compatible with an installed part of the
        // same product and component whatever the version.
        if (mProductId.equals(other.mProductId)) {
            return mComponent.equals(other.mComponent);
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format("%s-%s-%s", mProductId, mComponent, mVersion);
    }
}
