/*
 * Tests part numbers of the form PRODUCT-COMPONENT-VMAJOR-MINOR: parsing from text, URLs, archive
 * names and software reports, formatting back, and comparing parts by compatibility and version.
 */
package com.dallemex.testhost.api.commands;

import com.dallemex.mpi.api.objects.SoftwareInfo;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MiuraPartNumberTest {

    @Test
    void parsesEachVersionForm() throws ParseException {
        // A version without a minor part gets minor 0.
        assertEquals("M000-MPI-V1234-0", MiuraPartNumber.fromPartNumber("M000-MPI-V1234").toString());
        assertEquals("M000-MPI-V12-34", MiuraPartNumber.fromPartNumber("M000-MPI-V12-34").toString());
        // The product is the text before the first hyphen, the component may itself hold hyphens,
        // and text after the version is dropped.
        MiuraPartNumber part = MiuraPartNumber.fromPartNumber("M000-TEST-OS-V12-34-rc1");
        assertEquals("M000", part.getProductId());
        assertEquals("TEST-OS", part.getComponent());
        assertEquals("V12-34", part.getVersion().toString());
        // Formatting and parsing again yields the same part number.
        assertEquals("M000-TEST-OS-V12-34", MiuraPartNumber.fromPartNumber(part.toString()).toString());
    }

    @Test
    void parsesUrlsAndArchiveNames() throws ParseException {
        // The part number is taken from the URL's last path segment with ".tar.gz" removed.
        assertEquals("M000-MPI-V1-62",
                MiuraPartNumber.fromUrl("https://host/content/M000-MPI-V1-62.tar.gz").toString());
        assertEquals("M000-OS-V7-3", MiuraPartNumber.fromArchiveFilename("M000-OS-V7-3.tar.gz").toString());
    }

    @Test
    void refusesMalformedText() {
        // In turn: only a product, no version, an empty version, a non-digit major, and a
        // non-digit minor.
        String[] partNumbers = {"M000", "M000-MPI", "M000-MPI-", "M000-MPI-Vx1", "M000-MPI-V1-x"};
        for (String partNumber : partNumbers) {
            assertThrows(ParseException.class, () -> MiuraPartNumber.fromPartNumber(partNumber), partNumber);
        }
        // Only ".tar.gz" names are accepted, and a bare file name is not taken as a URL.
        assertThrows(ParseException.class, () -> MiuraPartNumber.fromArchiveFilename("M000-MPI-V1-62.zip"));
        assertThrows(ParseException.class, () -> MiuraPartNumber.fromUrl("https://host/M000-MPI-V1-62.zip"));
        assertThrows(ParseException.class, () -> MiuraPartNumber.fromUrl("M000-MPI-V1-62.tar.gz"));
    }

    @Test
    void makesPartNumbersFromSoftwareInfo() throws ParseException {
        // Each part number is the type, "-V" and the reported version.
        SoftwareInfo release = new SoftwareInfo("M000-OS", "7-3", "M000-MPI", "1-61");
        assertEquals("M000-OS-V7-3", MiuraPartNumber.makeOsPartNumber(release).toString());
        assertEquals("M000-MPI-V1-61", MiuraPartNumber.makeMpiPartNumber(release).toString());

        // A DevOS OS type turns the MPI component into TESTMPI, while the OS part number keeps its
        // own type.
        SoftwareInfo dev = new SoftwareInfo("M000-DevOS", "7-3", "M000-MPI", "1-61");
        assertEquals("M000-DevOS-V7-3", MiuraPartNumber.makeOsPartNumber(dev).toString());
        assertEquals("M000-TESTMPI-V1-61", MiuraPartNumber.makeMpiPartNumber(dev).toString());

        // The JVM part number comes from the java.vm.version property; it is saved here and
        // restored in finally so later code sees the real value.
        String jvmVersion = System.getProperty("java.vm.version");
        // The running JVM's real version string does not have the expected form.
        assertThrows(ParseException.class, () -> MiuraPartNumber.makeJvmPartNumber(release));
        try {
            System.setProperty("java.vm.version", "MIURAJVM-V2-5");
            // The product comes from the OS type, and with the DevOS type the component gains a
            // TEST prefix.
            assertEquals("M000-MIURAJVM-V2-5", MiuraPartNumber.makeJvmPartNumber(release).toString());
            assertEquals("M000-TESTMIURAJVM-V2-5", MiuraPartNumber.makeJvmPartNumber(dev).toString());
        } finally {
            System.setProperty("java.vm.version", jvmVersion);
        }
    }

    @Test
    void refusesUnexpectedSoftwareInfo() {
        // Refused in turn: an MPI product that differs from the OS product, a version with no
        // hyphen, an OS type with no hyphen, and an OS type naming the MPI component.
        assertThrows(ParseException.class,
                () -> MiuraPartNumber.makeMpiPartNumber(new SoftwareInfo("M000-OS", "7-3", "M001-MPI", "1-61")));
        assertThrows(ParseException.class,
                () -> MiuraPartNumber.makeMpiPartNumber(new SoftwareInfo("M000-OS", "7-3", "M000-MPI", "161")));
        assertThrows(ParseException.class,
                () -> MiuraPartNumber.makeOsPartNumber(new SoftwareInfo("M000OS", "7-3", "M000-MPI", "1-61")));
        assertThrows(ParseException.class,
                () -> MiuraPartNumber.makeOsPartNumber(new SoftwareInfo("M000-MPI", "7-3", "M000-MPI", "1-61")));
    }

    @Test
    void comparesCompatiblePartsByVersion() throws ParseException {
        MiuraPartNumber installed = MiuraPartNumber.fromPartNumber("M000-MPI-V1-61");
        MiuraPartNumber minorNewer = MiuraPartNumber.fromPartNumber("M000-MPI-V1-62");
        MiuraPartNumber majorNewer = MiuraPartNumber.fromPartNumber("M000-MPI-V2-0");
        // Compatibility needs the same product and component; the version does not matter.
        assertTrue(installed.isCompatible(minorNewer));
        assertFalse(installed.isCompatible(MiuraPartNumber.fromPartNumber("M000-OS-V1-62")));
        assertFalse(installed.isCompatible(MiuraPartNumber.fromPartNumber("M001-MPI-V1-62")));
        // Versions order by major first, so V2-0 is above V1-62.
        assertTrue(installed.getVersion().compareTo(minorNewer.getVersion()) < 0);
        assertTrue(majorNewer.getVersion().compareTo(minorNewer.getVersion()) > 0);
        assertEquals(0, installed.getVersion().compareTo(MiuraPartNumber.fromPartNumber("M000-MPI-V1-61").getVersion()));
    }
}
