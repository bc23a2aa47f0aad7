/*
 * Abstract base that joins Runnable with the ApiConstants interface and adds no members of its
 * own.
 */
package com.cynerix;

public abstract class BaseRunnableTask implements ApiConstants, Runnable {
    
}
