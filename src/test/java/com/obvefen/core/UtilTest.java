/*
 * Fixes the behavior of the static helpers in Util under Robolectric: ID conversion of Gson-parsed
 * values, lenient number and boolean conversion with a fallback, progress percentages, and the
 * input validators.
 */
package com.obvefen.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void idsFromGsonNumbersAndStrings() {
        // Gson parses JSON numbers as doubles. A whole value loses its trailing .0 in the ID,
        // while a fractional one keeps its digits.
        assertEquals("123", Util.makeID(123.0));
        assertEquals("12.5", Util.makeID(12.5));
        assertEquals("abc", Util.makeID("abc"));
        assertNull(Util.makeID(null));
    }

    @Test
    public void conversionsFallBackToTheDefault() {
        assertEquals(7, Util.intValue(7.0, 0));
        assertEquals(7, Util.intValue("7", 0));
        // An unparseable string or a null returns the given default instead of throwing.
        assertEquals(5, Util.intValue("seven", 5));
        assertEquals(5, Util.intValue(null, 5));
        assertEquals(1.5, Util.doubleValue("1.5", 0), 0);
        // A boolean is not treated as a number, so the default 2.0 comes back.
        assertEquals(2.0, Util.doubleValue(true, 2.0), 0);
        assertTrue(Util.booleanValue("true", false));
        assertFalse(Util.booleanValue(Boolean.FALSE, true));
        // A string other than true or false yields the default, here true.
        assertTrue(Util.booleanValue("maybe", true));
        assertFalse(Util.booleanValue(null, false));
        // Progress is current over total as a percentage: 1 of 2 gives 50, 3 of 2 is capped at
        // 100, and a zero total gives 0 instead of dividing by zero.
        assertEquals(50.0, Util.getProgressPercentage(1, 2), 0);
        assertEquals(100.0, Util.getProgressPercentage(3, 2), 0);
        assertEquals(0.0, Util.getProgressPercentage(3, 0), 0);
    }

    @Test
    public void validators() {
        assertTrue(Util.isEmailValid("user@example.com"));
        assertFalse(Util.isEmailValid("user@"));
        assertFalse(Util.isEmailValid(null));
        assertTrue(Util.isPasswordValid("secret"));
        // A password made only of whitespace is rejected.
        assertFalse(Util.isPasswordValid(" "));
        assertTrue(Util.isPhoneNumberValid("+1 (555) 123-4567"));
        // Too few digits or letters in place of digits both fail, while spaces, parentheses,
        // dashes and a leading plus are accepted.
        assertFalse(Util.isPhoneNumberValid("12345"));
        assertFalse(Util.isPhoneNumberValid("555-CALL-NOW"));
        assertTrue(Util.isZipCodeValid("12345-6789"));
        assertFalse(Util.isZipCodeValid("1234"));
        assertFalse(Util.isZipCodeValid(null));
    }
}
