/*
 * Declares a final utility class that has no members.
 */
package com.talterio.toolkit.utils;

public final class FileUtils2 {

}
