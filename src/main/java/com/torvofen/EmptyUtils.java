/*
 * Declares a final class with no members.
 */
package com.torvofen;

public final class EmptyUtils {
}
