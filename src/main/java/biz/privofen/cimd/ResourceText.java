/*
 * Reads a text resource from the classpath or from a file and returns its lines joined by a chosen
 * separator. fromJar or fromFile fixes the source, the charset and lineSeparator setters return
 * this for chaining, and text reads the whole content again on each call.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ResourceText {

    private static final Logger LOG = Logger.getLogger(ResourceText.class.getName());

    private static final int JAR = 1;
    private static final int FILE = 2;

    private String path = null;
    private String charset = null;
    private String lineSeparator = null;
    private int mode = JAR;


    public static ResourceText fromJar(String path) {
        return new ResourceText(JAR, path);
    }

    public static ResourceText fromFile(File f) {
        return new ResourceText(FILE, f.getAbsolutePath());
    }


    private ResourceText(int mode, String path) {
        this.mode = mode;
        this.path = path;
    }

    public ResourceText lineSeparator(String value){
        this.lineSeparator = value;
        return this;
    }

    public ResourceText charset(String value){
        this.charset = value;
        return this;
    }

    public String text() {
        StringBuilder sb = null;

        // von woher?
        InputStream io = null;

        if (JAR == mode) {
            // Class.getResourceAsStream resolves a path without a leading slash relative to this
            // class's package and returns null when nothing is found.
            io = ResourceText.class.getResourceAsStream(path);
        } else if (FILE == mode) {
            File f = new File(path);
            // A missing file leaves io null, and text then returns null.
            if (f.exists()) {
                try {
                    io = new FileInputStream(f);
                } catch (FileNotFoundException ex) {
                    LOG.log(Level.SEVERE, "cannot read file", ex);
                }
            }
        } else {
            LOG.severe("[mode] unknown: " + mode);
        }

        // ----
        if (null != io) {
            sb = new StringBuilder();

            Scanner scanner;
            if (null == charset) {
                scanner = new Scanner(io);
            } else {
                // An unknown charset name makes the Scanner constructor throw
                // IllegalArgumentException.
                scanner = new Scanner(io, charset);
            }

            String ls;
            if (null == lineSeparator) {
                ls = System.lineSeparator();
            } else {
                ls = lineSeparator;
            }// ls

            // ----
            while (scanner.hasNextLine()) {
                // The separator goes only between lines, so a final line break is dropped:
                // "a\nb\n" gives a, separator, b. Leading empty lines add nothing because the
                // buffer is still empty.
                if (0 < sb.length()) {
                    sb.append(ls);
                }
                sb.append(scanner.nextLine());
            }

            // Closing the scanner also closes the underlying stream.
            scanner.close();
        } else {
            LOG.severe("cannot read: " + path);
        }// io

        return null == sb
                ? null
                : sb.toString();
    }

}//(Class)
