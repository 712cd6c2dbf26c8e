/*
 * Runs LocalMain with no arguments and checks that standard error receives text containing
 * "Usage:". The stream is captured in memory and restored in a finally block, so later tests print
 * normally.
 */
package com.pelviza.edpsim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.edpsim.main.LocalMain;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

/** The rules the device jobs rest on: usage. */
class LibraryRulesTest {

    @Test
    void localMainWithoutArgumentsPrintsUsage() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out));
        try {
            LocalMain.main(new String[0]);
        } finally {
            System.setErr(err);
        }
        assertTrue(out.toString().contains("Usage:"));
    }
}
