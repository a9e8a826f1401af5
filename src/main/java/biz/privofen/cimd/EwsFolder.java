package biz.privofen.cimd;

import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.property.complex.FolderId;
import microsoft.exchange.webservices.data.property.complex.Mailbox;
import microsoft.exchange.webservices.data.search.FindFoldersResults;
import microsoft.exchange.webservices.data.search.FolderView;

/**
 * Resolves an EWS folder below the inbox by its display name.
 */
public class EwsFolder {

    private static final Logger LOG = Logger.getLogger(EwsFolder.class.getName());

    private WellKnownFolderName rootFolderName;
    private FolderId id;
    private String displayName;

    /**
     * factory method: hidden constructor requires (potentially) exceptions
     *
     * @param service the related service
     * @param boxSmtpAddress optional: the corresponding Postfach address
     * @param subfolder optional: the folder below INBOX
     * @return the resolved folder
     * @throws Exception
     */
    public static EwsFolder inbox(ExchangeService service, String boxSmtpAddress, String subfolder) throws Exception {
        // The single-level variant passes no intermediate folder, so subfolder is searched
        // directly below the inbox.
        return new EwsFolder(service, boxSmtpAddress, null, subfolder);
    }

    /**
     * factory method: hidden constructor requires (potentially) exceptions
     *
     * @param service the related service
     * @param boxSmtpAddress optional: the corresponding Postfach address
     * @param boxFolder optional: the folder below INBOX
     * @param subfolder optional: the folder below boxFolder (or INBOX)
     * @return the resolved folder
     * @throws Exception
     */
    public static EwsFolder inbox(ExchangeService service, String boxSmtpAddress, String boxFolder, String subfolder) throws Exception {
        return new EwsFolder(service, boxSmtpAddress, boxFolder, subfolder);
    }

    /**
     * hidden constructor
     *
     * @param service the related service
     * @param boxSmtpAddress optional: the corresponding Postfach address
     * @param boxfolderName optional: the folder below INBOX
     * @param subfolderName optional: the folder below boxfolderName (or INBOX)
     * @throws Exception
     */
    private EwsFolder(ExchangeService service, String boxSmtpAddress, String boxfolderName, String subfolderName) throws Exception {
        // The root is always the inbox, and its enum name is used as the display name when no
        // subfolder is requested.
        this.rootFolderName = WellKnownFolderName.Inbox;
        this.id = null;
        this.displayName = null;

        FolderId boxRootFolderId;
        if (null == boxSmtpAddress) {
            // Without an address, the inbox of the mailbox behind the service credentials is used.
            boxRootFolderId = new FolderId(this.rootFolderName);
        } else {
            /**
             * alternative - using the inbox of the mailbox with the given SMTP address
             */
            Mailbox mailbox = new Mailbox(boxSmtpAddress);
            boxRootFolderId = new FolderId(this.rootFolderName, mailbox);
        }

        /* only root folder - otherwise search by name for now */
        FolderId rootFolderId;
        // A null, empty or whitespace-only boxfolderName means the inbox itself is the parent of
        // the subfolder search.
        if (null == boxfolderName || boxfolderName.trim().isEmpty()) {
            rootFolderId = boxRootFolderId;
        } else {
            FolderId x = null;
            // A single view of up to Integer.MAX_VALUE entries lists the folders below the inbox
            // in one call; names are compared exactly, case included.
            FindFoldersResults findFolders = service.findFolders(boxRootFolderId, new FolderView(Integer.MAX_VALUE));
            for (Folder folder : findFolders.getFolders()) {
                // There is no break, so if several folders share the name, the last one listed
                // wins.
                if (folder.getDisplayName().equals(boxfolderName)) {
                    x = folder.getId();
                }
            }
            // A missing intermediate folder aborts with IllegalStateException instead of falling
            // back to the inbox.
            if (null == x) {
                throw new IllegalStateException("cannot find folder: " + boxfolderName);
            } else {
                rootFolderId = x;
            }
        }

        /* only inbox folder - otherwise search by name for now */
        if (null == subfolderName || subfolderName.trim().isEmpty()) {
            // The display name is the enum name, or boxfolderName when rootFolderId came from it.
            this.id = rootFolderId;
            this.displayName = rootFolderId == boxRootFolderId ? this.rootFolderName.name() : boxfolderName;
        } else {
            /* has inbox folder with requested name? */
            FindFoldersResults findFolders = service.findFolders(rootFolderId, new FolderView(Integer.MAX_VALUE));
            // If no folder matches, this aborts like a missing intermediate folder.
            for (Folder folder : findFolders.getFolders()) {
                if (folder.getDisplayName().equals(subfolderName)) {
                    this.id = folder.getId();
                    this.displayName = folder.getDisplayName();
                }
            }
            if (null == this.id) {
                throw new IllegalStateException("cannot find folder: " + subfolderName);
            }
        }

        /* the point of return */
        LOG.info("folder assigned: " + this.displayName + " (boxSmtpAddress=" + boxSmtpAddress + ", subfolderName=" + subfolderName + ")");
    }

    /**
     * @return the id
     */
    public FolderId getId() {
        return id;
    }

    /**
     * @return the displayName
     */
    public String getDisplayName() {
        return displayName;
    }

}
