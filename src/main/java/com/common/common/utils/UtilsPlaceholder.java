/*
 * Declares an empty final class with no members.
 */
package com.common.common.utils;

public final class UtilsPlaceholder {
}
