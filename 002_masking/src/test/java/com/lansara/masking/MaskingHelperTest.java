/*
 * Unit tests for the masking helpers: plain values keep only their last characters, an email is
 * masked in its local part only, and email detection is checked.
 */
package com.lansara.masking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MaskingHelperTest {

    @Test
    public void masksAllButTheLastCharacters() {
        assertEquals("******7890", MaskingHelper.executeMasking("1234567890", 4));
        // A value no longer than the kept count comes back unchanged.
        assertEquals("7890", MaskingHelper.executeMasking("7890", 4));
    }

    @Test
    public void masksTheLocalPartOfAnEmailAndOtherValuesAsPlainValues() {
        // The local part john.smith has ten characters; the last 2 are kept and 8 masked, and the
        // domain stays as is.
        assertEquals("********th@example.com", MaskingHelper.executeEmailMasking("john.smith@example.com", 2, 4));
        // Not an email, so the second count applies: of 12 characters the last 4 are kept and 8
        // masked.
        assertEquals("********4567", MaskingHelper.executeEmailMasking("555-123-4567", 2, 4));
    }

    @Test
    public void tellsAnEmailFromAnotherValue() {
        assertTrue(MaskingHelper.isEmailValue("john.smith@example.com"));
        assertFalse(MaskingHelper.isEmailValue("john.smith at example.com"));
    }
}
