/*
 * STAND-IN, not Exchange: a small local replacement for an Exchange server (EWS) and for the
 * OAuth2 token service, for runs and tests of EwsDownload, EwsCleaner, EwsTaskExport, EwsUser and
 * OauthToken. Written from what these tools call and from ews-java-api's own sources.
 *
 * It answers only FindFolder, GetFolder, FindItem, GetItem, GetAttachment, MoveItem, DeleteItem
 * and GetUserOofSettings, computed from a folder on disk:
 *   <root>/<smtp address>/Inbox/<subfolders>   folders, each .eml file an item
 *   <root>/<smtp address>/Tasks/<subfolders>   task folders, each .eml file a task
 *   <root>/<smtp address>/oof.properties       state=Enabled|Disabled|Scheduled, start=, end= (ISO-8601)
 * Named MIME parts of an .eml are its file attachments, message/rfc822 parts its item attachments
 * (inline where their Content-Disposition says so), its Keywords header its categories. A request
 * without a Mailbox element works on the impersonated user, else on the default mailbox; a Mailbox
 * with a blank address gets an error response.
 * Any user name and password are taken; a Bearer token only if this process issued it (POST
 * .../token, client-credentials grant), else 401.
 *
 * Start: java -cp target/cimd.jar stubs/ExchangeStandIn.java <root> <port> <default mailbox>
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ExchangeStandIn {

    private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
    private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";

    private final Path root;
    private final String defaultMailbox;
    private final HttpServer server;
    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();
    private final Session session = Session.getInstance(new Properties());

    public static void main(String[] args) throws IOException {
        ExchangeStandIn standIn = start(Paths.get(args[0]), Integer.parseInt(args[1]), args[2]);
        System.out.println("Exchange stand-in: http://127.0.0.1:" + standIn.port() + "/EWS/Exchange.asmx (root " + standIn.root + ")");
        System.out.println("token address....: http://127.0.0.1:" + standIn.port() + "/{{tenant}}/oauth2/v2.0/token");
    }

    public static ExchangeStandIn start(Path root, int port, String defaultMailbox) throws IOException {
        return new ExchangeStandIn(root, port, defaultMailbox);
    }

    private ExchangeStandIn(Path root, int port, String defaultMailbox) throws IOException {
        this.root = root.toAbsolutePath();
        this.defaultMailbox = defaultMailbox;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this::handle);
        this.server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            byte[] request = exchange.getRequestBody().readAllBytes();
            // Any path ending in /token is treated as the token service, so the tenant segment of
            // the address is never checked, unlike the Microsoft identity platform, which rejects
            // an unknown tenant.
            if (exchange.getRequestURI().getPath().endsWith("/token")) {
                token(exchange, new String(request, StandardCharsets.UTF_8));
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (null != auth && auth.startsWith("Bearer ") && !issuedTokens.contains(auth.substring(7))) {
                send(exchange, 401, "text/plain", "unknown token");
                return;
            }
            String answer;
            int status = 200;
            try {
                answer = soap(request);
            } catch (Exception ex) {
                status = 500;
                answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"" + SOAP + "\"><s:Body><s:Fault>"
                        + "<faultcode>s:Server</faultcode><faultstring>" + esc(String.valueOf(ex)) + "</faultstring>"
                        + "</s:Fault></s:Body></s:Envelope>";
            }
            send(exchange, status, "text/xml; charset=utf-8", answer);
        }
    }

    private void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** OAuth2 client-credentials grant: a fresh token for a complete request, 400 otherwise. */
    private void token(HttpExchange exchange, String form) throws IOException {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (0 < eq) {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // Only the request method, the presence of client_id and client_secret, and the grant type
        // are checked. The secret's value and the scope parameter, which the v2.0 token endpoint
        // requires, are ignored.
        if (!"POST".equals(exchange.getRequestMethod()) || isEmpty(values.get("client_id"))
                || isEmpty(values.get("client_secret")) || !"client_credentials".equals(values.get("grant_type"))) {
            send(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        // expires_in is only reported: an issued token stays valid for as long as this process
        // runs, whereas real access tokens expire.
        send(exchange, 200, "application/json", "{\"token_type\":\"Bearer\",\"expires_in\":3599,\"access_token\":\"" + token + "\"}");
    }

    private static boolean isEmpty(String value) {
        return null == value || value.isEmpty();
    }

    // ---- SOAP

    private String soap(byte[] request) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request));
        Element body = first(doc.getDocumentElement(), SOAP, "Body");
        Element op = children(body).get(0);
        Element impersonation = first(doc.getDocumentElement(), TYPES, "SmtpAddress");
        String box = null == impersonation ? defaultMailbox : impersonation.getTextContent().trim();

        String name = op.getLocalName();
        String answer;
        Element address = first(op, TYPES, "EmailAddress");
        if (null != address && address.getTextContent().isBlank()) {
            // a Mailbox element names a mailbox only by its address
            answer = error(name, "ErrorMissingEmailAddress", "mailbox without an email address");
        } else switch (name) {
            case "FindFolder" -> answer = findFolder(op, box);
            case "GetFolder" -> answer = getFolder(op, box);
            case "FindItem" -> answer = findItem(op, box);
            case "GetItem" -> answer = getItem(op);
            case "GetAttachment" -> answer = getAttachment(op);
            case "MoveItem" -> answer = moveItem(op, box);
            case "DeleteItem" -> answer = deleteItem(op);
            case "GetUserOofSettingsRequest" -> {
                return envelope(oof(op));
            }
            default -> throw new IllegalArgumentException("operation not supported: " + name);
        }
        return envelope("<m:" + name + "Response><m:ResponseMessages>" + answer + "</m:ResponseMessages></m:" + name + "Response>");
    }

    private String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"" + SOAP + "\" xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\">"
                + "<s:Header><t:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\"/></s:Header>"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    private static String ok(String name, String inner) {
        return "<m:" + name + "ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + inner
                + "</m:" + name + "ResponseMessage>";
    }

    private static String error(String name, String code, String text) {
        return "<m:" + name + "ResponseMessage ResponseClass=\"Error\"><m:MessageText>" + esc(text) + "</m:MessageText>"
                + "<m:ResponseCode>" + code + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:" + name
                + "ResponseMessage>";
    }

    // ---- folders

    /** A DistinguishedFolderId (inbox, tasks, root) of the named or current mailbox, or a FolderId. */
    private Path folder(Element id, String box) {
        if ("FolderId".equals(id.getLocalName())) {
            return root.resolve(decode(id.getAttribute("Id")));
        }
        Element address = first(id, TYPES, "EmailAddress");
        String mailbox = null == address ? box : address.getTextContent().trim();
        String well = id.getAttribute("Id");
        Path dir = root.resolve(mailbox);
        return switch (well) {
            case "inbox" -> dir.resolve("Inbox");
            case "tasks" -> dir.resolve("Tasks");
            // root and msgfolderroot are the same directory here, while in Exchange the message
            // folder root is a child of root. Any other distinguished folder, such as
            // deleteditems, ends in a SOAP fault.
            case "root", "msgfolderroot" -> dir;
            default -> throw new IllegalArgumentException("folder not supported: " + well);
        };
    }

    private boolean isTasks(Path path) {
        Path rel = root.relativize(path);
        return 1 < rel.getNameCount() && "Tasks".equals(rel.getName(1).toString());
    }

    private String folderXml(Path dir) throws IOException {
        String element = isTasks(dir) ? "TasksFolder" : "Folder";
        long items;
        long folders;
        try (Stream<Path> list = Files.list(dir)) {
            List<Path> all = list.toList();
            items = all.stream().filter(this::isItem).count();
            folders = all.stream().filter(Files::isDirectory).count();
        }
        // ChangeKey is always 1, whereas Exchange gives a new change key after each change to a
        // folder or item.
        return "<t:" + element + "><t:FolderId Id=\"" + id(dir) + "\" ChangeKey=\"1\"/>"
                + "<t:FolderClass>" + (isTasks(dir) ? "IPF.Task" : "IPF.Note") + "</t:FolderClass>"
                + "<t:DisplayName>" + esc(dir.getFileName().toString()) + "</t:DisplayName>"
                + "<t:TotalCount>" + items + "</t:TotalCount><t:ChildFolderCount>" + folders + "</t:ChildFolderCount>"
                + "</t:" + element + ">";
    }

    private String findFolder(Element op, String box) throws IOException {
        boolean deep = "Deep".equals(op.getAttribute("Traversal"));
        StringBuilder sb = new StringBuilder();
        for (Element parentId : children(first(op, MESSAGES, "ParentFolderIds"))) {
            Path parent = folder(parentId, box);
            if (!Files.isDirectory(parent)) {
                sb.append(error("FindFolder", "ErrorFolderNotFound", "folder not found: " + parent));
                continue;
            }
            List<Path> found;
            try (Stream<Path> walk = deep ? Files.walk(parent) : Files.list(parent)) {
                found = walk.filter(p -> !p.equals(parent) && Files.isDirectory(p)).sorted().toList();
            }
            StringBuilder folders = new StringBuilder();
            for (Path p : found) {
                folders.append(folderXml(p));
            }
            sb.append(ok("FindFolder", "<m:RootFolder TotalItemsInView=\"" + found.size() + "\" IncludesLastItemInRange=\"true\">"
                    + "<t:Folders>" + folders + "</t:Folders></m:RootFolder>"));
        }
        return sb.toString();
    }

    private String getFolder(Element op, String box) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Element id : children(first(op, MESSAGES, "FolderIds"))) {
            Path dir = folder(id, box);
            sb.append(Files.isDirectory(dir) ? ok("GetFolder", "<m:Folders>" + folderXml(dir) + "</m:Folders>")
                    : error("GetFolder", "ErrorFolderNotFound", "folder not found: " + dir));
        }
        return sb.toString();
    }

    // ---- items

    private boolean isItem(Path p) {
        return Files.isRegularFile(p) && p.getFileName().toString().toLowerCase().endsWith(".eml");
    }

    private String findItem(Element op, String box) throws Exception {
        Element view = first(op, MESSAGES, "IndexedPageItemView");
        int offset = null == view || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
        int max = null == view || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE
                : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        StringBuilder sb = new StringBuilder();
        for (Element parentId : children(first(op, MESSAGES, "ParentFolderIds"))) {
            Path parent = folder(parentId, box);
            if (!Files.isDirectory(parent)) {
                sb.append(error("FindItem", "ErrorFolderNotFound", "folder not found: " + parent));
                continue;
            }
            List<Path> all;
            try (Stream<Path> list = Files.list(parent)) {
                // Restriction, SortOrder and the requested shape are ignored: items come in
                // file-name order and always with the same fields.
                all = list.filter(this::isItem).sorted().toList();
            }
            int end = (int) Math.min(all.size(), (long) offset + max);
            StringBuilder items = new StringBuilder();
            for (int i = offset; i < end; i++) {
                items.append(itemXml(all.get(i), false));
            }
            sb.append(ok("FindItem", "<m:RootFolder IndexedPagingOffset=\"" + Math.max(end, offset) + "\" TotalItemsInView=\"" + all.size()
                    + "\" IncludesLastItemInRange=\"" + (end >= all.size()) + "\"><t:Items>" + items + "</t:Items></m:RootFolder>"));
        }
        return sb.toString();
    }

    private String getItem(Element op) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Element id : children(first(op, MESSAGES, "ItemIds"))) {
            Path file = root.resolve(decode(id.getAttribute("Id")));
            sb.append(isItem(file) ? ok("GetItem", "<m:Items>" + itemXml(file, true) + "</m:Items>")
                    : error("GetItem", "ErrorItemNotFound", "item not found"));
        }
        return sb.toString();
    }

    private MimeMessage read(Path file) throws Exception {
        try (InputStream in = Files.newInputStream(file)) {
            return new MimeMessage(session, in);
        }
    }

    private String itemXml(Path file, boolean full) throws Exception {
        return messageXml(read(file), isTasks(file) ? "Task" : "Message", id(file), rel(file), full);
    }

    /**
     * One item: its id (when it has one), subject, date, attachments flag and, in full, the MIME
     * content, body, attachments and categories. Attachment ids extend attachmentBase with the
     * part's position.
     */
    private String messageXml(MimeMessage msg, String element, String itemId, String attachmentBase, boolean full) throws Exception {
        List<Part> attachments = attachments(msg);
        StringBuilder sb = new StringBuilder("<t:").append(element).append(">");
        if (full) {
            ByteArrayOutputStream mime = new ByteArrayOutputStream();
            msg.writeTo(mime);
            sb.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(mime.toByteArray())).append("</t:MimeContent>");
        }
        if (null != itemId) {
            sb.append("<t:ItemId Id=\"").append(itemId).append("\" ChangeKey=\"1\"/>");
        }
        sb.append("<t:Subject>").append(esc(null == msg.getSubject() ? "" : msg.getSubject())).append("</t:Subject>");
        if (full) {
            String[] body = body(msg);
            sb.append("<t:Body BodyType=\"").append(body[0]).append("\">").append(esc(body[1])).append("</t:Body>");
            sb.append("<t:Attachments>");
            for (int i = 0; i < attachments.size(); i++) {
                sb.append(attachmentXml(attachments.get(i), attachmentBase + (attachmentBase.contains("#") ? "." : "#") + i, false));
            }
            sb.append("</t:Attachments>");
        }
        Date date = null != msg.getReceivedDate() ? msg.getReceivedDate() : msg.getSentDate();
        // A mail without a Date header gets the current time, so its DateTimeReceived changes from
        // request to request. utc also drops the milliseconds.
        sb.append("<t:DateTimeReceived>").append(utc(null == date ? new Date() : date)).append("</t:DateTimeReceived>");
        if (full) {
            sb.append("<t:Categories>");
            String keywords = msg.getHeader("Keywords", ",");
            if (null != keywords) {
                for (String category : keywords.split(",")) {
                    if (!category.isBlank()) {
                        sb.append("<t:String>").append(esc(category.trim())).append("</t:String>");
                    }
                }
            }
            sb.append("</t:Categories>");
        }
        sb.append("<t:HasAttachments>").append(!attachments.isEmpty()).append("</t:HasAttachments>");
        return sb.append("</t:").append(element).append(">").toString();
    }

    private static String utc(Date date) {
        return DateTimeFormatter.ISO_INSTANT.format(Instant.ofEpochMilli(date.getTime() / 1000 * 1000));
    }

    /** The first HTML part as HTML, else the first text part as Text. */
    private String[] body(Part part) throws Exception {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            String[] text = null;
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart child = mp.getBodyPart(i);
                if (null == child.getFileName() && !child.isMimeType("message/rfc822")) {
                    String[] found = body(child);
                    if ("HTML".equals(found[0])) {
                        return found;
                    }
                    text = null == text && !found[1].isEmpty() ? found : text;
                }
            }
            return null == text ? new String[] { "Text", "" } : text;
        }
        if (part.isMimeType("text/html")) {
            return new String[] { "HTML", (String) part.getContent() };
        }
        if (part.isMimeType("text/*")) {
            return new String[] { "Text", (String) part.getContent() };
        }
        return new String[] { "Text", "" };
    }

    /** Named parts and message/rfc822 parts, depth first; an attached message is not entered. */
    private List<Part> attachments(Part part) throws Exception {
        List<Part> found = new ArrayList<>();
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart child = mp.getBodyPart(i);
                if (child.isMimeType("message/rfc822") || (null != child.getFileName() && !child.isMimeType("multipart/*"))) {
                    found.add(child);
                } else {
                    found.addAll(attachments(child));
                }
            }
        }
        return found;
    }

    private String attachmentXml(Part part, String rel, boolean withContent) throws Exception {
        String id = "<t:AttachmentId Id=\"" + encode(rel) + "\"/>";
        if (part.isMimeType("message/rfc822")) {
            MimeMessage inner = (MimeMessage) part.getContent();
            String name = null != part.getFileName() ? part.getFileName() : inner.getSubject();
            return "<t:ItemAttachment>" + id + "<t:Name>" + esc(null == name ? "" : name) + "</t:Name>"
                    + "<t:ContentType>message/rfc822</t:ContentType><t:IsInline>" + inline(part) + "</t:IsInline>"
                    + (withContent ? messageXml(inner, "Message", null, rel, true) : "") + "</t:ItemAttachment>";
        }
        byte[] content;
        try (InputStream in = part.getInputStream()) {
            content = in.readAllBytes();
        }
        return "<t:FileAttachment>" + id + "<t:Name>" + esc(part.getFileName()) + "</t:Name>"
                + "<t:ContentType>" + esc(part.getContentType().replaceAll(";.*", "").trim()) + "</t:ContentType>"
                + "<t:Size>" + content.length + "</t:Size><t:IsInline>" + inline(part) + "</t:IsInline>"
                + (withContent ? "<t:Content>" + Base64.getEncoder().encodeToString(content) + "</t:Content>" : "")
                + "</t:FileAttachment>";
    }

    private static boolean inline(Part part) throws Exception {
        return Part.INLINE.equalsIgnoreCase(part.getDisposition());
    }

    /** "<item path>#2.0": attachment 0 of the message attached as attachment 2. */
    private String getAttachment(Element op) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Element id : children(first(op, MESSAGES, "AttachmentIds"))) {
            String rel = decode(id.getAttribute("Id"));
            String[] parts = rel.split("#");
            Path file = root.resolve(parts[0]);
            if (!isItem(file) || 2 != parts.length) {
                sb.append(error("GetAttachment", "ErrorItemNotFound", "attachment not found"));
                continue;
            }
            Part part = read(file);
            for (String index : parts[1].split("\\.")) {
                Part holder = part.isMimeType("message/rfc822") ? (Part) part.getContent() : part;
                part = attachments(holder).get(Integer.parseInt(index));
            }
            sb.append(ok("GetAttachment", "<m:Attachments>" + attachmentXml(part, rel, true) + "</m:Attachments>"));
        }
        return sb.toString();
    }

    private String moveItem(Element op, String box) throws Exception {
        Path target = folder(children(first(op, MESSAGES, "ToFolderId")).get(0), box);
        StringBuilder sb = new StringBuilder();
        for (Element id : children(first(op, MESSAGES, "ItemIds"))) {
            Path file = root.resolve(decode(id.getAttribute("Id")));
            if (!isItem(file) || !Files.isDirectory(target)) {
                sb.append(error("MoveItem", "ErrorItemNotFound", "item or folder not found"));
                continue;
            }
            Path moved = target.resolve(file.getFileName());
            for (int n = 1; Files.exists(moved); n++) {
                moved = target.resolve(n + "_" + file.getFileName());
            }
            Files.move(file, moved);
            String element = isTasks(moved) ? "Task" : "Message";
            sb.append(ok("MoveItem", "<m:Items><t:" + element + "><t:ItemId Id=\"" + id(moved) + "\" ChangeKey=\"1\"/></t:" + element + "></m:Items>"));
        }
        return sb.toString();
    }

    private String deleteItem(Element op) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Element id : children(first(op, MESSAGES, "ItemIds"))) {
            Path file = root.resolve(decode(id.getAttribute("Id")));
            // The DeleteType attribute is ignored and the file is removed at once, even where
            // Exchange would move it to Deleted Items or keep it recoverable.
            sb.append(isItem(file) && Files.deleteIfExists(file) ? ok("DeleteItem", "")
                    : error("DeleteItem", "ErrorItemNotFound", "item not found"));
        }
        return sb.toString();
    }

    private String oof(Element op) throws IOException {
        Path file = root.resolve(first(op, TYPES, "Address").getTextContent().trim()).resolve("oof.properties");
        Properties props = new Properties();
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                props.load(in);
            }
        }
        // Without oof.properties the state is Disabled with fixed dates in 2000, and both reply
        // messages are always empty.
        String start = props.getProperty("start", "2000-01-01T00:00:00Z");
        String end = props.getProperty("end", "2000-01-02T00:00:00Z");
        return "<m:GetUserOofSettingsResponse><m:ResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode></m:ResponseMessage>"
                + "<t:OofSettings><t:OofState>" + esc(props.getProperty("state", "Disabled")) + "</t:OofState>"
                + "<t:ExternalAudience>All</t:ExternalAudience><t:Duration><t:StartTime>" + esc(start) + "</t:StartTime>"
                + "<t:EndTime>" + esc(end) + "</t:EndTime></t:Duration>"
                + "<t:InternalReply><t:Message/></t:InternalReply><t:ExternalReply><t:Message/></t:ExternalReply></t:OofSettings>"
                + "<m:AllowExternalOof>All</m:AllowExternalOof></m:GetUserOofSettingsResponse>";
    }

    // ---- helpers

    /** The path below the root, with "/" between its names. */
    private String rel(Path path) {
        return root.relativize(path).toString().replace('\\', '/');
    }

    private String id(Path path) {
        return encode(rel(path));
    }

    private static String encode(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String id) {
        return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
    }

    private static Element first(Element parent, String ns, String name) {
        NodeList list = parent.getElementsByTagNameNS(ns, name);
        return 0 == list.getLength() ? null : (Element) list.item(0);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        if (null != parent) {
            for (var n = parent.getFirstChild(); null != n; n = n.getNextSibling()) {
                if (n instanceof Element e) {
                    list.add(e);
                }
            }
        }
        return list;
    }

    private static String esc(String text) {
        return null == text ? "" : text.chars().mapToObj(c -> switch (c) {
            case '<' -> "&lt;";
            case '>' -> "&gt;";
            case '&' -> "&amp;";
            case '"' -> "&quot;";
            default -> String.valueOf((char) c);
        }).collect(Collectors.joining());
    }
}
