/*
 * Holds two shared status label strings as mutable static fields.
 */
package com.ralviren.brucha.registration;

public class Resources {
    public static String installed = "Installed";
    public static String download = "Download";
}
