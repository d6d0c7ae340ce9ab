/*
 * One process-wide mutable string, null until something assigns it.
 */
package com.bribetor.iflow.utils;

public class Constants {
    public static String indexStr;
}
