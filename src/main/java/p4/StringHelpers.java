/*
 * Kotlin-style helpers for searching strings and taking substrings. indexOf serves both kinds of
 * input: a String goes to String.indexOf, and any other CharSequence is scanned position by
 * position with a character comparison. substringAfter builds on indexOf. startsWith and
 * substringAfterLastDot call the String methods directly after a null check on the receiver.
 */
package p4;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntProgression;

public final class StringHelpers extends j_2 {
    /**
     * Returns the first index of target in charSequence, or -1 when it is absent.
     */
    public static final int indexOf(CharSequence charSequence, String target) {
        // A String receiver skips the manual scan entirely; only other CharSequence types, such as
        // a StringBuilder, take the loop below.
        if (!(charSequence instanceof String)) {
            int length = charSequence.length();
            int length2 = charSequence.length();
            if (length > length2) {
                length = length2;
            }
            // Positions run from 0 to length inclusive with step 1; an empty target matches at
            // index 0 on the first pass, as String.indexOf does.
            IntProgression range = IntProgression.Companion.fromClosedRange(0, length, 1);
            if ((charSequence instanceof String) && (target instanceof String)) {
                int index = range.getFirst();
                int last = range.getLast();
                int step = range.getStep();
                if ((step > 0 && index <= last) || (step < 0 && last <= index)) {
                    while (true) {
                        String sequenceText = (String) charSequence;
                        int targetLength = target.length();
                        Intrinsics.checkNotNullParameter(sequenceText, "other");
                        if (target.regionMatches(0, sequenceText, index, targetLength)) {
                            return index;
                        }
                        if (index == last) {
                            return -1;
                        }
                        index += step;
                    }
                } else {
                    return -1;
                }
            } else {
                int index = range.getFirst();
                int last = range.getLast();
                int step = range.getStep();
                // With first 0 and step 1, this holds whenever last is not negative, and a length
                // never is, so the loop body runs at least once.
                if ((step > 0 && index <= last) || (step < 0 && last <= index)) {
                    while (true) {
                        int targetLength = target.length();
                        Intrinsics.checkNotNullParameter(charSequence, "other");
                        // Only positions where the whole target fits are tried: a 10-char sequence
                        // and a 3-char target allow index 0 to 7.
                        if (index >= 0 && target.length() - targetLength >= 0 && index <= charSequence.length() - targetLength) {
                            // compare the target character by character at this position
                            int i = 0;
                            // Stops at the first mismatch. For example, target "ca" in a
                            // StringBuilder "abcabc" fails at index 0 and 1 and matches at 2.
                            while (i < targetLength && target.charAt(i) == charSequence.charAt(index + i)) {
                                i++;
                            }
                            // i reaches targetLength only when no character differed.
                            if (i >= targetLength) {
                                return index;
                            }
                        }
                        // This is the only way out of the loop without a match, once the last
                        // candidate position has been tried.
                        if (index == last) {
                            return -1;
                        }
                        index += step;
                    }
                } else {
                    return -1;
                }
            }
        } else {
            // String input uses String.indexOf from 0, which returns 0 for an empty target.
            return ((String) charSequence).indexOf(target, 0);
        }
    }

    public static final boolean startsWith(String text, String prefix) {
        // A null text fails this Kotlin null check and throws before String.startsWith runs.
        Intrinsics.checkNotNullParameter(text, "<this>");
        // An empty prefix always matches.
        return text.startsWith(prefix);
    }

    public static final String substringAfter(String text, String delimiter) {
        // The text is a String, so this is String.indexOf; an empty delimiter matches at 0 and the
        // whole text comes back.
        int index = indexOf(text, delimiter);
        if (index != -1) {
            // Returns the text after the first delimiter, or the text unchanged if it is absent;
            // "a=b=c" with "=" gives "b=c".
            String substring = text.substring(delimiter.length() + index, text.length());
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
            return substring;
        }
        return text;
    }

    public static final String substringAfterLastDot(String text) {
        Intrinsics.checkNotNullParameter(text, "<this>");
        Intrinsics.checkNotNullParameter(text, "missingDelimiterValue");
        // "com.x.Name" gives "Name", "a." gives "", and text
        // without a dot is returned as is.
        int lastIndexOf = text.lastIndexOf('.', text.length() - 1);
        // lastIndexOf searches back from the last character; for an empty text the start is -1,
        // the result is -1, and the empty text is returned.
        if (lastIndexOf != -1) {
            String substring = text.substring(lastIndexOf + 1, text.length());
            Intrinsics.checkNotNullExpressionValue(substring, "this as java.lang.String…ing(startIndex, endIndex)");
            return substring;
        }
        return text;
    }
}
