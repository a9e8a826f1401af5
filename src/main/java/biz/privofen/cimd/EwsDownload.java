/*
 * Command-line tool that logs in to an Exchange Web Services endpoint with a password or a bearer
 * token and walks the messages of an inbox or one of its subfolders, page by page. For each
 * message it writes an .eml file, and writes the attachments whose names match a regex, into an
 * output directory. Afterwards it may move the message to a manual, success or XML-success folder.
 * main parses options and startTool configures an instance. open must run before the folder
 * setters and writeTo, because those resolve folders through the service it creates. writeTo hands
 * attachments to writeAttachments, and the AttachmentWritingResult that comes back decides where
 * the message goes.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.exception.service.local.ServiceLocalException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.ItemId;
import microsoft.exchange.webservices.data.property.complex.MimeContent;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

public class EwsDownload {

  private final static Logger LOG = Logger.getLogger(EwsDownload.class.getName());

  /**
   * Every output file name starts with this prefix plus a counter, and writeAttachments strips it
   * again when it builds names for per-attachment message files.
   */
  private final static String PREFIX_MESSAGE = "ews_download";

  public static void main(String[] args) throws Exception {

    ArgsProcessor proc =
        ArgsProcessor
            .createFor("EwsDownload [options] -user=<ews_user> -pass=<ews_password> -path=<path/to/output/directory>",
                args)
            .withOptional("oauth2", ArgsProcessor.ArgType.ONOFF, "Anmeldung per OAuth2")//
            .withOptional("user", ArgsProcessor.ArgType.ABC, "Benutzername für Anmeldung am EWS")//
            .withOptional("pass", ArgsProcessor.ArgType.ABC, "Kennwort für Anmeldung am EWS")//
            .withOptional("box", ArgsProcessor.ArgType.ABC, "Postfach beim EWS")//
            .withOptional("folder", ArgsProcessor.ArgType.ABC, "Ordner im Postfach")//
            .withOptional("impersonated", ArgsProcessor.ArgType.ABC, "Identität, die angenommen wird")//
            .withRequired("path", ArgsProcessor.ArgType.ABC, "Verzeichnis für Dateiausgabe")//
            .withOptional("message", ArgsProcessor.ArgType.ONOFF, "Nachrichten immer exportieren")//
            .withOptional("attachment", ArgsProcessor.ArgType.ABC, "Regex-Ausdruck für Anhänge")//
            .withOptional("messageForAttachment", ArgsProcessor.ArgType.ON, "Nachricht zum Anhang exportieren")//
            .withOptional("moveto", ArgsProcessor.ArgType.ABC, "Ablageordner im EWS nach Verarbeitung")//
            .withOptional("moveOnlyWhenAttachment", ArgsProcessor.ArgType.ONOFF, "Ablage nur wenn Anhang vorhanden")//
            .withOptional("metadata", ArgsProcessor.ArgType.ON, "TXT mit Zusatzinfos erstellen")//
            .build(System.out)

    ;
    // build prints to System.out, and when it showed the help text the tool exits with status 0
    // without contacting the server.
    if (proc.hasHelpBeenShown()) {
      System.exit(0);
    } else {
      startTool(proc);
    }

  }

  /**
   * Reads every option, requires either oauth2 or a user name, then configures and runs one
   * EwsDownload. open is called before the folder setters because they resolve folders through the
   * service it creates.
   */
  private static void startTool(ArgsProcessor proc) throws Exception {
    String username = proc.getString("user");
    String box = proc.getString("box");
    // a missing option reads as "", but the check below and EwsFolder expect null
    username = username.isEmpty() ? null : username;
    box = box.isEmpty() ? null : box;
    OauthToken.Data token = null;
    // With oauth2 on, the token wins over any user name, and the password is never read.
    if (proc.getBoolean("oauth2")) {
      token = OauthToken.createToken().getData();
    } else if (null == username) {
      throw new IllegalStateException("one option must be set: username or oauth2");
    }

    String authInfo = createAuthInfo(username, box, token);
    String folder = proc.getString("folder");
    String impersonated = proc.getString("impersonated");
    String path = proc.getString("path");
    boolean moveOnlyWhenAttachment = proc.getBoolean("moveOnlyWhenAttachment");
    boolean messageForAttachment = proc.getBoolean("messageForAttachment");
    boolean exportMetadata = proc.getBoolean("metadata");

    boolean messageExport = proc.getBoolean("message");
    String attachmentFilter = proc.getString("attachment");
    String successFolder = proc.getString("moveto");

    // The service URL comes from the default configuration, not from the command line.
    CimailConfig cfg = CimailConfig.getDefault();
    String eurl = cfg.getString(CimailConfig.EWS_URL);

    System.out.println("=====  EWS-DOWNLOAD  =====");
    // folderInfo and successFolderInfo only feed the console banner below; writeTo and
    // setSuccessFolder receive the raw option values.
    String folderInfo;
    if (null != folder && !folder.isEmpty()) {
      folderInfo = String.format("inbox/%s", folder);
    } else {
      folderInfo = "inbox";
    }
    String successFolderInfo;
    if (null != successFolder && !successFolder.isEmpty()) {
      successFolderInfo = String.format("\"%s\"", successFolder);
    } else {
      successFolderInfo = "(nicht verwendet)";
    }
    System.out.println("["+authInfo+"] " + eurl + "\n" //
        + "[folder] = " + folderInfo + "\n"//
        + "[writeMessageFile] = " + messageExport + "\n"//
        + "[attachmentFilter] = " + attachmentFilter + "\n"//
        + "[successFolder] = " + successFolderInfo + "\n" //
        + "[moveOnlyWhenAttachment] = " + moveOnlyWhenAttachment + "\n"//
        + "[metadata] = " + exportMetadata//
    );

    EwsDownload x = new EwsDownload(eurl);
    if (null != token) {
      x.open(token, impersonated);
    } else {
      String password = proc.getString("pass");
      x.open(username, password, impersonated);
    }

    x.setWriteMessageFile(messageExport);
    x.setAttachmentFilterFilename(attachmentFilter);
    x.setWriteMessageForAttachment(messageForAttachment);
    // An empty moveto name leaves successFolderId null, and then no message is moved to a success
    // folder.
    x.setSuccessFolder(box, folder, successFolder);
    // The manual folder name is fixed. Once it is resolved, messages without a written attachment
    // are moved there instead of to the success folder; without it they stay in place.
    try {
      x.setManualFolder(box, folder, "manual");
    } catch (IllegalStateException ex) {
      // Only IllegalStateException counts as "no manual folder"; any other exception from
      // resolving it ends the run.
      LOG.info("no manual folder: " + ex.getMessage());
    }
    x.setMoveOnlyWhenAttachment(moveOnlyWhenAttachment);
    x.setExportMetadata(exportMetadata);

    // An empty folder option takes the two-argument writeTo, which passes a null folder on.
    if (null != folder && !folder.isEmpty()) {
      x.writeTo(box, folder, path);
    } else {
      x.writeTo(box, path);
    }
    System.out.println("=====  Finish. Bye!  =====");
  }

  /**
   * Builds the label shown in brackets in the banner, e.g. user "u" and box "b" give "u][b",
   * printed as "[u][b]". Without token, box or user it returns "???".
   */
  private static String createAuthInfo(String username, String box, OauthToken.Data token) {
    String x;
    if (null != token) {
      x = "oauth2";
    } else if (null != box && !box.isEmpty()) {
      x = String.format("%s][%s", username, box);
    } else if (null != username && !username.isEmpty()) {
      x = username;
    } else {
      x = "???";
    }
    return x;
  }

  private final String url;

  /**
   * Null until open runs; writeTo and all folder setters dereference it.
   */
  private ExchangeService service = null;

  /**
   * When null, workingWithSuccessFolder moves nothing.
   */
  private FolderId successFolderId = null;

  /**
   * Used instead of successFolderId only when every attachment of the message is a PDF with
   * embedded XML. startTool never sets it, so from the command line it stays null.
   */
  private FolderId successXmlFolderId = null;

  /**
   * When set, every message without at least one written attachment is moved here and skips the
   * success-folder logic.
   */
  private FolderId manualFolderId = null;

  private boolean moveOnlyWhenAttachment = false;

  /**
   * Defaults to writing the message; startTool overrides it with the message option.
   */
  private boolean writeMessageFile = true;

  private boolean writeMessageForAttachment = false;

  /**
   * While null, writeTo processes no attachments at all.
   */
  private String attachmentFilter = null;

  private boolean exportMetadata = false;

  /**
   * Fixed once per instance, so every metadata file of one run carries the same timestamp.
   */
  private final String dateTimeDownload;

  /**
   * Removes every run of characters other than ASCII letters, digits, underscore and dot, e.g.
   * "Invoice no 7 (copy).pdf" becomes "Invoiceno7copy.pdf".
   */
  private String attachmentCleanerRegex = "[^A-Za-z0-9_\\.]+";

  private String attachmentCleanerReplacement = "";

  /**
   * Only stores the URL and stamps the download time; no connection is made before open.
   */
  public EwsDownload(String url) {
    this.url = url;
    LocalDateTime now = LocalDateTime.now();
    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    dateTimeDownload = now.format(formatter);
  }

  public void open(String username, String password) throws URISyntaxException {
    this.open(username, password, null);
  }

  public void open(String username, String password, String impersonated) throws URISyntaxException {
    WebCredentials credentials = new WebCredentials(username, password);
    this.open(credentials, impersonated);
  }

  public void open(OauthToken.Data token, String impersonated) throws URISyntaxException, IOException {
    BearerTokenCredentials credentials = new BearerTokenCredentials(token.getText());
    this.open(credentials, impersonated);
  }

  /**
   * Builds a new ExchangeService each time it is called. Folder ids resolved by earlier setter
   * calls are kept.
   */
  private void open(ExchangeCredentials credentials, String impersonated) throws URISyntaxException {
    CimailConfig cfg = CimailConfig.getDefault();
    // A null version uses the library's default; any other value must be the exact name of an
    // ExchangeVersion constant, or valueOf throws IllegalArgumentException.
    String version = cfg.getString(CimailConfig.EXCHANGE_SERVER_VERSION);
    if (null == version) {
      this.service = new ExchangeService();
    } else {
      this.service = new ExchangeService(ExchangeVersion.valueOf(version));
    }
    this.service.setUrl(new URI(url));
    this.service.setCredentials(credentials);

    // A blank impersonated value is ignored; otherwise it is used as an SMTP address.
    if (null != impersonated && 0 < impersonated.trim().length()) {
      this.service.setImpersonatedUserId(
          new ImpersonatedUserId(ConnectingIdType.SmtpAddress, impersonated)
      );
    }
    LOG.info("service connected, url=" + this.url + ", impersonated=" + impersonated //
        + ", version=" + this.service.getRequestedServerVersion());
  }

  public void writeTo(String path) throws Exception {
    this.writeTo(null, path);
  }

  public void writeTo(String box, String path) throws Exception {
    this.writeTo(box, null, path);
  }

  /**
   * The output path is checked first, so a bad directory fails before any server request.
   * messageIndex counts every item across all pages, non-mail items included. It appears 1-based
   * in log lines and 0-based in metadata files.
   */
  public void writeTo(String box, String folder, String path) throws Exception {
    File root = checkOutputPath(path);
    EwsFolder ewsFolder = EwsFolder.inbox(service, box, folder);
    FolderId folderId = ewsFolder.getId();

    int messageIndex = 0;
    // Pages of 50 items; the offset below advances only past the items still in the folder.
    ItemView view = new ItemView(50);
    FindItemsResults<Item> findResults;
    do {
      // Each call fetches the page that starts at the view's current offset.
      findResults = this.service.findItems(folderId, view);
      int moved = 0;
      for (Item item : findResults.getItems()) {
        if (item instanceof EmailMessage emailMessage) {
          // Loads MIME content and attachments explicitly, because the item returned by findItems
          // carries neither.
          PropertySet propertySet = new PropertySet(BasePropertySet.FirstClassProperties, ItemSchema.MimeContent, ItemSchema.Attachments);
          emailMessage.load(propertySet);

          ItemId itemId = emailMessage.getId();
          LOG.log(Level.FINE, "[itemId] {0}", itemId.getUniqueId());

          boolean successExportMessage = false;
          // When no message file is wanted, the export counts as successful so attachment handling
          // can still run.
          if (writeMessageFile) {
            File messageFile = findNextName(root, PREFIX_MESSAGE, ".eml");
            successExportMessage = writeContent(messageFile, emailMessage, messageIndex, -1, null);
          } else {
            successExportMessage = true;
          }

          AttachmentWritingResult awr;
          // Attachments are only handled after a successful message export and with a filter set.
          // Otherwise the result keeps its defaults: no arrays, exports counted as successful, no
          // P7M seen.
          if (successExportMessage //
              && null != attachmentFilter //
              && emailMessage.getHasAttachments() //
              && 0 < emailMessage.getAttachments().getCount()) {
            awr = this.writeAttachments(root, messageIndex, emailMessage);
          } else {
            awr = new AttachmentWritingResult();
          }

          boolean useManualFolder = false;
          boolean attachmentWritten = false;
          // With a manual folder configured, a message where not one attachment was written goes
          // there. That includes a message whose attachments were never processed, because
          // fileWritten is then null.
          if (null != manualFolderId) {
            if (null != awr.fileWritten) {
              for (boolean w : awr.fileWritten) {
                if (w) {
                  attachmentWritten = true;
                  break;
                }
              }
            }
            if (!attachmentWritten) {
              emailMessage.move(manualFolderId);
              useManualFolder = true;
              // Counted so the paging offset below does not skip items that shift forward after
              // the move.
              moved++;
              LOG.info("(message " + (messageIndex + 1) + ") message moved to manual folder");
            }
          }

          // The success branch runs unless a non-matching P7M attachment was seen or the message
          // already went to the manual folder.
          if (awr.p7mAttachmentNotFound && !useManualFolder) {
            // kein P7M-Anhang gefunden; nur wenn alle Anhänge PDFs mit XML sind,
            // geht die Nachricht in den XML-Erfolgsordner
            boolean moveToSuccessXmlFolder = null != awr.pdfxmlDetection;
            if (moveToSuccessXmlFolder) {
              for (PdfxmlDetection d : awr.pdfxmlDetection) {
                if (d != PdfxmlDetection.PDF_CONTAINS_XML) {
                  moveToSuccessXmlFolder = false;
                  break;
                }
              }
            }
            // Nachricht zum Erfolg schieben,
            // aber in verschiedene Zielordner je nach Ergebnis der PDF-XML-Erkennung
            if (workingWithSuccessFolder(emailMessage, messageIndex, successExportMessage, awr.successExportAttachments,
                moveToSuccessXmlFolder
            )) {
              moved++;
            }
          }

        } else {
          LOG.warning("(message " + (messageIndex + 1) + ") [item] unknown: " + item);
        }
        // Incremented for every item, including ones that are not email messages.
        messageIndex++;
      }

      // Moved items leave the folder and later items shift forward. Example: a page of 50 with 20
      // moved advances the offset by 30, which skips only the 30 items still in place.
      view.setOffset(view.getOffset() + findResults.getItems().size() - moved);

    } while (findResults.isMoreAvailable());

  }

  /**
   * Fills parallel arrays indexed by attachment position. Entries stay null, 0 or false for
   * non-file attachments, empty attachments and attachments that failed to load.
   * successExportAttachments is ANDed over all attachments.
   */
  private AttachmentWritingResult writeAttachments( //
      File root, //
      int messageIndex, //
      EmailMessage emailMessage //
  ) throws Exception {
    AttachmentWritingResult x = new AttachmentWritingResult();

    final AttachmentCollection attachments = emailMessage.getAttachments();
    int numberOfAttachments = attachments.getCount();

    x.fileNames = new String[numberOfAttachments];
    x.mimeTypes = new String[numberOfAttachments];
    x.fileSize = new int[numberOfAttachments];
    x.fileWritten = new boolean[numberOfAttachments];
    x.pdfxmlDetection = new PdfxmlDetection[numberOfAttachments];

    for (int i = 0; i < numberOfAttachments; i++) {

      boolean thisAttachmentIsNotDamaged = false;

      Attachment attachment = attachments.getPropertyAtIndex(i);
      if (attachment instanceof FileAttachment fileAttachment) {

        try {
          // The content has to be loaded before getContent returns the bytes.
          fileAttachment.load();
          final byte[] attachmentContent = fileAttachment.getContent();
          if (attachmentContent != null && attachmentContent.length > 0) {
            x.fileNames[i] = fileAttachment.getName();
            x.mimeTypes[i] = fileAttachment.getContentType();
            x.fileSize[i] = attachmentContent.length;

            // String.matches needs the whole name to match, e.g. ".*\\.pdf" accepts "a.pdf" but
            // not "a.pdf.txt".
            if (null != attachmentFilter && x.fileNames[i].matches(attachmentFilter)) {

              String fnameWithAllowedChars;
              // With the cleaner regex set to null, the original attachment name is used
              // unchanged.
              if (null == attachmentCleanerRegex) {
                fnameWithAllowedChars = x.fileNames[i];
              } else {
                fnameWithAllowedChars = x.fileNames[i].replaceAll(attachmentCleanerRegex, attachmentCleanerReplacement);
              }
              // nur der letzte Punkt im Dateinamen bleibt erhalten
              StringBuffer fnameWithOnlyOneDot = new StringBuffer();
              // Scans from the end, keeps the first dot it meets (the last one in the name) and
              // drops every earlier dot. insert(0, …) restores the original order, so
              // "my.inv.oice.pdf" becomes "myinvoice.pdf".
              boolean takeTheDot = true;
              for (int idx = 0; idx < fnameWithAllowedChars.length(); idx++) {
                int thisIndex = fnameWithAllowedChars.length() - 1 - idx; // lese verkehrtherum
                char thisChar = fnameWithAllowedChars.charAt(thisIndex);
                if (thisChar != '.' || takeTheDot) {
                  fnameWithOnlyOneDot.insert(0, thisChar);
                  if (thisChar == '.') {
                    takeTheDot = false;
                  }
                }
              }

              // Gives names like "ews_download_1A2_invoice.pdf", where 1 is the first free counter
              // and 2 is the 1-based attachment position.
              File attachmentFile = findNextName(root, PREFIX_MESSAGE, "A" + (i + 1) + "_" + fnameWithOnlyOneDot);
              // writeBytes either returns true or throws, so a write error ends the whole run.
              x.fileWritten[i] = writeBytes(attachmentFile, attachmentContent);

              // The check ignores case, so ".PDF" also counts. The detector reads the file just
              // written to disk.
              if (fnameWithOnlyOneDot.toString().toLowerCase().endsWith(".pdf")) {
                // nun schauen wir, ob eine XML angehängt ist
                PdfXmlAttachmentDetector detector = new PdfXmlAttachmentDetector();
                boolean foundXml = detector.process(attachmentFile.getAbsolutePath());
                if (foundXml) {
                  x.pdfxmlDetection[i] = PdfxmlDetection.PDF_CONTAINS_XML;
                } else {
                  x.pdfxmlDetection[i] = PdfxmlDetection.PDF_WITHOUT_XML;
                }
              } else {
                x.pdfxmlDetection[i] = PdfxmlDetection.NO_PDF;
              }

              if (this.writeMessageForAttachment) {
                // For "ews_download_1A2_invoice.pdf" this gives
                // "ews_download_1A2_invoice_pdf.eml", then "A2_invoice_pdf.eml" after the prefix
                // is stripped. findNextName prefixes it again with the first free counter. The
                // return value is not checked, so a failed metadata write here does not affect the
                // result.
                String attachmentEml = attachmentFile.getName().replaceAll("\\.", "_") + ".eml";
                attachmentEml = attachmentEml.replaceFirst("^" + PREFIX_MESSAGE + "_[\\d]+", "");
                File messageFile = findNextName(root, PREFIX_MESSAGE, attachmentEml);
                writeContent(messageFile, emailMessage, messageIndex, i, x.fileNames[i]);
              }

              thisAttachmentIsNotDamaged = true;

            } else //
            if (null == x.fileNames[i] //
                || !x.fileNames[i].toLowerCase().endsWith(".p7m")) {
              // A non-matching name that does not end in .p7m, in any case, is only logged and
              // does not lower the result.
              LOG.info("(message " + (messageIndex + 1) //
                  + ") skip attachment, filename = " + x.fileNames[i] //
                  + ", mimeType = " + x.mimeTypes[i] + ", size = " + x.fileSize[i]);

              thisAttachmentIsNotDamaged = true;

            } else {
              // special case p7m: Nachricht bleibt außerhalb des Erfolgsordners
              x.p7mAttachmentNotFound = false;
              // thisAttachmentIsNotDamaged also stays false here, so successExportAttachments
              // becomes false for the message.
              LOG.warning("(message " + (messageIndex + 1) //
                  + ") found P7M, skip success folder, filename = " + x.fileNames[i] //
              );
            }

          } else {
            // ein Anhang ohne Inhalt gilt als nicht beschädigt
            thisAttachmentIsNotDamaged = true;
          }

        } catch (ServiceResponseException srex) {
          
          // A load failure is logged but counted as undamaged, so the message can still reach a
          // success folder.
          LOG.log(Level.SEVERE, "*** cannot load attachment \"" + attachment.getName() + "\" ***", srex);
          thisAttachmentIsNotDamaged = true;

        }

      } else {
        // kein Datei-Anhang
        thisAttachmentIsNotDamaged = true;
      }

      // Starts true, so a message with zero processed attachments keeps true; one false attachment
      // makes the whole result false.
      x.successExportAttachments &= thisAttachmentIsNotDamaged;
    }

    return x;
  }

  /**
   * @return true when the message was moved
   */
  private boolean workingWithSuccessFolder(
      EmailMessage emailMessage, //
      int messageIndex, //
      boolean successExportMessage, //
      boolean successExportAttachments, //
      boolean moveToSuccessXmlFolder //
  ) throws Exception {
    // Returns whether the message was moved, which writeTo adds to its moved count. A failed
    // message or attachment export only produces a warning; the move is blocked only when
    // moveOnlyWhenAttachment is on and the attachment result is false.
    if (null == this.successFolderId) {
      LOG.log(Level.WARNING, "[successFolderId] is null");
      // nothing to do
      return false;
    }
    boolean moveToSuccessFolder = true;

    if (!successExportMessage || !successExportAttachments) {
      LOG.log(Level.WARNING, "(message " + (messageIndex + 1) //
          + ") skip success folder, exportMessage = {0}, exportAttachments = {1}",
          new Object[] {successExportMessage, successExportAttachments} //
      );
    }

    if (this.moveOnlyWhenAttachment && !successExportAttachments) {
      // Ablage nur wenn, mindestens ein Anhang:
      // es existiert mind. ein Anhang, aber dessen Speicherung
      // (welche ein Grund für false sein könnte)
      // hat nicht funktioniert.
      moveToSuccessFolder = false;
      LOG.info("(message " + (messageIndex + 1) //
          + ") skip success folder, no attachment written"//
      );
    }

    if (moveToSuccessFolder) {
      // move to success folder
      FolderId targetFolderId = moveToSuccessXmlFolder && null != this.successXmlFolderId ? this.successXmlFolderId : this.successFolderId;
      emailMessage.move(targetFolderId);
      LOG.info("(message " + (messageIndex + 1) //
          + ") message moved to success folder"//
      );
    }
    return moveToSuccessFolder;
  }

  /**
   * Counts up from 1 on every call and returns the first name that does not exist yet. Example:
   * with ews_download_1.eml and ews_download_2.eml present, the prefix "ews_download" and
   * extension ".eml" give ews_download_3.eml.
   */
  private File findNextName(File folder, String prefixInit, String fileExt) {
    File x = null;
    int count = 0;
    String prefix = null;
    do {
      count++;
      prefix = prefixInit + "_" + count;
      x = new File(folder, prefix + fileExt);
    } while (x.exists());
    return x;
  }

  /**
   * @return true when success
   */
  private boolean writeContent(File file, EmailMessage emailMessage, int messageIndex, int attachmentIndex,
      String attachmentName) throws FileNotFoundException, IOException, ServiceLocalException {
    // so wird die Nachricht gespeichert
    MimeContent mc = emailMessage.getMimeContent();

    // Uses the MIME content loaded in writeTo; the bytes are written unchanged as the .eml file.
    byte[] content = mc.getContent();
    boolean emlSuccess = this.writeBytes(file, content);
    boolean txtSuccess = false;

    if (this.exportMetadata) {
      String id = emailMessage.getId().getUniqueId();
      // The metadata file sits beside the .eml with its extension replaced in any case, e.g.
      // "ews_download_3.EML" becomes "ews_download_3.txt".
      String filename = file.getName().replaceAll("\\.[eE][mM][lL]$", ".txt");
      File txtFile = new File(file.getParentFile(), filename);

      // An IOException here is caught, so the method returns false while the run continues.
      try (PrintWriter pWriter = new PrintWriter(new FileWriter(txtFile));) {
        pWriter.println("itemId=" + id);
        pWriter.println("dateTimeDownload=" + this.dateTimeDownload);
        pWriter.println("messageIndex=" + messageIndex);
        // -1 marks the export of the whole message; otherwise this is the 0-based attachment
        // position.
        pWriter.println("attachmentIndex=" + attachmentIndex);
        if (null != attachmentName) {
          pWriter.println("attachmentName=" + attachmentName);
        }
        LOG.log(Level.INFO, "file written: {0}", txtFile.getAbsolutePath());

        txtSuccess = true;

      } catch (IOException ioe) {
        // ignore, just report
        ioe.printStackTrace();
      }

    } else {
      txtSuccess = true;
    }

    // Both flags are computed by this point, so the non-short-circuit & gives the same result as
    // &&.
    return emlSuccess & txtSuccess;
  }

  /**
   * FileOutputStream replaces any existing file. The result is true or an exception, never false.
   */
  private boolean writeBytes(File file, byte[] content) throws FileNotFoundException, IOException {
    boolean success = false;
    try (FileOutputStream fos = new FileOutputStream(file);) {
      fos.write(content);
      success = true;
      LOG.info("file written: " + file.getAbsolutePath() + " (" + content.length + " Byte)");
    }
    return success;
  }

  /**
   * Null gives NullPointerException, a missing or unwritable path gives FileNotFoundException, and
   * a non-directory gives IllegalArgumentException.
   */
  private File checkOutputPath(String path) throws FileNotFoundException {
    Objects.requireNonNull(path);
    File x = new File(path);
    if (!x.exists()) {
      throw new FileNotFoundException("[path] not found: " + path);
    }
    if (!x.isDirectory()) {
      throw new IllegalArgumentException("there is no directory: " + path);
    }
    if (!x.canWrite()) {
      throw new FileNotFoundException("cannot write: " + path);
    }
    LOG.fine("use [path]: " + x.getAbsolutePath());
    return x;
  }

  public void setSuccessFolder(String folderName) throws Exception {
    this.setSuccessFolder(null, folderName);
  }

  public void setSuccessFolder(String boxSmtpAddress, String folderName) throws Exception {
    this.setSuccessFolder(boxSmtpAddress, null, folderName);
  }

  /**
   * A null or blank name clears the success folder. Otherwise the folder is resolved through the
   * service, which must already have been opened.
   */
  public void setSuccessFolder(String boxSmtpAddress, String boxFolder, String folderName) throws Exception {
    if (null != folderName && 0 < folderName.trim().length()) {
      EwsFolder ewsFolder = EwsFolder.inbox(service, boxSmtpAddress, boxFolder, folderName);
      this.successFolderId = ewsFolder.getId();
      LOG.info("success folder assigned: " + ewsFolder.getDisplayName());
    } else {
      this.successFolderId = null;
    }
  }

  /**
   * Same rules as setSuccessFolder, for the folder that takes messages whose attachments are all
   * PDFs with XML.
   */
  public void setSuccessXmlFolder(String boxSmtpAddress, String boxFolder, String folderName) throws Exception {
    if (null != folderName && 0 < folderName.trim().length()) {
      EwsFolder ewsFolder = EwsFolder.inbox(service, boxSmtpAddress, boxFolder, folderName);
      this.successXmlFolderId = ewsFolder.getId();
      LOG.info("success folder assigned: " + ewsFolder.getDisplayName());
    } else {
      this.successXmlFolderId = null;
    }
  }

  /**
   * Same rules as setSuccessFolder; a resolved manual folder takes precedence in writeTo for
   * messages without a written attachment.
   */
  public void setManualFolder(String boxSmtpAddress, String boxFolder, String folderName) throws Exception {
    if (null != folderName && 0 < folderName.trim().length()) {
      EwsFolder ewsFolder = EwsFolder.inbox(service, boxSmtpAddress, boxFolder, folderName);
      this.manualFolderId = ewsFolder.getId();
      LOG.info("manual folder assigned: " + ewsFolder.getDisplayName());
    } else {
      this.manualFolderId = null;
    }
  }

  public void setMoveOnlyWhenAttachment(boolean value) {
    this.moveOnlyWhenAttachment = value;
  }

  public void setAttachmentFilterFilename(String value) {
    this.attachmentFilter = value;
  }

  public void setWriteMessageFile(boolean value) {
    this.writeMessageFile = value;
  }

  public void setWriteMessageForAttachment(boolean value) {
    this.writeMessageForAttachment = value;
  }

  public void setExportMetadata(boolean value) {
    this.exportMetadata = value;
  }

  /**
   * Null turns name cleaning off in writeAttachments.
   */
  public void setAttachmentCleanerRegex(String value) {
    this.attachmentCleanerRegex = value;
  }

  /**
   * Must be non-null, because it is passed to String.replaceAll.
   */
  public void setAttachmentCleanerReplacement(String value) {
    this.attachmentCleanerReplacement = Objects.requireNonNull(value);
  }

  /**
   * The defaults mean "nothing processed": no arrays, attachments counted as successful and no P7M
   * seen. writeTo uses this unchanged when it skips attachment handling.
   */
  private class AttachmentWritingResult {
    private boolean successExportAttachments = true;
    /**
     * Becomes false only when an attachment name ends in .p7m and does not match the filter.
     */
    private boolean p7mAttachmentNotFound = true;
    private String[] fileNames = null;
    private String[] mimeTypes = null;
    private int[] fileSize = null;
    /**
     * Null when no attachments were processed, which the manual-folder check in writeTo treats as
     * nothing written.
     */
    private boolean[] fileWritten = null;
    private PdfxmlDetection[] pdfxmlDetection = null;

  }

  /**
   * Recorded only for attachments that were written; every other entry stays null.
   */
  private enum PdfxmlDetection {
    NO_PDF, PDF_WITHOUT_XML, PDF_CONTAINS_XML;
  }

}
