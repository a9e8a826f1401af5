package biz.privofen.cimd;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Renders a UTF-8 template file with Velocity. Each added value is seen under its name, e.g.
 * $empfaenger.
 */
public class VelocityTemplate {

    private final File file;
    private final VelocityContext context = new VelocityContext();

    public VelocityTemplate(File file) {
        this.file = file;
    }

    public void add(String name, String value) {
        context.put(name, value);
    }

    /**
     * A missing or unreadable template gives an empty text, so the run goes on.
     */
    public String build() {
        String text;
        try {
            text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
        } catch (IOException ex) {
            System.out.println("Fehler: Vorlage nicht lesbar: " + ex.getMessage());
            text = "";
        }
        VelocityEngine engine = new VelocityEngine();
        engine.init();
        StringWriter writer = new StringWriter();
        engine.evaluate(context, writer, file.getName(), text);
        return writer.toString();
    }
}
