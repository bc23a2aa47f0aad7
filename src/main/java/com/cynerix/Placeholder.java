/*
 * Declares an empty final class with no fields or methods.
 */
package com.cynerix;

public final class Placeholder {
}
