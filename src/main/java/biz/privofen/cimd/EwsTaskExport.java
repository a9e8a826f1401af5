/*
 * Exports the tasks of one Exchange mailbox into a directory tree of EML, HTML, attachment and
 * .property files. main turns the arguments into settings and then calls the constructor,
 * setLookFor, open and startExport in that order; startExport needs the service that open creates.
 * startExport exports the Tasks folder and then every task folder found by a deep search below it.
 * For each folder, exportWholeContent pages through the items, filters them by subject and hands
 * each one to exportOneDocument, which writes the files and calls itself for attached items. The
 * counters are instance fields, so numbering and clustering run on across all folders of one
 * export.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.search.FolderTraversal;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.folder.TasksFolder;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.item.Task;
import microsoft.exchange.webservices.data.core.service.schema.FolderSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemAttachment;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.property.complex.StringList;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.FolderView;
import microsoft.exchange.webservices.data.search.ItemView;

/**
 * Exports the tasks of an EWS mailbox (including sub folders) into files.
 */
public class EwsTaskExport {

    private static final Logger LOG = Logger.getLogger(EwsTaskExport.class.getName());

    /**
     * The literal connection values are only starting values: when the export runs, every one
     * except the mailbox is replaced from the arguments, and the mailbox is replaced only by a
     * non-empty -box value.
     */
    public static void main(String[] args) throws Exception {

        /**
         * connection settings
         */
        String eurl = "https://mail.company.example/EWS/Exchange.asmx";
        String target = "\\\\backup.example\\share\\ewsTasksExport";
        String mailbox = "tasks@company.example";
        String user = "ews-user";
        String pass = "<password>";

        /**
         * the property extraction schema (regular expressions)
         */
        final String[][] lookFor = {
                {"modellnr", ".*(0700-\\d+).*"}, // modellnr
                {"teilenr", ".*(10\\d\\d-\\d+).*"}, // teilenr
                {"emid", "EMAIL\\:([0-9a-zA-Z\\-\\:]+)"}}; // emid

        /**
         * default settings
         */
        int pageSize = 500;
        // Number of exported tasks per numbered sub directory of the target; see the cluster step
        // in exportWholeContent.
        int clusterSize = 1000;
        String subjectFilter = null;
        boolean includeEml = false;

        /**
         * arguments processing
         */
        final ArgsProcessor proc = ArgsProcessor.createFor("EwsTaskExport [options] -page=<pages_per_download> -cluster=<clusters_per_download>", args).
                withRequired("url", ArgsProcessor.ArgType.ABC, "Adresse zum EWS").
                withRequired("user", ArgsProcessor.ArgType.ABC, "Benutzer zum EWS").
                withOptional("pass", ArgsProcessor.ArgType.ABC, "Kennwort zum EWS").
                withOptional("box", ArgsProcessor.ArgType.ABC, "Postfach vom EWS").
                withRequired("target", ArgsProcessor.ArgType.ABC, "Ausgabeverzeichnis").
                withRequired("page", ArgsProcessor.ArgType.NUM, "Elemente pro Download").
                withRequired("cluster", ArgsProcessor.ArgType.NUM, "Elemente pro Download").
                withOptional("eml", ArgsProcessor.ArgType.ONOFF, "auch EML-Datei exportieren").
                withOptional("filter", ArgsProcessor.ArgType.ABC, "Regex zum \"Betreff\"").
                build(System.out);
        // When help has been printed, main returns without connecting or exporting anything.
        if (!proc.hasHelpBeenShown()) {
            eurl = proc.getString("url");
            user = proc.getString("user");
            pass = proc.getString("pass");
            target = proc.getString("target");
            // the fixed mailbox stays the default
            String box = proc.getString("box");
            mailbox = box.isEmpty() ? mailbox : box;
            pageSize = proc.getNumber("page").intValue();
            // Both numbers are narrowed to int; page sets the ItemView size and offset step,
            // cluster the directory grouping.
            clusterSize = proc.getNumber("cluster").intValue();
            includeEml = proc.getBoolean("eml");
            subjectFilter = proc.getString("filter");
            // without -filter there is no filter (null), not the empty regex
            subjectFilter = subjectFilter.isEmpty() ? null : subjectFilter;

            // The order matters: open must run before startExport, because service stays null
            // until then.
            EwsTaskExport x = new EwsTaskExport(eurl, target, pageSize, subjectFilter, includeEml, clusterSize);
            x.setLookFor(lookFor);
            x.open(user, pass);
            x.startExport(mailbox);
        }

    }

    /**
     * Loaded onto each exported item and item attachment, so exportOneDocument can read the body,
     * MIME content and attachment list that findItems results lack.
     */
    private static final PropertySet ITEM_PROPERTY_SET = new PropertySet(
            BasePropertySet.FirstClassProperties,
            ItemSchema.Body,
            ItemSchema.MimeContent,
            ItemSchema.Attachments
    );

    /**
     * Compared case-insensitively with each sub folder's display name; with deep traversal the
     * descendants of a skipped folder are still listed and exported on their own.
     */
    private static final String SKIP_FOLDER = "Exportiert";
    /**
     * "_" joins the number and subject parts of file names and replaces unwanted subject
     * characters; "-" joins an item number to an attachment index.
     */
    private static final String FILENAME_DELIMITER = "_";
    private static final String IDENTIFIER_DELIMITER = "-";

    /**
     * instance itemViewPageSize
     */
    private final int itemViewPageSize;

    /**
     * instance subjectFilter
     */
    private final String subjectFilter;
    /**
     * instance url
     */
    private final String url;
    /**
     * instance target
     */
    private final String target;
    /**
     * instance service
     */
    private ExchangeService service = null;
    /**
     * Counts every item read in any folder, including non-tasks and items rejected by the filter;
     * it supplies the file number, so numbers stay unique across folders but can have gaps.
     */
    private int totalCount = 0;
    /**
     * Counts top-level tasks that passed the filter; item attachments exported recursively are not
     * counted here.
     */
    private int exportDocumentCount = 0;
    /**
     * Name of the current cluster directory below target, starting at "0".
     */
    private int exportTargetNumber = 0;
    private final int clusterSize;
    /**
     * Counts documents, attached items included, in which at least one lookFor pattern matched the
     * subject.
     */
    private int withModellOrTeileNr = 0;
    private String[][] lookFor = null;

    private final boolean includeEml;

    /**
     * Only stores the settings; no connection is made until open.
     */
    public EwsTaskExport(String ewsurl, String target, int itemPageSize, String subjectFilter, boolean includeEml, int clusterSize) {
        this.url = ewsurl;
        this.target = target;
        this.itemViewPageSize = itemPageSize;
        this.subjectFilter = subjectFilter;
        this.includeEml = includeEml;
        this.clusterSize = clusterSize;
    }

    /**
     * the property extraction schema (regular expressions)
     */
    public void setLookFor(String[][] values) {
        // Each row is {property key, regex}; the regex must have a capturing group 1, because
        // exportOneDocument reads m.group(1) after a match.
        this.lookFor = values;
    }

    /**
     * creates the service with the given credentials
     */
    public void open(String username, String password) throws URISyntaxException {

        /**
         * sets the connectors
         */
        service = new ExchangeService();
        ExchangeCredentials credentials = new WebCredentials(username, password);

        service.setCredentials(credentials);
        // A malformed URL fails here with URISyntaxException; the credentials and URL are only
        // stored on the service.
        service.setUrl(new URI(this.url));

        /**
         * the point of return
         */
        LOG.info("service connected: " + this.url + " (pageSize=" + this.itemViewPageSize + ", subjectFilter=" + this.subjectFilter + ", includeEml=" + this.includeEml + ")");
    }

    /**
     * exports the tasks folder of the mailbox and all its sub folders
     */
    public void startExport(String smtpAddress) throws Exception {

        /**
         * get the tasks folder of the mailbox
         */
        PropertySet propertySet = new PropertySet(BasePropertySet.IdOnly, ItemSchema.Subject);
        Mailbox mailbox = new Mailbox(smtpAddress);
        // The well-known Tasks folder of the given mailbox, not of the logged-in user, is the root
        // of the export.
        FolderId folderId = new FolderId(WellKnownFolderName.Tasks, mailbox);

        // Only id and subject are bound; exportWholeContent loads the display name itself.
        TasksFolder topFolder = TasksFolder.bind(service, folderId, propertySet);
        // The root folder is exported first, before any of its sub folders.
        exportWholeContent(topFolder);

        FolderView folderView = new FolderView(Integer.MAX_VALUE);
        // Deep traversal returns all descendants in one flat list, not only direct children.
        folderView.setTraversal(FolderTraversal.Deep);

        FindFoldersResults result = topFolder.findFolders(folderView);
        int folderTotalCount = result.getTotalCount();

        if (folderTotalCount > 0) {
            LOG.info("folder total count: " + folderTotalCount);
            ArrayList<Folder> folderList = result.getFolders();

            for (Folder subFolder : folderList) {
                if (SKIP_FOLDER.equalsIgnoreCase(subFolder.getDisplayName())) {
                    LOG.info("folder skipped: " + subFolder.getDisplayName());
                    continue;
                }

                // Only task folders are exported; any other folder type found below Tasks is
                // logged and left out.
                if (subFolder instanceof TasksFolder) {
                    this.exportWholeContent(subFolder);
                } else {
                    LOG.warning("[folder] unknown: " + subFolder);
                }
            }
        }

        // The summary reads: documents with a matched property / exported tasks / items read.
        LOG.info("items were read " + this.withModellOrTeileNr + "/" + this.exportDocumentCount + "/" + this.totalCount);
    }

    /**
     * exports all task items of one folder, page by page
     */
    private void exportWholeContent(Folder folder) throws Exception {

        // Loads the display name, which is used in log lines and as the folder name passed to
        // exportOneDocument.
        folder.load(new PropertySet(FolderSchema.DisplayName));
        String folderName = folder.getDisplayName();

        /**
         * item read loop definitions
         */
        int viewCount = 0;
        boolean moreAvailable = false;
        FindItemsResults<Item> findResults = null;

        do {
            /**
             * item read loop settings
             */
            ItemView view = new ItemView(this.itemViewPageSize);
            // The offset grows one page per round; with a page size of 500 the reads start at 0,
            // 500, 1000 and so on.
            view.setOffset(this.itemViewPageSize * viewCount);

            findResults = folder.findItems(view);

            /**
             * item read loop condition
             */
            for (Item item : findResults.getItems()) {
                // Incremented before type and filter checks, so a skipped item still uses up a
                // number.
                this.totalCount++;
                String checkSubject = item.getSubject();

                if (item instanceof Task) {
                    if (checkSubject == null) {
                        checkSubject = "subject " + this.totalCount;
                        LOG.warning("(" + folderName + ") [subject] is NULL: " + item.getId().getUniqueId());
                    }

                    // String.matches needs the whole subject to match the regex, not just a part;
                    // without a filter every task is exported.
                    if (null == this.subjectFilter || checkSubject.matches(this.subjectFilter)) {
                        /**
                         * optimization: group into sub-folders
                         */
                        this.exportDocumentCount++;
                        // The counter is raised before the check, so with clusterSize 1000
                        // directory "0" gets tasks 1 to 999 and each later directory gets 1000; a
                        // clusterSize of 0 throws ArithmeticException.
                        if (0 == (this.exportDocumentCount % this.clusterSize)) {
                            exportTargetNumber++;
                        }

                        /**
                         * builds the export directory
                         */
                        File exportTarget = new File(target, String.valueOf(exportTargetNumber));
                        // The cluster directory and any missing parents are created on first use.
                        if (!exportTarget.exists()) {
                            exportTarget.mkdirs();
                        }

                        /**
                         * exports one task
                         */
                        final String baseFilename = String.format("%04d", this.totalCount);

                        // baseFilename is totalCount padded to at least four digits: 42 gives
                        // "0042", and 12345 stays "12345".
                        try {
                            /* load the item element */
                            item.load(ITEM_PROPERTY_SET);

                            /* start the export */
                            this.exportOneDocument(folderName, item, checkSubject, exportTarget, baseFilename, null);
                        } catch (ServiceRequestException | ServiceResponseException | XMLStreamException ex) {
                            // Only these EWS and XML errors are logged and skipped; any other
                            // exception, such as an IOException while writing, ends the whole
                            // export.
                            LOG.log(Level.SEVERE, "cannot export folder item (totalCount=" + this.totalCount + ")", ex);
                        }
                    }
                } else {
                    // Items that are not tasks are counted in totalCount but never exported.
                    LOG.warning("[item] unknown: " + item);
                }

                item = null;
            }

            /**
             * the loop as configured
             */
            moreAvailable = findResults.isMoreAvailable();
            // Paging continues while the server reports more items after the current page.
            viewCount++;
            view = null;

        } while (moreAvailable);
    }

    /**
     * writes body, attachments and property files of one item; item attachments are exported recursively
     */
    private void exportOneDocument(String folderName, Item item, String subject, File exportTarget, String baseFilename, String rootEwsId) throws Exception {
        // Collects a readable summary of the document, logged once at the end.
        StringBuffer sb = new StringBuffer();

        /**
         * The anchor is the EWS id of the item (or of the root item for
         * attached items).
         */
        Properties props = new Properties();
        // For top-level items the anchor is the item's own EWS id; recursive calls pass the root
        // id, so every file of an attached item points back to the top-level task.
        String anchor = null == rootEwsId ? item.getId().getUniqueId() : rootEwsId;
        if (null == anchor) {
            throw new IllegalStateException("[anchor] unknown (subject=" + subject + ")");
        } else {
            sb.append("\n     anchor: ").append(anchor);
        }

        sb.append("\n    subject: ").append(subject);

        /* eigenschaften vorbereiten - drehscheibe für das anschließende einlesen in ein element */
        props.setProperty("anchor", anchor);
        // The subject is never null here, because both callers replace a missing subject before
        // calling.
        props.setProperty("subject", subject);

        /**
         * line: property extraction and fill "props"
         */
        int propsCount = 0;
        if (null != this.lookFor) {
            for (int idx = 0; idx < this.lookFor.length; idx++) {
                String propsKeyword = this.lookFor[idx][0];
                String propsPattern = this.lookFor[idx][1];

                // Patterns are compiled again for each document; find() matches anywhere, e.g.
                // "Prüfung 0700-123 ok" with ".*(0700-\\d+).*" sets modellnr=0700-123.
                Pattern p = Pattern.compile(propsPattern);
                Matcher m = p.matcher(subject);

                if (m.find()) {
                    props.setProperty(propsKeyword, m.group(1));
                    sb.append("\n   property: ").append(propsKeyword).append("=").append(props.getProperty(propsKeyword));
                    propsCount++;
                }

                p = null;
                m = null;
            }
        }

        // Adds at most one per document, however many patterns matched.
        this.withModellOrTeileNr += (0 == propsCount ? 0 : 1);

        /**
         * builds a fix name scheme
         */
        String suffix = null == subject ? "" : subject;
        // E.g. "Re: Teil 0700-12 / neu!" becomes "Re__Teil_0700_12___neu_", the next step
        // collapses runs to "Re_Teil_0700_12_neu_", and the trimming steps give
        // "Re_Teil_0700_12_neu".
        suffix = suffix.replaceAll("[^a-zA-Z0-9üöäÜÖÄß]", FILENAME_DELIMITER); // also leerzeichen(!)
        suffix = suffix.replaceAll(FILENAME_DELIMITER + FILENAME_DELIMITER + "+", FILENAME_DELIMITER); // doppelte weg damit
        suffix = suffix.replaceAll("[" + FILENAME_DELIMITER + "]+$", ""); // am ende kein trenner
        suffix = suffix.replaceAll("^[" + FILENAME_DELIMITER + "]+", ""); // am anfang kein trenner
        sb.append("\n     suffix: ").append(suffix);
        // E.g. "0042_Re_Teil_0700_12_neu"; a subject with no kept characters leaves just "0042_".
        String itemFilename = baseFilename + FILENAME_DELIMITER + suffix;

        /**
         * export as EML
         */
        if (this.includeEml) {
            // MIME content is available only because the item was loaded with ITEM_PROPERTY_SET.
            MimeContent mc = item.getMimeContent();
            String writeFilename = itemFilename + ".eml";
            File emlFile = this.prepareFile(exportTarget, writeFilename);

            this.writeBytes(emlFile, mc.getContent());
            sb.append("\n        eml: ").append(emlFile.getAbsolutePath());
        }

        /**
         * export as HTML
         */
        String bodyType = item.getBody().getBodyType().toString();
        // Only HTML bodies get a file; other body types are only logged. getBytes() encodes with
        // the platform default charset.
        if ("HTML".equals(bodyType)) {
            String writeFilename = itemFilename + ".html";
            File htmlFile = this.prepareFile(exportTarget, writeFilename);

            this.writeBytes(htmlFile, item.getBody().toString().getBytes());
        } else {
            LOG.warning("[bodyType] unknown: " + bodyType);
        }
        sb.append("\n   bodyType: ").append(bodyType);

        /**
         * File attachements in a task item
         */
        AttachmentCollection attachments = item.getAttachments();
        // The count and the files come from the attachments loaded with ITEM_PROPERTY_SET.
        int attachementsCount = attachments.getCount();
        sb.append("\nattachments: ").append(attachementsCount);

        /**
         * export each attachment
         */
        for (int i = 0; i < attachementsCount; i++) {

            /**
             * Get the attachment.
             */
            Attachment attachment = attachments.getPropertyAtIndex(i);
            // The index is padded to three digits: attachment 3 of "0042" gives "0042-003", and an
            // attachment nested inside it gives "0042-003-000".
            String subBaseFilename = baseFilename + IDENTIFIER_DELIMITER + String.format("%03d", i);

            /**
             * File attachment: written as file
             */
            if (attachment instanceof FileAttachment) {
                FileAttachment fileAttachment = (FileAttachment) attachment;
                // Loading fetches the attachment bytes, which are read in the next step.
                fileAttachment.load();

                /**
                 * Get the attachment file content.
                 */
                byte[] attachmentContent = fileAttachment.getContent();
                // Null or zero-length content produces no file and no property file, only a
                // warning.
                if (attachmentContent != null && attachmentContent.length > 0) {

                    /**
                     * write into filename: attachment
                     */
                    int attachmentSize = attachmentContent.length;
                    String fileName = fileAttachment.getName();
                    // E.g. "0042-003_report.pdf"; slashes or quotes in the attachment name are
                    // dealt with by prepareFile.
                    String attachmentFilename = subBaseFilename + FILENAME_DELIMITER + fileName;
                    File attachmentFile = this.prepareFile(exportTarget, attachmentFilename);

                    /**
                     * Write out the attachment
                     */
                    this.writeBytes(attachmentFile, attachmentContent);
                    sb.append("\n attachment: ").append(attachmentFile.getAbsolutePath());
                    attachmentContent = null;

                    /**
                     * write property file: attachment
                     */
                    Properties attachmentProps = new Properties();
                    // The attachment property file carries the root anchor and the attachment file
                    // name as its subject.
                    attachmentProps.setProperty("anchor", anchor);
                    attachmentProps.setProperty("subject", attachmentFilename);

                    /**
                     * line: copy the extracted properties of the item
                     */
                    if (null != this.lookFor) {
                        // Only keys that matched the item's subject are copied; the patterns are
                        // not applied to the attachment name.
                        for (int idx = 0; idx < this.lookFor.length; idx++) {
                            String propsKeyword = this.lookFor[idx][0];

                            if (props.containsKey(propsKeyword)) {
                                attachmentProps.setProperty(propsKeyword, props.getProperty(propsKeyword));
                            }
                        }
                    }

                    // Everything from the first dot on is replaced, so "0042-000_report.final.pdf"
                    // gives "0042-000_report.property"; a name without a dot gets ".property" added.
                    String attachmentPropsFilename = attachmentFilename.replaceFirst("(\\..+)?$", ".property");
                    // The property file name goes through the same cleaning as the attachment
                    // file, so both names stay aligned.
                    File attachmentPropsFile = this.prepareFile(exportTarget, attachmentPropsFilename);
                    try (FileWriter writer = new FileWriter(attachmentPropsFile)) {
                        // Properties.store writes the given name and a timestamp as comment lines
                        // before the key=value pairs.
                        attachmentProps.store(writer, attachmentPropsFilename);
                    }
                } else {
                    // Only FileAttachment and ItemAttachment are handled; other attachment types
                    // are only logged.
                    LOG.warning("[attachment] empty: " + attachment);
                }
            } /**
             * Item attachment: exported recursively
             */
            else if (attachment instanceof ItemAttachment) {
                try {
                    ItemAttachment itemAttachment = (ItemAttachment) attachment;
                    // The attached item is loaded with the same property set, so its body, MIME
                    // content and nested attachments can be exported.
                    itemAttachment.load(ITEM_PROPERTY_SET);

                    Item subItem = itemAttachment.getItem();
                    String subItemSubject = itemAttachment.getName();
                    // The attachment name, or "attachment-index N", stands in as the subject for
                    // pattern matching and the file name of the attached item.
                    subItemSubject = null == subItemSubject ? ("attachment-index " + i) : subItemSubject;

                    if (null != subItem) {
                        // The recursion writes into the same cluster directory, uses the
                        // attachment's base name and keeps the root anchor; it also counts toward
                        // withModellOrTeileNr.
                        this.exportOneDocument(folderName, subItem, subItemSubject, exportTarget, subBaseFilename, anchor);
                    } else {
                        LOG.warning("[item] not found: " + subBaseFilename);
                    }
                } catch (ServiceRequestException | ServiceResponseException | XMLStreamException ex) {
                    // A failed item attachment is logged and the loop moves on to the next
                    // attachment.
                    LOG.log(Level.SEVERE, "cannot export attachment (baseFilename=" + baseFilename + ")", ex);
                }
            } else {
                LOG.warning("[attachment] unknown: " + attachment);
            }
        }

        /**
         * Categories list
         */
        int categoryCount = 0;
        // Categories become numbered keys starting at 1: category_1, category_2 and so on.
        StringList categories = item.getCategories();
        Iterator<String> it = categories.getIterator();
        while (it.hasNext()) {
            String cat = it.next();
            categoryCount++;

            props.setProperty("category_" + categoryCount, cat);
            sb.append("\n   category: [").append(categoryCount).append("] ").append(cat);
        }

        /**
         * sanity check: props is not empty _before_ file write _after_ sub
         * document gathering
         */
        if (0 == props.size()) {
            throw new IllegalStateException("[props] empty");
        }

        /**
         * write property file: task item file
         */
        File propsFile = this.prepareFile(exportTarget, itemFilename + ".property");
        try (FileWriter writer = new FileWriter(propsFile)) {
            props.store(writer, subject);
        }
        props = null;

        /**
         * the point of return
         */
        LOG.info("(" + folderName + ") task extracted: " + sb.toString());
        sb.delete(0, sb.length());
        sb = null;

        /**
         * gc
         */
        System.gc();
    }

    /**
     * writes the content into the file
     */
    private boolean writeBytes(File file, byte[] content) throws FileNotFoundException, IOException {
        // Returns true after a full write; open and write failures are thrown rather than
        // returned. An existing file with the same name is overwritten.
        boolean success = false;

        /**
         * Write out the content
         */
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(content);

            success = true;
            LOG.info("file written: " + file.getAbsolutePath() + " (" + content.length + " Byte)");
        }

        content = null;
        return success;
    }

    /**
     * builds the file in the directory with a cleaned name
     */
    private File prepareFile(File directory, String name) {
        /* remove slashes - DO NOT FORGET "«" is ALT + 174/175 */
        String nameCleaned = name.replaceAll("\\\\", "«").replaceAll("/", "»").replaceAll(" ", "").replaceAll("\"", "");
        // Backslashes become «, slashes become », and spaces and double quotes are removed:
        // "0042-003_Q1 \"final\"/v2.pdf" becomes "0042-003_Q1final»v2.pdf". Only the File object
        // is built; nothing is created on disk.
        File file = new File(directory, nameCleaned);
        LOG.info("file prepared: directory=\"" + directory.getAbsolutePath() + "\", name=\"" + name + "\", nameCleaned=\"" + nameCleaned + "\", path=" + file.getAbsolutePath());

        return file;
    }

}
