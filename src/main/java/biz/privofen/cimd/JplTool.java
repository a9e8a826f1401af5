package biz.privofen.cimd;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public abstract class JplTool {

    protected void move(File file, String content, File target) throws IOException {
        move(file, content, target, "jpl");
    }
    
    // copies the file as <name>.tis, writes the JPL file, then renames the copy back to its original name
    protected void move(File file, String content, File target, String newExt) throws IOException {
        
        String name = file.getName();
        // Only the last extension is replaced: "report.pdf" gives "report.jpl" and "a.b.pdf" gives
        // "a.b.jpl"; a name without one gets it: "report" gives "report.jpl".
        String nameJpl = name.replaceFirst("(\\.[^\\.]+)?$", "." + newExt);
        File fileJpl = new File(target, nameJpl);

        String nameTis = name + ".tis";
        File fileTis = new File(target, nameTis);

        System.out.println("kopieren: " + file.getAbsolutePath());
        Files.copy(file.toPath(), fileTis.toPath(), REPLACE_EXISTING);

        System.out.println("schreibe: " + fileJpl.getAbsolutePath());
        try (FileWriter writer = new FileWriter(fileJpl)) {
            writer.write(content);
        }
        
        System.out.println("umbenennen: " + fileTis.getAbsolutePath());
        // The document appears under its original name only after the JPL file has been written.
        // The source file stays in place.
        Files.move(fileTis.toPath(), Paths.get(fileJpl.getParent(), name), REPLACE_EXISTING);
    }
}
