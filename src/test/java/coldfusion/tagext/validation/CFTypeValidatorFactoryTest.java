/*
 * Exercises CFTypeValidatorFactory in two ways: looking up validators by type name, and the rules
 * those validators apply. The rules covered are numeric and integer ranges with inclusive or
 * exclusive ends, string length ranges, a regex that must match the whole value, and the built-in
 * type rules; the last test checks the failure message. The helpers v, accepted and refused wrap
 * the lookup and the assertions, and they label each assertion with the value's string form so a
 * failure names its input.
 */
package coldfusion.tagext.validation;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The rules that component properties (ImplicitSetter) and tag attributes are checked by.
 */
class CFTypeValidatorFactoryTest {

    /**
     * getExtendedValidator returns a type wider than CFTypeValidator, so the result is cast before
     * validate is called.
     */
    private static CFTypeValidator v(String type) {
        return (CFTypeValidator) CFTypeValidatorFactory.getExtendedValidator(type);
    }

    private static void refused(CFTypeValidator validator, Object value) {
        assertThrows(CFTypeValidationException.class, () -> validator.validate(value), String.valueOf(value));
    }

    private static void accepted(CFTypeValidator validator, Object value) {
        assertDoesNotThrow(() -> validator.validate(value), String.valueOf(value));
    }

    @Test
    void validatorLookupByTypeName() {
        // ImplicitSetter passes null for any/primitive/component-typed properties and relies on null back
        assertNull(CFTypeValidatorFactory.getExtendedValidator(null));
        // A dotted component type name is not a rule name either, so it also yields null.
        assertNull(CFTypeValidatorFactory.getExtendedValidator("com.acme.Dog"));
        // an unknown validate name must give null: ImplicitSetter turns that into InvalidValidateTypeException
        assertNull(CFTypeValidatorFactory.getExtendedValidator("nosuchrule"));
        // "regex" must be known even before its pattern is given
        assertNotNull(CFTypeValidatorFactory.getExtendedValidator("REGEX"));
        // Lookup ignores case, as "REGEX" and "Numeric" both resolve.
        assertNotNull(CFTypeValidatorFactory.getExtendedValidator("Numeric"));
        // the compiler reads the validator from the static field this names
        assertEquals("NUMERIC", CFTypeValidatorFactory.getValidatorString("numeric"));
        // Only known rule names map to a field name; component names give null here too.
        assertNull(CFTypeValidatorFactory.getValidatorString("com.acme.Dog"));
    }

    @Test
    void numericAndIntegerBounds() {
        CFNumberValidator n = new CFNumberValidator();
        // The false flag makes the end inclusive: 1 and 10 pass, while 0.99 and 11 fail.
        n.setLowerBound(false, 1);
        n.setUpperBound(false, 10);
        accepted(n, "1");
        accepted(n, Double.valueOf(10));
        // Surrounding spaces are accepted around a number, but an empty string, hex notation and a
        // map are all refused.
        accepted(n, " 5.5 ");
        refused(n, "0.99");
        refused(n, Integer.valueOf(11));
        refused(n, "abc");
        refused(n, "");
        refused(n, "0x10");
        refused(n, new HashMap());

        CFNumberValidator exclusive = new CFNumberValidator();
        // With the flag true the end is exclusive, so 1 itself is refused while 1.01 passes.
        exclusive.setLowerBound(true, 1);
        refused(exclusive, "1");
        accepted(exclusive, "1.01");

        CFIntegerValidator i = new CFIntegerValidator();
        i.setUpperBound(false, 100);
        accepted(i, "-7");
        refused(i, "1.5");
        refused(i, "101");
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the shared INTEGER validator
        // refuses it even without bounds.
        refused(CFTypeValidatorFactory.INTEGER, "3000000000");
        CFTypeValidationException e = assertThrows(CFTypeValidationException.class, () -> i.validate("101"));
        // The detail text starts with a space and shows the inclusive upper bound as "<= 100".
        assertEquals(" Allowed: <= 100", e.getDetail());
    }

    @Test
    void stringLengthBounds() {
        CFStringValidator s = new CFStringValidator();
        // The bounds count characters: "a" (1) and "abcde" (5) fall outside 2..4.
        s.setLowerBound(2);
        s.setUpperBound(4);
        accepted(s, "ab");
        accepted(s, "abcd");
        // An Integer is judged by its string form, so 123 counts as 3 characters; a list is not a
        // string at all.
        accepted(s, Integer.valueOf(123));
        refused(s, "a");
        refused(s, "abcde");
        refused(CFTypeValidatorFactory.STRING, new ArrayList());
    }

    @Test
    void regexMatchesTheWholeValue() {
        // The pattern must cover the whole value, so either an extra trailing character or an
        // extra leading character makes the value fail.
        CFTypeValidator r = (CFTypeValidator) CFTypeValidatorFactory.getRegExValidator("[a-z]+[0-9]");
        accepted(r, "abc1");
        refused(r, "abc1x");
        refused(r, "1abc1");
        // An unbalanced pattern fails when the validator is created, not when a value is checked.
        assertThrows(CFTypeValidatorFactory.InvalidRegexPatternException.class,
                () -> CFTypeValidatorFactory.getRegExValidator("([a-z"));
    }

    @Test
    void typeRules() {
        accepted(v("boolean"), "Yes");
        accepted(v("boolean"), "0");
        refused(v("boolean"), "maybe");
        accepted(v("array"), new ArrayList());
        accepted(v("array"), new Object[0]);
        refused(v("array"), "a,b");
        accepted(v("struct"), new HashMap());
        refused(v("struct"), "x");
        accepted(v("binary"), new byte[1]);
        // 2024 is a leap year and 2023 is not, so only the first February 29 is a real date; free
        // words such as "tomorrow" are refused.
        accepted(v("date"), "2024-02-29");
        accepted(v("date"), new java.util.Date());
        refused(v("date"), "2023-02-29");
        refused(v("date"), "tomorrow");
        // usdate reads month first and eurodate reads day first, so 31/12 is a valid day only
        // under eurodate.
        accepted(v("usdate"), "12/31/2024");
        refused(v("usdate"), "31/12/2024");
        accepted(v("eurodate"), "31/12/2024");
        accepted(v("time"), "23:59");
        refused(v("time"), "24:61");
        // uuid takes groups of 8-4-4-16 characters and refuses the 8-4-4-4-12 grouping that guid
        // accepts.
        accepted(v("uuid"), "12345678-1234-1234-1234567890ABCDEF");
        refused(v("uuid"), "12345678-1234-1234-1234-1234567890AB");
        accepted(v("guid"), "12345678-1234-1234-1234-1234567890AB");
        accepted(v("email"), "a.b@example.org");
        refused(v("email"), "a.b@example");
        // Changing only the last digit makes the card number fail, so a checksum is checked, not
        // just the digit count; spaces between groups are allowed.
        accepted(v("creditcard"), "4111 1111 1111 1111");
        refused(v("creditcard"), "4111 1111 1111 1112");
        // A 5+4 ZIP code passes, while 4 digits are too few.
        accepted(v("zipcode"), "12345-6789");
        refused(v("zipcode"), "1234");
        // A host without a scheme is refused.
        accepted(v("url"), "https://example.org/x?y=1");
        refused(v("url"), "example.org");
    }

    @Test
    void failureMessageNamesValueAndType() {
        CFTypeValidationException e = assertThrows(CFTypeValidationException.class,
                () -> CFTypeValidatorFactory.NUMERIC.validate("abc"));
        // The message quotes the value as given and the type name in lower case.
        assertEquals("The value abc is not of type numeric.", e.getMessage());
    }
}
