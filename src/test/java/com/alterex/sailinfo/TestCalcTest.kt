/*
 * Runs the top-level main of TestCalcKt with System.out captured. It checks the printed positions
 * and that the final signed distance lies between −290 and −270.
 */
package com.alterex.sailinfo

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.Assert.assertTrue
import org.junit.Test

class TestCalcTest {
    @Test
    fun printsPositionsAndTheSignedDistanceToTheLine() {
        val out = ByteArrayOutputStream()
        val console = System.out
        System.setOut(PrintStream(out, true))
        try {
            Class.forName("TestCalcKt").getMethod("main").invoke(null)
        } finally {
            System.setOut(console)
        }
        val lines = out.toString().lines()
        assertTrue(lines.toString(), lines.contains("Boat: 52.881055, -4.39601"))
        assertTrue(lines.any { it.startsWith("Pin(A): 52.88") } && lines.any { it.startsWith("CB(B):  52.87") })
        val distance = lines.single { it.startsWith("Final distToLine: ") }.removePrefix("Final distToLine: ").toDouble()
        assertTrue("$distance", distance in -290.0..-270.0)
    }
}
