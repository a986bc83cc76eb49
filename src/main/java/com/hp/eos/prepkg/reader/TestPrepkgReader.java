/*
 * Loads the app index from the relative path pkg/app and discards the result; both setup methods
 * are empty.
 */
package com.hp.eos.prepkg.reader;

import java.io.File;
import java.io.IOException;

public class TestPrepkgReader {

    public static void setUpBeforeClass() throws Exception {
    }

    public void setUp() throws Exception {
    }

    public void test() throws IOException {
        MobilityAppReader reader = new MobilityAppReader(); 
        reader.load(new File("pkg/app")); 
    }

}
