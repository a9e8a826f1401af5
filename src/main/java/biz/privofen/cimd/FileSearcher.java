/*
 * Searches a directory tree depth-first for the first file whose name equals a given name,
 * ignoring case, and prints every path it visits. The constructor runs the search at once and
 * stores the hit in the public field file, null when nothing matches. RelevanceFilter narrows each
 * listing to subdirectories and name matches; main and startTool run the search from the command
 * line.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileFilter;
import java.util.Objects;

public class FileSearcher {

    /**
     * Tool-Method for searching files in file-System
     *
     * @param args possible arguments for this Tool, see -h or -?
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {

        final ArgsProcessor proc = ArgsProcessor.createFor
            ( "FileSearcher [options] -path=<searching/directory> -name=<file.name>"
            , args)
            .withRequired("path", ArgsProcessor.ArgType.ABC, "Das zu durchsuchende Wurzelverzeichnis")
            .withRequired("name", ArgsProcessor.ArgType.ABC, "Der Name der zu suchenden Datei")
            .build(System.out)
            ;

        if( proc.hasHelpBeenShown() ) {
            System.exit(0);
        } else {
            startTool(proc);
        }
    }

    private static void startTool(final ArgsProcessor proc) {

        System.out.println("=====  FILER-SEARCHER  =====");
        String path = proc.getString("path");
        String name = proc.getString("name");

        // The result is discarded; the run's output is the list of printed paths.
        new FileSearcher( path, name );

        System.out.println( "=====  Finish. Bye!  =====" );
    }

// =============================================================================

    private final RelevanceFilter filter;

    public final File file;

    public FileSearcher( String path, String name, boolean rekursiv ) {
        Objects.requireNonNull(path);
        Objects.requireNonNull(name);

        filter = new RelevanceFilter( name );
        File root = new File(path);
        file = search( root, name, rekursiv );
    }

    public FileSearcher( String path, String name ) {
        this( path, name, true );
    }

    private File search( File folder, String name, boolean rekursiv ) {
        // listFiles gives null when folder is no directory or cannot be read, and the method then
        // returns null.
        File[] files = folder.listFiles( filter );
        File match;

        if( null != files ) {
            for( File f : files ) {
                System.out.println( f.getAbsolutePath() );
                // Subdirectories are searched as soon as they are met, so the first hit in listing
                // order wins; without recursion a directory falls through to the name test and can
                // itself be returned.
                if( f.isDirectory() && (rekursiv) ) {
                    match = search( f, name, rekursiv );
                    if( null != match ) return match;

                } else if( name.toLowerCase().equals(f.getName().toLowerCase()) ) {
                    return f;
                }
            }
        }

        return null;
    }

    // =============================================================================


    private class RelevanceFilter implements FileFilter {

        private final String filename;

        public RelevanceFilter( final String name ) {
            Objects.requireNonNull( name );
            filename = name;
        }

        @Override
        public boolean accept( File currentFile ) {
            // Directories must pass the filter, or search could never descend into them.
            if( currentFile.isDirectory() ) {
                return true;
            }

            if( filename.equalsIgnoreCase( currentFile.getName() ) ) {
                return true;
            }

            return false;
        }
    }
}
