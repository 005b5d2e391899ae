/*
 * Reads run settings from a properties file, empties the output directory, records when the
 * running build was made, then configures and runs one Cnppet pass. Settings are loaded first
 * because the clean-up and the Cnppet setters use them, and every setter runs before Process.
 */
package com.telvizo.copynumber;

import com.telvizo.copynumber.cnppet.Cnppet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Stream;

public class CNMain {
    /**
     * args[0] is a properties file. If loading fails, the error is printed and thrown, and nothing
     * is run. Keys that are missing give null, except doPQSplit, which defaults to true.
     */
    public static void main(String[] args) throws Exception {

        String ipbamfile = "";
        String outputDir = "";
        String refBamFile = "";
        String refFasta = "";
        String backboneBed = "";
        String regionsBed = "";
        String cytoBand = "";
        String snpZip = "";
        String snpOutPutFile = "";
        String jarBuiltOn = "";
        Properties ppt = new Properties();
        Cnppet cnPPet = null;
        boolean doPQSplit = true;
        try {
            // With no argument a message is printed and main returns without running.
            if (args.length < 1) {
                System.out.println("Unable to find input properties file");
                return;
            }

            try (FileInputStream in = new FileInputStream(args[0])) {
                ppt.load(in);
            }
            ipbamfile = ppt.getProperty("filename");
            refBamFile = ppt.getProperty("refname");
            outputDir = ppt.getProperty("opname");
            refFasta = ppt.getProperty("refFasta");
            backboneBed = ppt.getProperty("backboneBed");
            regionsBed = ppt.getProperty("regionsBed");
            cytoBand = ppt.getProperty("cytoBand");
            snpZip = ppt.getProperty("snpZip");
            snpOutPutFile = ppt.getProperty("snpOutPutFile");
            // Boolean.parseBoolean gives true only for "true" in any case, so any other value
            // turns the split off.
            doPQSplit = Boolean.parseBoolean(ppt.getProperty("doPQSplit", "true"));

        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        boolean clearOutputDir = true;
        Class cl = (new CNMain()).getClass();

        // Inside a jar the class resource URL has the form jar:...!/path, so cutting after "!" and
        // adding the manifest path reaches the jar's manifest;
        // "jar:file:/x.jar!/com/telvizo/copynumber/CNMain.class" becomes
        // "jar:file:/x.jar!/META-INF/MANIFEST.MF".
        String url = cl.getResource(cl.getSimpleName() + ".class").toString();
        if (url.startsWith("jar")) {
            String mfUrl = (url.substring(0, url.lastIndexOf("!") + 1))
                    + "/META-INF/MANIFEST.MF";

            try {
                Manifest m = new Manifest(new URL(mfUrl).openStream());
                Attributes a = m.getMainAttributes();
                // A manifest without Built-Date gives "#null" and a newline; a failure to read it
                // leaves jarBuiltOn empty.
                jarBuiltOn = "#" + a.getValue("Built-Date") + "\n";
                System.out.println("Running jar built-on: " + jarBuiltOn);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            jarBuiltOn = "#" + (new Date()).toString() + "\n";
        }
        try {

            // Clear the output directory before processing
            Consumer<Path> cleanup = (xp) -> {
                try {
                    Files.deleteIfExists(xp);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            };
            // A listing failure is printed and processing goes on; a missing opname gives null,
            // and new File(null) throws NullPointerException, which the IOException catch does not
            // stop.
            if (clearOutputDir)
                try (Stream<Path> entries = Files.list(new File(outputDir).toPath())) {
                    entries.forEach(cleanup);
                }

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        Stream.Builder r = Stream.builder();
        cnPPet = new Cnppet(ipbamfile, refBamFile, r.build(), outputDir, refFasta, 60,
                (new File(cytoBand)).toPath(), snpZip, snpOutPutFile);
        cnPPet.setBackbone(backboneBed);
        cnPPet.setRegions(regionsBed);
        cnPPet.setDoDebug(false);
        cnPPet.setDoPQSplit(doPQSplit);
        cnPPet.setJarDate(jarBuiltOn);

        cnPPet.Process();

    }
}
