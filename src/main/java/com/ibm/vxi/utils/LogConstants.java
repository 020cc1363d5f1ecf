package com.ibm.vxi.utils;

/**
 * The interface of the classes that log through {@link SystemLogger}.
 * It declares no member.
 */
public interface LogConstants {
}
