/*
 * Masks strings by starring all but their trailing characters; email-like values are masked only
 * before the @, and the part after it is kept.
 */
package com.lansara.masking;

import java.util.regex.Pattern;

public class MaskingHelper {

    public static final Pattern VALID_EMAIL_ADDRESS_REGEX = Pattern
            .compile("[a-zA-Z0-9]+[._a-zA-Z0-9!#$%&'*+-/=?^_`{|}~]*[a-zA-Z]*@[a-zA-Z0-9]{2,8}.[a-zA-Z.]{2,6}",
                    Pattern.CASE_INSENSITIVE);

    // Replaces every character with '*' except the last numToShow ones
    public static String executeMasking(String input, int numToShow) {
        // When numToShow is at least the input length, the input comes back unmasked; for example,
        // "123456" with 2 gives "****56".
        if (input.length() - numToShow > 0) {
            return new StringBuffer(input.substring(0, input.length() - numToShow).replaceAll(".", "*"))
                    .append(input.substring(input.length() - numToShow)).toString();
        } else {
            return input;
        }
    }

    public static String executeEmailMasking(String input, int numToShowEmail, int numToShowOthers) {
        if (isEmailValue(input)) {
            String[] emailSplit = input.split("@");
            return new StringBuffer(executeMasking(emailSplit[0], numToShowEmail)).append("@")
                    .append(emailSplit[1]).toString();
        } else {
            return executeMasking(input, numToShowOthers);
        }
    }

    public static boolean isEmailValue(String value) {

        // find accepts a match anywhere in the value, not only across the whole string.
        return VALID_EMAIL_ADDRESS_REGEX.matcher(value).find();
    }
}
