/*
 * Checks Nip.isValid on Polish tax numbers. Dashes, spaces and a PL prefix are accepted. Nine or
 * eleven digits fail, null fails, and so does a number changed only in its last check digit.
 */
package com.lorlavio.sfa.validator;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NipTest {

    @Test
    public void checksumLengthAndSeparators() {
        assertTrue(Nip.isValid("5260250274"));
        assertTrue(Nip.isValid("526-025-02-74"));
        assertTrue(Nip.isValid("PL 526 025 02 74"));
        assertFalse(Nip.isValid("5260250275"));
        assertFalse(Nip.isValid("526025027"));
        assertFalse(Nip.isValid("52602502741"));
        assertFalse(Nip.isValid(null));
    }

    @Test
    public void remainderTenIsNeverValid() {
        // 1234567890: weighted sum 219, remainder 10
        assertFalse(Nip.isValid("1234567890"));
    }
}
