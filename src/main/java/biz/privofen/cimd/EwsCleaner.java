/*
 * Deletes email messages from an Exchange mailbox folder once a database query confirms their
 * matching attachments. main reads the command line and startTool picks OAuth2 or
 * username/password login, then drives an EwsCleaner in a fixed order: open,
 * setAttachmentFilterFilename, setCheckerQuery, and only then cleanIn. cleanIn pages through the
 * folder and tests each file attachment name against the filter regex. For each hit it fills
 * placeholders into the checker SQL and runs it. A message is hard-deleted only when at least one
 * attachment was confirmed and nothing caused it to be kept. The instance state shared across
 * these calls is the service, the filter and the checker query pair.
 */
package biz.privofen.cimd;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.PropertySet;
import microsoft.exchange.webservices.data.core.enumeration.misc.ConnectingIdType;
import microsoft.exchange.webservices.data.core.enumeration.misc.ExchangeVersion;
import microsoft.exchange.webservices.data.core.enumeration.property.BasePropertySet;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceRequestException;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.EmailMessageSchema;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ImpersonatedUserId;
import microsoft.exchange.webservices.data.property.complex.Attachment;
import microsoft.exchange.webservices.data.property.complex.AttachmentCollection;
import microsoft.exchange.webservices.data.property.complex.FileAttachment;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

public class EwsCleaner
{
    private static final Logger LOG = Logger.getLogger (EwsCleaner.class.getName ());
    
    /**
     * Declares every option with its help text and gives "folder" the default "wartend". The
     * attachment, cfg and sql options are required, while login details stay optional because
     * startTool decides which are needed.
     */
    public static void main (String[] args) throws Exception
    {
        ArgsProcessor proc = ArgsProcessor
            .createFor ("EwsCleaner [options] -user=<user> -pass=<password> -attachment=<attachment_filter> -cfg=<path/to/config.file> -sql=<checker_sql>", args)
            .withOptional ("oauth2", ArgsProcessor.ArgType.ONOFF,     "Anmeldung per OAuth2")
            .withOptional ("user",   ArgsProcessor.ArgType.ABC,       "Der Benutzername für die Anmeldung am EWS")
            .withOptional ("pass",   ArgsProcessor.ArgType.ABC,       "Das Passwort für die Anmeldungn am EWS")
            .withOptional ("box",    ArgsProcessor.ArgType.ABC,       "Postfach beim EWS")
                .withOptional ("impersonated", ArgsProcessor.ArgType.ABC,      "Identität, die angenommen wird")
            .withOptional ("folder", ArgsProcessor.ArgType.ABC,       "Der Ordner beim EWS wird bereinigt")
                .useWhenMissing ("folder", "wartend")
            .withRequired ("attachment", ArgsProcessor.ArgType.ABC,   "Ein Filter-RegEx für Anhänge")
            .withRequired ("cfg",    ArgsProcessor.ArgType.ABC,       "Der Pfad zur Config-Datei für die Datenbank-Konfiguration")
            .withRequired ("sql",    ArgsProcessor.ArgType.ABC,       "Eine SQL-Abfrage zur Absicherung")
            .build (System.out);
        // When the processor reports that help was shown, the tool stops with status 0 before any
        // login or connection.
        if (proc.hasHelpBeenShown ())
            System.exit (0);
        else
            startTool (proc);
    }
    
    private static void startTool (ArgsProcessor proc) throws Exception
    {
        String username = proc.getString ("user");
        String box      = proc.getString ("box");
        /* a missing option reads as "", but the check below and EwsFolder expect null */
        username = username.isEmpty () ? null : username;
        box      = box.isEmpty ()      ? null : box;
        // The token stays null for password login, and that nullness later selects both the open
        // overload and the "oauth2" label.
        OauthToken.Data token = null;
        // OAuth2 wins whenever it is switched on, so a username given alongside it is not used for
        // login and the password option is never read.
        if (proc.getBoolean ("oauth2"))
        {
            token = OauthToken.createToken ().getData ();
        }
        else 
        if (null == username)
        {
            // Without OAuth2 a username is required, but an empty password is not rejected here.
            throw new IllegalStateException ("one option must be set: username or oauth2");
        }
        final String authInfo = createAuthInfo (username, box, token);
        
        final CimailConfig cfg = CimailConfig.getDefault ();
        final String eurl = cfg.getString (CimailConfig.EWS_URL);
        
        System.out.println ("=====  EWS-CLEANER  =====");
        final String impersonated      = proc.getString ("impersonated");
        final String folder            = proc.getString ("folder");
        final String attachmentFilter  = proc.getString ("attachment");
        final String cfgPath           = proc.getString ("cfg");
        final String checkerSql        = takeQueryFromParam ("CHECKER-SQL", proc.getString ("sql"));
        System.out.println ("[" + authInfo + "] " + eurl);
        
        final EwsCleaner x = new EwsCleaner (eurl);
        if (null != token)
        {
            x.open (token,    impersonated);
        }
        else
        {
            final String password          = proc.getString ("pass");
            x.open (username, password,       impersonated);
        }
        // These setters must run before cleanIn, which reads attachmentFilter and indexes
        // checkerQuery directly.
        x.setAttachmentFilterFilename (attachmentFilter);
        x.setCheckerQuery (cfgPath, checkerSql);
        x.cleanIn (box, folder);
        System.out.println ("=====  Finish. Bye!  =====");
    }
    
    /**
     * Builds the bracketed login label for the console line. For example, user "u1" with box "b1"
     * gives "u1][b1", which prints as "[u1][b1]". A token always yields "oauth2", whatever user or
     * box is set.
     */
    private static String createAuthInfo (String username, String box, OauthToken.Data token)
    {
        String x;
        if (null != token)
        {
            x = "oauth2";
        }
        else
        if (null != box && ! box.isEmpty ())
        {
            x = String.format ("%s][%s", username, box);
        }
        else
        if (null != username && ! username.isEmpty ())
        {
            x = username;
        }
        else
        {
            // Reached only with neither token nor a non-empty username, which startTool itself
            // does not let through.
            x = "???";
        }
        return x;
    }
    
    private static String takeQueryFromParam (String title, String value)
    {
        Objects.requireNonNull (value);
        String x;
        if (value.startsWith ("file://"))
        {
            File f = new File (value.substring (7));
            if (f.exists ())
            {
                ResourceText sqlResource = ResourceText.fromFile (f);
                x = sqlResource.text ();
                System.out.println ("----- " + title + " \"" + f.getAbsolutePath () + "\" -----");
                System.out.println (x);
                System.out.println ("----- EOF -----");
            }
            else
            {
                throw new IllegalArgumentException ("Fehler: Datei \"" + value + "\" existiert nicht.");
            }
        }
        else
        {
            System.out.println (title + " \"" + value + "\"");
            x = value;
        }
        return x;
    }
    
    /**
     * The endpoint is fixed at construction, while service stays null until an open overload has
     * run.
     */
    private final String url;
    private ExchangeService service = null;
    private String attachmentFilter = null;
    /**
     * Holds two entries, index 0 the database config path and index 1 the SQL template with ##
     * placeholders.
     */
    private String[] checkerQuery = null;

    private EwsCleaner (String url)
    {
        this.url = url;
    }
    
    /**
     * Convenience overload for password login without impersonation.
     */
    public void open (String username, String password) throws URISyntaxException
    {
        open (username, password, null);
    }
    
    public void open (String username, String password, String impersonated) throws URISyntaxException
    {
        final ExchangeCredentials credentials = new WebCredentials (username, password);
        open (credentials, impersonated);
    }
    
    /**
     * The token's text is sent as bearer credentials in place of user and password.
     */
    public void open (OauthToken.Data token, String impersonated) throws URISyntaxException, IOException
    {
        final ExchangeCredentials credentials = new BearerTokenCredentials (token.getText ());
        open (credentials, impersonated);
    }

    /**
     * The server version comes from the config. Null keeps the library's default, and any other
     * value must spell an ExchangeVersion constant exactly or valueOf throws
     * IllegalArgumentException. Impersonation, by SMTP address, is set only for a non-blank value.
     * Calling open again replaces the service.
     */
    public void open (ExchangeCredentials credentials, String impersonated) throws URISyntaxException
    {
        final String version = CimailConfig.getDefault ().getString (CimailConfig.EXCHANGE_SERVER_VERSION);
        if (null == version)
            service = new ExchangeService ();
        else
            service = new ExchangeService (ExchangeVersion.valueOf (version));

        service.setUrl (new URI (url));
        service.setCredentials (credentials);
        if (null != impersonated && 0 < impersonated.trim ().length ())
        {
            service.setImpersonatedUserId (new ImpersonatedUserId (ConnectingIdType.SmtpAddress, impersonated));
        }
        
        LOG.info ("service connected, url=" + url + ", impersonated=" + impersonated + ", version=" + service.getRequestedServerVersion ());
    }

    /**
     * Walks the folder page by page and decides per message whether to hard-delete it. Load
     * failures are printed and skipped rather than thrown, so one bad message does not stop the
     * run.
     */
    public void cleanIn (String box, String folderName) throws Exception
    {
        EwsFolder ewsFolder = EwsFolder.inbox (service, box, folderName);
        
        System.out.println ("folder.....: " + ewsFolder.getDisplayName ());
        
        // One database configuration, read from the cfg path, is reused for every checker query in
        // this run.
        DatabaseConfig db = new DatabaseConfig (checkerQuery[0]);
        System.out.println ("db.driver..: " + db.driver);
        System.out.println ("db.url.....: " + db.url);
        // Counts every item seen across all pages, including non-email items and messages that
        // failed to load. Plus one, it becomes the 1-based ##MESSAGE_COUNT## value.
        int messageIndex = 0;

        /* pages of 50 items; the offset advances only past the items still in the folder */
        final ItemView view = new ItemView (50);
        FindItemsResults<Item> findResults;
        do
        {
            int deleted = 0;
            // A folder without an id falls back to the well-known Inbox.
            if (null == ewsFolder.getId ())
            {
                findResults = service.findItems (WellKnownFolderName.Inbox, view);
            }
            else
            {
                findResults = service.findItems (ewsFolder.getId (), view);
            }
            for (final Item item : findResults.getItems ())
            {
                if (item instanceof EmailMessage)
                {
                    final EmailMessage emailMessage = (EmailMessage) item;
                    
                    try
                    {
                        // MimeContent and Attachments are requested explicitly so the attachment
                        // collection below is populated.
                        emailMessage.load (new PropertySet (BasePropertySet.FirstClassProperties, ItemSchema.MimeContent, EmailMessageSchema.Attachments));
                        
                        System.out.print ("message \"" + emailMessage.getSubject () + "\"");
                        if (emailMessage.getHasAttachments ())
                        {
                            AttachmentCollection attachments = emailMessage.getAttachments ();
                            
                            /* Attachments analysieren */
                            boolean deleteMessage = true;
                            // Only a confirmed match sets this flag, while deleteMessage is
                            // cleared by any rejected or unloadable attachment. Non-file
                            // attachments and names the filter misses touch neither flag.
                            boolean foundAttachemt = false;
                            for (int i = 0; i < attachments.getCount (); i++)
                            {
                                final Attachment attachment = attachments.getPropertyAtIndex (i);
                                
                                if (attachment instanceof FileAttachment)
                                {
                                    final FileAttachment fileAttachment = (FileAttachment) attachment;
                                    
                                    try
                                    {
                                        fileAttachment.load ();
                                        
                                        final String filename = fileAttachment.getName ();
                                        
                                        // find() accepts a match anywhere in the name, so "\.pdf$"
                                        // matches "x.pdf" without anchoring the start.
                                        final Pattern p = Pattern.compile (attachmentFilter);
                                        final Matcher m = p.matcher (filename);
                                        if (m.find ())
                                        {
                                            System.out.println (filename);
                                            
                                            final Map<String,String> sqlValues = new HashMap<> ();
                                            
                                            // Placeholder values are kept per attachment, so one
                                            // attachment's values never leak into the next query.
                                            takeValue (sqlValues, "##FILENAME##", filename);

                                            // The received date is formatted in the JVM's default
                                            // time zone, so a message received near midnight UTC
                                            // can get a different date on another host.
                                            SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd");
                                            Date received = emailMessage.getDateTimeReceived ();
                                            takeValue (sqlValues, "##DATE_RECEIVED##", sdf.format (received));
                                            
                                            takeValue (sqlValues, "##MESSAGE_COUNT##", String.valueOf (messageIndex + 1));
                                            
                                            // Group 0 is the matched substring, not necessarily
                                            // the whole name. For example, "(\d+)_(\w+)\.pdf" on
                                            // "123_abc.pdf" gives FILENAME_0 "123_abc.pdf",
                                            // FILENAME_1 "123" and FILENAME_2 "abc".
                                            for (int g = 0; g <= m.groupCount (); g++)
                                            {
                                                takeValue (sqlValues, String.format ("##FILENAME_%d##", g), m.group (g));
                                            }
                                            String sql = resolvePatterns (checkerQuery[1], sqlValues);
                                            // Carriage returns and line feeds print as literal \r
                                            // and \n, so multi-line SQL stays on one console line.
                                            System.out.println ("\t(SQL) " + sql.replaceAll ("\r", "\\\\r").replaceAll ("\n", "\\\\n"));
                                            boolean checkerResult = runChecker (db, sql);
                                            
                                            System.out.println ("\t(CHECK) " + checkerResult);
                                            if (checkerResult)
                                            {
                                                System.out.println ("lösche: " + filename);
                                                foundAttachemt = true;
                                            }
                                            else
                                            {
                                                System.out.println ("behalte: " + filename);
                                                deleteMessage = false;
                                            }
                                        }
                                    }
                                    catch (ServiceResponseException srex)
                                    {
                                        System.err.println ("*** cannot load attachment \"" + attachment.getName () + "\" ***");
                                        srex.printStackTrace ();
                                        /* an attachment that was not checked keeps the message */
                                        deleteMessage = false;
                                    }
                                }
                            }
                            
                            // For example, two matching attachments with one confirmed and one
                            // rejected keep the message. A message with no matching attachment at
                            // all is kept as well.
                            if (foundAttachemt && deleteMessage)
                            {
                                System.out.println (" remove from box");
                                // HardDelete removes the message permanently instead of moving it
                                // to Deleted Items, and the deleted count feeds the paging offset.
                                emailMessage.delete (DeleteMode.HardDelete);
                                deleted++;
                            }
                            else
                            {
                                System.out.println (" not complete in DMS");
                            }
                        }
                        else
                        {
                            System.out.println (" without attachments");
                        }
                    }
                    catch (ServiceRequestException sqex)
                    {
                        System.err.println ("*** cannot load message ***");
                        sqex.printStackTrace ();
                    }
                }
                else
                {
                    System.err.println ("(message " + (messageIndex + 1) + ") [item] unknown: " + item);
                }
                
                messageIndex++;
            }
            
            // Deleted items vanish from the folder, so the offset skips only the survivors. For
            // example, a page of 50 with 3 deleted moves the offset by 47, and adding the full 50
            // would skip 3 unseen messages.
            view.setOffset (view.getOffset () + findResults.getItems ().size () - deleted);
        }
        while (findResults.isMoreAvailable ());
    }
    
    /**
     * Records one placeholder value and echoes it, giving a console trace of every substitution.
     */
    private void takeValue (Map<String,String> map, String key, String value)
    {
        map.put (key, value);
        System.out.println ("\t" + key + " " + value);
    }
    
    /**
     * Replaces each placeholder as plain text, not as a regex. The keys never contain one another,
     * so the HashMap's iteration order does not change the result. For example, a value of O'Brien
     * is inserted as O''Brien.
     */
    private String resolvePatterns (String queryWithPatterns, Map<String,String> sqlValues)
    {
        String x = queryWithPatterns;
        for (Map.Entry<String,String> e : sqlValues.entrySet ())
        {
            /* single quotes are doubled so values cannot leave an SQL string literal; a group that
               took no part in the match gives "" */
            final String value = e.getValue ();
            x = x.replace (e.getKey (), null == value ? "" : value.replace ("'", "''"));
        }
        return x;
    }
    
    /**
     * Opens a fresh command per check and answers true only when the first column read is above
     * zero. The result stays false if useResult is never called. AtomicBoolean gives the anonymous
     * class a mutable holder, since it may capture only effectively final locals.
     */
    private boolean runChecker (final DatabaseConfig db, final String sql)
    {
        final DatabaseCommand cmd = new DatabaseCommand (db);
        final AtomicBoolean result = new AtomicBoolean (false);
        
        cmd.execute (new DatabaseCommand.Query ()
            {
                @Override
                public String getSql ()
                {
                    return sql;
                }

                @Override
                public void useResult (ResultSet rs) throws SQLException
                {
                    // JDBC's getInt returns 0 for SQL NULL, so a NULL count counts as not
                    // confirmed.
                    int x = rs.getInt (1);
                    result.set (0 < x);
                }
            }
        );
        
        return result.get ();
    }
    
    /**
     * Stored as raw text and compiled in cleanIn for each attachment, so invalid syntax surfaces
     * there as a PatternSyntaxException.
     */
    public void setAttachmentFilterFilename (String value)
    {
        attachmentFilter = value;
    }
    
    /**
     * Both parts are required, and a null fails here with NullPointerException rather than later
     * inside cleanIn.
     */
    public void setCheckerQuery (String cfg, String query)
    {
        checkerQuery = new String[] { Objects.requireNonNull (cfg) , Objects.requireNonNull (query)};
    }
}
