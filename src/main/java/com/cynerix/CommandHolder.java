/*
 * Declares only a public static instance field, which is never assigned in this class.
 */
package com.cynerix;

public final class CommandHolder {
    public static CommandHolder instance;
}
