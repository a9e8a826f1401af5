/*
 * Reports whether a PDF carries an embedded XML file, judging each attachment by file name first
 * and by the start of its content second. process opens the file, and hasXmlAttachment searches
 * the embedded-files name tree of the document catalog and then the file-attachment annotations of
 * every page. isXmlAttachment makes the decision for a single file specification. The search stops
 * at the first match. main applies it to each path given on the command line.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.apache.pdfbox.pdmodel.common.filespecification.PDFileSpecification;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFileAttachment;

public class PdfXmlAttachmentDetector {

    public static void main(String[] args) throws IOException {
        PdfXmlAttachmentDetector detector = new PdfXmlAttachmentDetector();
        for (String path : args) {
            System.out.println("read path: " + path);
            boolean found = detector.process(path);
            System.out.println("found xml attachment: " + found);
        }
    }

    public boolean process(final String path) throws IOException {
        boolean x = false;

        // try-with-resources closes the document even when the search throws.
        try (PDDocument doc = PDDocument.load(new File(path))) {
            x = hasXmlAttachment(doc);
        }

        return x;
    }

    private boolean hasXmlAttachment(final PDDocument doc) throws IOException {
        PDDocumentCatalog catalog = doc.getDocumentCatalog();

        if (catalog.getNames() != null
                && catalog.getNames().getEmbeddedFiles() != null) {

            PDEmbeddedFilesNameTreeNode tree = catalog.getNames().getEmbeddedFiles();
            // the names may sit in the root or in its child nodes, at any depth
            List<PDNameTreeNode<PDComplexFileSpecification>> nodes = new ArrayList<>(List.of(tree));
            // Index loop over a list that grows while it runs: each node's children are appended
            // at the end, so the tree is walked level by level without recursion.
            for (int n = 0; n < nodes.size(); n++) {
                Map<String, PDComplexFileSpecification> names = nodes.get(n).getNames();
                if (nodes.get(n).getKids() != null) {
                    nodes.addAll(nodes.get(n).getKids());
                }

                if (names != null) {
                    for (Map.Entry<String, PDComplexFileSpecification> e : names.entrySet()) {
                        // The map key, the name under which the file is stored in the tree, is
                        // passed as a second name to test.
                        if (isXmlAttachment(e.getValue(), e.getKey())) {
                            return true;
                        }
                    }
                }
            }
        }

        // Zusatzcheck: Dateianhänge in den Annotations der Seiten
        for (PDPage page : doc.getPages()) {
            List<PDAnnotation> annotations = page.getAnnotations();

            for (PDAnnotation ann : annotations) {

                if (ann instanceof PDAnnotationFileAttachment fileAttachment) {

                    PDFileSpecification fs = fileAttachment.getFile();

                    if (fs instanceof PDComplexFileSpecification cfs) {
                        // For annotations the file name serves as both names, so only the content
                        // check can add a match.
                        if (isXmlAttachment(cfs, cfs.getFilename())) {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    private boolean isXmlAttachment(
            final PDComplexFileSpecification fs,
            final String fallbackName) throws IOException {

        if (fs == null) {
            return false;
        }

        // 1. Dateiname
        String fileName = fs.getFilename();
        // Case-insensitive suffix test; either name ending in .xml is enough, and the content is
        // not read.
        if (isXmlName(fileName) || isXmlName(fallbackName)) {
            return true;
        }

        // 2. Fallback auf Inhalt
        PDEmbeddedFile embeddedFile = fs.getEmbeddedFile();
        if (embeddedFile != null) {
            byte[] bytes = embeddedFile.toByteArray();
            if (isXmlContent(bytes)) {
                return true;
            }
        }

        return false;
    }

    private boolean isXmlName(
            final String name) {

        return name != null && name.toLowerCase().endsWith(".xml");
    }

    private boolean isXmlContent(
            final byte[] bytes) {
        // Inputs under 6 bytes are rejected; only the first 20 bytes are decoded, so the marker
        // must follow at most 15 bytes of single-byte leading whitespace.
        if (bytes == null || bytes.length < 6) {
            return false;
        }

        String header =
                new String(bytes, 0, Math.min(bytes.length, 20), StandardCharsets.UTF_8);

        // trim removes leading characters up to U+0020, so whitespace before the declaration is
        // tolerated.
        return header.trim().startsWith("<?xml");
    }
}
