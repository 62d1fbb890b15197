/*
 * Holds one shared ClassLoader in a public static field that callers set and read.
 */
package com.daldedor.lib;

public class ClassLoaderHelper {

    public static ClassLoader objClassLoader;

}
