/*
 * Declares an empty NetTools class with no members.
 */
package com.fennoria.BibleReader.Storage;

public class NetTools {
}
