package com.alterex.sailinfo

import java.io.File

/**
 * A custom Comparator for File objects that compares them based on their file names
 * in alphabetical order.
 */
class FileNameComparator : Comparator<File> { // Use generic <File>, implement Comparator

    /**
     * Compares two File objects.
     *
     * @param file1 The first File object to compare.
     * @param file2 The second File object to compare.
     * @return A negative integer, zero, or a positive integer as file1 is less than,
     * equal to, or greater than file2.
     */
    override fun compare(file1: File, file2: File): Int { // Override the compare method

        // Only the final path segment is compared, so files in different folders with the same
        // name compare as equal.
        val name1 = file1.name
        val name2 = file2.name

        // compareValues is a convenient way to compare two values that are Comparable
        // String implements Comparable, so we can directly compare names.
        return compareValues(name1, name2)
    }
}
