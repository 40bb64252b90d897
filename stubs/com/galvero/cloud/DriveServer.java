// Stand-in for the Google Drive v3 REST server (www.googleapis.com/drive/v3), which can't be
// reached here. It serves, on loopback, the calls GDriveProvider, ConnectBackupProviderFragment
// and DownloadPhotosService make through google-api-services-drive (about, files list / create
// with resumable upload / get and media download / update / delete) plus the thumbnail links it
// hands out, keeping every account's files as real files in a folder. The app reaches it when the
// system property galvero.drive.url holds the URL start() returns (the Drive builders' root URL).
package com.galvero.cloud;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

/**
 * Layout of the folder given to start: accounts.json (each account's token, user id and My Drive
 * root id), meta/&lt;id&gt;.json (each file's or folder's metadata) and content/&lt;id&gt; (each file's
 * bytes). Ids never change; a file keeps its id when renamed or moved.
 */
public class DriveServer {

    private static final String FOLDER_MIME = "application/vnd.google-apps.folder";
    /** Storage limit of a free Google account (15 GB). */
    private static final long STORAGE_LIMIT = 15L * 1024 * 1024 * 1024;
    private static final String API = "/drive/v3/";
    private static final String UPLOAD = "/upload/drive/v3/files";
    private static final String THUMBNAILS = "/thumbnails/";
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Object mLock = new Object();

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private File mFolder;
    private File mMetaDir;
    private File mContentDir;
    private File mUploadDir;
    private String mUrl;
    private Map<String, AccountRecord> mAccounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> mFiles = new LinkedHashMap<>();
    private final Map<String, UploadSession> mUploads = new HashMap<>();

    private static class AccountRecord {
        String token;
        String userId;
        String rootId;
    }

    private static class UploadSession {
        String owner;
        JsonObject metadata;
        String contentType;
        long total;
        File data;
    }

    /**
     * Starts serving the accounts kept in folder and returns the root URL to give
     * Drive.Builder#setRootUrl, e.g. "http://127.0.0.1:41234/".
     */
    public synchronized String start(File folder) throws IOException {
        if (mServer != null) {
            return mUrl;
        }
        mFolder = folder;
        mMetaDir = mkdirs(new File(folder, "meta"));
        mContentDir = mkdirs(new File(folder, "content"));
        mUploadDir = mkdirs(new File(folder, "uploads"));
        Map<String, AccountRecord> accounts = readJson(new File(folder, "accounts.json"),
                new TypeToken<LinkedHashMap<String, AccountRecord>>() {}.getType());
        mAccounts = accounts != null ? accounts : new LinkedHashMap<String, AccountRecord>();
        mFiles.clear();
        File[] metas = mMetaDir.listFiles();
        if (metas != null) {
            for (File meta : metas) {
                if (meta.getName().endsWith(".json")) {
                    JsonObject file = readJson(meta, JsonObject.class);
                    mFiles.put(file.get("id").getAsString(), file);
                }
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        String host = loopback.getHostAddress();
        mUrl = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + mServer.getAddress().getPort() + "/";
        return mUrl;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    public synchronized String getUrl() {
        return mUrl;
    }

    /**
     * Signs a Google account up (or in again) and returns its OAuth access token, the token Play
     * services' GoogleAuthUtil.getToken hands to GoogleAccountCredential.
     */
    public String addAccount(String email) throws IOException {
        synchronized (mLock) {
            AccountRecord account = mAccounts.get(email);
            if (account == null) {
                account = new AccountRecord();
                account.token = "ya29." + randomString(64);
                StringBuilder userId = new StringBuilder("1");
                for (int i = 0; i < 20; i++) {
                    userId.append(mRandom.nextInt(10));
                }
                account.userId = userId.toString();
                account.rootId = newId();
                JsonObject root = new JsonObject();
                root.addProperty("id", account.rootId);
                root.addProperty("name", "My Drive");
                root.addProperty("mimeType", FOLDER_MIME);
                root.add("parents", new JsonArray());
                root.addProperty("owner", email);
                root.addProperty("trashed", false);
                root.addProperty("createdTime", now());
                root.addProperty("modifiedTime", now());
                saveFile(root);
                mAccounts.put(email, account);
                writeJson(new File(mFolder, "accounts.json"), mAccounts);
            }
            return account.token;
        }
    }

    /** The account's Google user id (what GoogleSignInAccount.getId() gives), null if unknown. */
    public String getUserId(String email) {
        synchronized (mLock) {
            AccountRecord account = mAccounts.get(email);
            return account != null ? account.userId : null;
        }
    }

    /** The access token of a known account, null if the account was never added. */
    public String getToken(String email) {
        synchronized (mLock) {
            AccountRecord account = mAccounts.get(email);
            return account != null ? account.token : null;
        }
    }

    /** What the person sees in the account's My Drive: each folder ("a/") and file ("a/b"), sorted. */
    public List<String> paths(String email) {
        synchronized (mLock) {
            List<String> paths = new ArrayList<>();
            for (JsonObject file : mFiles.values()) {
                if (!email.equals(file.get("owner").getAsString()) || file.get("parents").getAsJsonArray().size() == 0) {
                    continue;
                }
                String path = file.get("name").getAsString() + (FOLDER_MIME.equals(file.get("mimeType").getAsString()) ? "/" : "");
                JsonObject parent = mFiles.get(file.get("parents").getAsJsonArray().get(0).getAsString());
                while (parent != null && parent.get("parents").getAsJsonArray().size() > 0) {
                    path = parent.get("name").getAsString() + "/" + path;
                    parent = mFiles.get(parent.get("parents").getAsJsonArray().get(0).getAsString());
                }
                paths.add(path);
            }
            java.util.Collections.sort(paths);
            return paths;
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null && "POST".equals(method)) {
                method = override.toUpperCase(Locale.ROOT);
            }
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);
            if ("GET".equals(method) && override != null) {
                // A GET too long for a URL arrives as a POST with its query in a form body.
                query.putAll(parseQuery(new String(body, StandardCharsets.UTF_8)));
                body = new byte[0];
            }
            synchronized (mLock) {
                if (path.startsWith(THUMBNAILS) && "GET".equals(method)) {
                    thumbnail(exchange, decode(path.substring(THUMBNAILS.length())));
                    return;
                }
                String owner = authorize(exchange);
                if (owner == null) {
                    sendError(exchange, 401, "authError", "Invalid Credentials", "header", "Authorization");
                    return;
                }
                route(exchange, method, path, query, body, owner);
            }
        } catch (DriveError e) {
            sendError(exchange, e.code, e.reason, e.getMessage(), e.locationType, e.location);
        } catch (Exception e) {
            sendError(exchange, 500, "backendError", String.valueOf(e), null, null);
        } finally {
            exchange.close();
        }
    }

    private void route(HttpExchange exchange, String method, String path, Map<String, String> query,
                       byte[] body, String owner) throws IOException {
        if (path.equals(API + "about") && "GET".equals(method)) {
            sendJson(exchange, 200, about(owner));
        } else if (path.equals(API + "files") && "GET".equals(method)) {
            sendJson(exchange, 200, list(owner, query));
        } else if (path.equals(API + "files") && "POST".equals(method)) {
            JsonObject file = create(owner, jsonBody(body), null, null);
            sendJson(exchange, 200, describe(file));
        } else if (path.equals(UPLOAD) && ("POST".equals(method) || "PUT".equals(method))) {
            upload(exchange, method, query, body, owner);
        } else if (path.startsWith(API + "files/")) {
            String id = decode(path.substring((API + "files/").length()));
            JsonObject file = find(owner, id);
            if ("GET".equals(method) && "media".equals(query.get("alt"))) {
                media(exchange, file);
            } else if ("GET".equals(method)) {
                sendJson(exchange, 200, describe(file));
            } else if ("PATCH".equals(method)) {
                sendJson(exchange, 200, describe(update(owner, file, jsonBody(body), query)));
            } else if ("DELETE".equals(method)) {
                delete(file);
                exchange.sendResponseHeaders(204, -1);
            } else {
                throw new DriveError(405, "methodNotAllowed", "Method not allowed", null, null);
            }
        } else {
            throw new DriveError(404, "notFound", "Not Found", null, null);
        }
    }

    private String authorize(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        // Any token ever handed out stays valid for as long as the account exists. Google's access
        // tokens expire after about an hour.
        String token = header.substring("Bearer ".length()).trim();
        for (Map.Entry<String, AccountRecord> account : mAccounts.entrySet()) {
            if (account.getValue().token.equals(token)) {
                return account.getKey();
            }
        }
        return null;
    }

    // ---- about / files ----

    private JsonObject about(String owner) {
        // The fields parameter is ignored, so user and storageQuota always come back. Drive's
        // about.get requires fields.
        long usage = 0;
        long trash = 0;
        for (JsonObject file : mFiles.values()) {
            if (owner.equals(file.get("owner").getAsString()) && file.has("size")) {
                long size = file.get("size").getAsLong();
                usage += size;
                if (file.get("trashed").getAsBoolean()) {
                    trash += size;
                }
            }
        }
        AccountRecord account = mAccounts.get(owner);
        JsonObject user = new JsonObject();
        user.addProperty("kind", "drive#user");
        user.addProperty("displayName", owner.contains("@") ? owner.substring(0, owner.indexOf('@')) : owner);
        user.addProperty("me", true);
        user.addProperty("permissionId", account.userId);
        user.addProperty("emailAddress", owner);
        JsonObject quota = new JsonObject();
        // int64 values travel as JSON strings in the Drive API.
        quota.addProperty("limit", String.valueOf(STORAGE_LIMIT));
        quota.addProperty("usage", String.valueOf(usage));
        quota.addProperty("usageInDrive", String.valueOf(usage));
        quota.addProperty("usageInDriveTrash", String.valueOf(trash));
        JsonObject about = new JsonObject();
        about.addProperty("kind", "drive#about");
        about.add("user", user);
        about.add("storageQuota", quota);
        return about;
    }

    /**
     * Every match is returned in a single page with no nextPageToken. pageSize, pageToken,
     * orderBy, fields and spaces are ignored, whereas Drive pages its results.
     */
    private JsonObject list(String owner, Map<String, String> query) {
        Query q = new Query(query.get("q"), mAccounts.get(owner).rootId);
        JsonArray files = new JsonArray();
        for (JsonObject file : mFiles.values()) {
            if (owner.equals(file.get("owner").getAsString()) && file.get("parents").getAsJsonArray().size() > 0
                    && q.matches(file)) {
                files.add(describe(file));
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("kind", "drive#fileList");
        result.addProperty("incompleteSearch", false);
        result.add("files", files);
        return result;
    }

    private JsonObject find(String owner, String id) {
        if ("root".equals(id)) {
            id = mAccounts.get(owner).rootId;
        }
        JsonObject file = mFiles.get(id);
        if (file == null || !owner.equals(file.get("owner").getAsString())) {
            throw new DriveError(404, "notFound", "File not found: " + id + ".", "parameter", "fileId");
        }
        return file;
    }

    private JsonObject folder(String owner, String id) {
        JsonObject folder = find(owner, id);
        if (!FOLDER_MIME.equals(folder.get("mimeType").getAsString())) {
            throw new DriveError(403, "notAFolder", "The specified parent is not a folder.", "parameter", "parents");
        }
        return folder;
    }

    /** Creates a file or folder from request metadata; content (may be null) becomes its bytes. */
    private JsonObject create(String owner, JsonObject request, File content, String contentType) throws IOException {
        JsonArray parents = new JsonArray();
        JsonElement requested = request.get("parents");
        if (requested != null && requested.isJsonArray() && requested.getAsJsonArray().size() > 0) {
            for (JsonElement parent : requested.getAsJsonArray()) {
                parents.add(folder(owner, parent.getAsString()).get("id").getAsString());
            }
        } else {
            parents.add(mAccounts.get(owner).rootId);
        }
        String mimeType = string(request, "mimeType");
        if (mimeType == null) {
            mimeType = contentType != null ? contentType : "application/octet-stream";
        }
        JsonObject file = new JsonObject();
        String id = newId();
        file.addProperty("id", id);
        file.addProperty("name", string(request, "name") != null ? string(request, "name") : "Untitled");
        file.addProperty("mimeType", mimeType);
        file.add("parents", parents);
        file.addProperty("owner", owner);
        file.addProperty("trashed", false);
        file.addProperty("createdTime", now());
        file.addProperty("modifiedTime", now());
        if (!FOLDER_MIME.equals(mimeType)) {
            File target = new File(mContentDir, id);
            if (content != null) {
                Files.move(content.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.write(target.toPath(), new byte[0]);
            }
            file.addProperty("size", target.length());
            file.addProperty("md5Checksum", md5(target));
        }
        saveFile(file);
        return file;
    }

    private JsonObject update(String owner, JsonObject file, JsonObject request, Map<String, String> query) throws IOException {
        if (request.has("parents")) {
            throw new DriveError(403, "fieldNotWritable", "The parents field is not directly writable in update requests. "
                    + "Use the addParents and removeParents parameters instead.", null, null);
        }
        if (string(request, "name") != null) {
            file.addProperty("name", string(request, "name"));
        }
        if (request.has("trashed")) {
            file.addProperty("trashed", request.get("trashed").getAsBoolean());
        }
        Set<String> parents = new LinkedHashSet<>();
        for (JsonElement parent : file.get("parents").getAsJsonArray()) {
            parents.add(parent.getAsString());
        }
        for (String parent : split(query.get("removeParents"))) {
            parents.remove("root".equals(parent) ? mAccounts.get(owner).rootId : parent);
        }
        for (String parent : split(query.get("addParents"))) {
            JsonObject folder = folder(owner, parent);
            if (isWithin(folder, file.get("id").getAsString())) {
                throw new DriveError(400, "invalidParent", "A folder cannot be moved into itself.", "parameter", "addParents");
            }
            parents.add(folder.get("id").getAsString());
        }
        JsonArray parentArray = new JsonArray();
        for (String parent : parents) {
            parentArray.add(parent);
        }
        file.add("parents", parentArray);
        file.addProperty("modifiedTime", now());
        saveFile(file);
        return file;
    }

    /** Whether file is the folder with this id or lies somewhere below it. */
    private boolean isWithin(JsonObject file, String folderId) {
        if (file.get("id").getAsString().equals(folderId)) {
            return true;
        }
        for (JsonElement parent : file.get("parents").getAsJsonArray()) {
            JsonObject parentFile = mFiles.get(parent.getAsString());
            if (parentFile != null && isWithin(parentFile, folderId)) {
                return true;
            }
        }
        return false;
    }

    /** Deletes the file, or the folder with everything below it, for good (no trash). */
    private void delete(JsonObject file) throws IOException {
        String id = file.get("id").getAsString();
        if (file.get("parents").getAsJsonArray().size() == 0) {
            throw new DriveError(403, "cannotDeleteRootFolder", "The root folder cannot be deleted.", null, null);
        }
        List<JsonObject> children = new ArrayList<>();
        for (JsonObject other : mFiles.values()) {
            for (JsonElement parent : other.get("parents").getAsJsonArray()) {
                if (parent.getAsString().equals(id)) {
                    children.add(other);
                }
            }
        }
        for (JsonObject child : children) {
            if (mFiles.containsKey(child.get("id").getAsString())) {
                delete(child);
            }
        }
        mFiles.remove(id);
        Files.deleteIfExists(new File(mMetaDir, id + ".json").toPath());
        Files.deleteIfExists(new File(mContentDir, id).toPath());
    }

    /** The resource as the API shows it (ownership is kept out). */
    private JsonObject describe(JsonObject file) {
        // All stored fields are returned whatever the fields parameter asks for. Drive returns
        // only the requested fields, or a small default set.
        JsonObject resource = new JsonObject();
        resource.addProperty("kind", "drive#file");
        for (Map.Entry<String, JsonElement> field : file.entrySet()) {
            if (!"owner".equals(field.getKey())) {
                resource.add(field.getKey(), field.getValue());
            }
        }
        if (resource.has("size")) {
            resource.addProperty("size", String.valueOf(file.get("size").getAsLong()));
        }
        if (file.get("mimeType").getAsString().startsWith("image/")) {
            resource.addProperty("thumbnailLink", mUrl + THUMBNAILS.substring(1) + file.get("id").getAsString() + "=s220");
        }
        return resource;
    }

    // ---- content ----

    private void media(HttpExchange exchange, JsonObject file) throws IOException {
        if (!file.has("size")) {
            throw new DriveError(403, "fileNotDownloadable", "Only files with binary content can be downloaded.",
                    "parameter", "alt");
        }
        File content = new File(mContentDir, file.get("id").getAsString());
        long total = content.length();
        long start = 0;
        long end = total - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=") && total > 0;
        if (partial) {
            // Only a single "bytes=start-" or "bytes=start-end" range is understood. A suffix
            // range such as "bytes=-500", which HTTP and Drive accept, has no number before the
            // dash and fails to parse.
            String[] bounds = range.substring("bytes=".length()).split("-", 2);
            start = Long.parseLong(bounds[0].trim());
            if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                end = Math.min(end, Long.parseLong(bounds[1].trim()));
            }
            if (start >= total || start > end) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        exchange.getResponseHeaders().set("Content-Type", file.get("mimeType").getAsString());
        long length = total == 0 ? 0 : end - start + 1;
        exchange.sendResponseHeaders(partial ? 206 : 200, length == 0 ? -1 : length);
        try (InputStream in = new FileInputStream(content)) {
            long skipped = 0;
            while (skipped < start) {
                skipped += in.skip(start - skipped);
            }
            byte[] buffer = new byte[65536];
            long left = length;
            OutputStream out = exchange.getResponseBody();
            while (left > 0) {
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    /**
     * The resumable upload protocol: a POST with the metadata opens a session whose URL comes
     * back in Location; PUTs to it carry the bytes with Content-Range, answered with 308 and the
     * range received so far until the last one, which creates the file.
     */
    private void upload(HttpExchange exchange, String method, Map<String, String> query, byte[] body, String owner) throws IOException {
        String sessionId = query.get("upload_id");
        if (sessionId == null) {
            // Only resumable uploads are accepted here. Drive also takes uploadType=media and
            // multipart.
            if (!"resumable".equals(query.get("uploadType")) || !"POST".equals(method)) {
                throw new DriveError(400, "invalid", "Only uploadType=resumable is supported here.", "parameter", "uploadType");
            }
            JsonObject metadata = jsonBody(body);
            if (metadata.has("parents")) {
                for (JsonElement parent : metadata.get("parents").getAsJsonArray()) {
                    folder(owner, parent.getAsString());
                }
            }
            UploadSession session = new UploadSession();
            session.owner = owner;
            session.metadata = metadata;
            session.contentType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
            String length = exchange.getRequestHeaders().getFirst("X-Upload-Content-Length");
            session.total = length != null ? Long.parseLong(length.trim()) : -1;
            sessionId = randomString(40);
            session.data = new File(mUploadDir, sessionId);
            Files.write(session.data.toPath(), new byte[0]);
            mUploads.put(sessionId, session);
            exchange.getResponseHeaders().set("Location", mUrl + UPLOAD.substring(1) + "?uploadType=resumable&upload_id=" + sessionId);
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        UploadSession session = mUploads.get(sessionId);
        if (session == null || !session.owner.equals(owner)) {
            throw new DriveError(404, "notFound", "Upload session not found.", "parameter", "upload_id");
        }
        long received = session.data.length();
        String contentRange = exchange.getRequestHeaders().getFirst("Content-Range");
        if (contentRange != null && contentRange.startsWith("bytes ")) {
            String[] parts = contentRange.substring("bytes ".length()).split("/", 2);
            if (parts.length == 2 && !"*".equals(parts[1].trim())) {
                session.total = Long.parseLong(parts[1].trim());
            }
            if (!"*".equals(parts[0].trim())) {
                long first = Long.parseLong(parts[0].split("-")[0].trim());
                if (first == received) {
                    Files.write(session.data.toPath(), body, StandardOpenOption.APPEND);
                }
            }
        } else if (body.length > 0 && received == 0) {
            Files.write(session.data.toPath(), body, StandardOpenOption.APPEND);
            session.total = body.length;
        }
        received = session.data.length();
        if (session.total >= 0 && received >= session.total) {
            mUploads.remove(sessionId);
            JsonObject file = create(owner, session.metadata, session.data, session.contentType);
            sendJson(exchange, 200, describe(file));
            return;
        }
        if (received > 0) {
            exchange.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
        }
        exchange.sendResponseHeaders(308, -1);
    }

    /** The thumbnail links handed out in thumbnailLink: "<id>=s<longest side>". */
    private void thumbnail(HttpExchange exchange, String name) throws IOException {
        int size = 220;
        int sizeAt = name.lastIndexOf("=s");
        String id = sizeAt < 0 ? name : name.substring(0, sizeAt);
        if (sizeAt >= 0) {
            try {
                size = Integer.parseInt(name.substring(sizeAt + 2).replaceAll("[^0-9].*$", ""));
            } catch (NumberFormatException e) {
                size = 220;
            }
        }
        JsonObject file = mFiles.get(id);
        BufferedImage image = null;
        if (file != null && file.get("mimeType").getAsString().startsWith("image/")) {
            try {
                image = ImageIO.read(new File(mContentDir, id));
            } catch (IOException e) {
                image = null;
            }
        }
        if (image == null) {
            byte[] text = "Not Found".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(404, text.length);
            exchange.getResponseBody().write(text);
            return;
        }
        double scale = Math.min(1.0, (double) size / Math.max(image.getWidth(), image.getHeight()));
        byte[] bytes = DropboxServer.encode(image, scale);
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // ---- the q parameter ----

    /**
     * The search terms the app sends, e.g. "trashed=false and 'ID' in parents and
     * mimeType != 'application/vnd.google-apps.folder' and name='abc'": terms joined by and;
     * fields name, mimeType, trashed and 'ID' in parents; operators = and !=.
     */
    private class Query {
        private final String mText;
        private final String mRootId;
        private int mPos;
        /** The terms, each String[] {field, op, value}; a file matches when all of them hold. */
        private final List<String[]> mTerms = new ArrayList<>();

        /**
         * Accepts only the terms listed above, joined by and. Drive's q also has or, not,
         * contains, the comparison operators and more fields; anything else here is a 400 on q.
         */
        Query(String text, String rootId) {
            mText = text == null ? "" : text;
            mRootId = rootId;
            if (!mText.trim().isEmpty()) {
                do {
                    mTerms.add(parseTerm());
                } while (keyword("and"));
            }
            skipSpaces();
            if (mPos < mText.length()) {
                throw invalid();
            }
        }

        boolean matches(JsonObject file) {
            for (String[] term : mTerms) {
                if (!holds(term, file)) {
                    return false;
                }
            }
            return true;
        }

        private DriveError invalid() {
            return new DriveError(400, "invalid", "Invalid Value", "parameter", "q");
        }

        private String[] parseTerm() {
            skipSpaces();
            if (peek() == '\'') {
                String value = quoted();
                if (!keyword("in") || !keyword("parents")) {
                    throw invalid();
                }
                return new String[]{"parents", "in", value};
            }
            String field = word();
            String op = operator();
            skipSpaces();
            String value = peek() == '\'' ? quoted() : word();
            return new String[]{field, op, value};
        }

        private boolean holds(String[] term, JsonObject file) {
            if ("parents".equals(term[0])) {
                String parentId = "root".equals(term[2]) ? mRootId : term[2];
                for (JsonElement parent : file.get("parents").getAsJsonArray()) {
                    if (parent.getAsString().equals(parentId)) {
                        return true;
                    }
                }
                return false;
            }
            String actual;
            if ("name".equals(term[0]) || "mimeType".equals(term[0])) {
                actual = file.get(term[0]).getAsString();
            } else if ("trashed".equals(term[0])) {
                actual = String.valueOf(file.get("trashed").getAsBoolean());
            } else {
                throw invalid();
            }
            return "=".equals(term[1]) ? actual.equals(term[2]) : !actual.equals(term[2]);
        }

        private char peek() {
            return mPos < mText.length() ? mText.charAt(mPos) : '\0';
        }

        private void skipSpaces() {
            while (mPos < mText.length() && Character.isWhitespace(mText.charAt(mPos))) {
                mPos++;
            }
        }

        private boolean keyword(String keyword) {
            skipSpaces();
            int end = mPos + keyword.length();
            if (mText.regionMatches(true, mPos, keyword, 0, keyword.length())
                    && (end == mText.length() || !Character.isLetterOrDigit(mText.charAt(end)))) {
                mPos = end;
                return true;
            }
            return false;
        }

        private String word() {
            skipSpaces();
            int start = mPos;
            while (mPos < mText.length() && (Character.isLetterOrDigit(mText.charAt(mPos)) || mText.charAt(mPos) == '_')) {
                mPos++;
            }
            if (start == mPos) {
                throw invalid();
            }
            return mText.substring(start, mPos);
        }

        private String operator() {
            skipSpaces();
            if (mText.startsWith("!=", mPos)) {
                mPos += 2;
                return "!=";
            }
            if (mText.startsWith("=", mPos)) {
                mPos += 1;
                return "=";
            }
            throw invalid();
        }

        /** A '...' string, where \' and \\ stand for ' and \. */
        private String quoted() {
            mPos++;
            StringBuilder value = new StringBuilder();
            while (mPos < mText.length()) {
                char c = mText.charAt(mPos++);
                if (c == '\\' && mPos < mText.length()) {
                    value.append(mText.charAt(mPos++));
                } else if (c == '\'') {
                    return value.toString();
                } else {
                    value.append(c);
                }
            }
            throw invalid();
        }
    }

    // ---- helpers ----

    private static class DriveError extends RuntimeException {
        final int code;
        final String reason;
        final String locationType;
        final String location;

        DriveError(int code, String reason, String message, String locationType, String location) {
            super(message);
            this.code = code;
            this.reason = reason;
            this.locationType = locationType;
            this.location = location;
        }
    }

    private void sendError(HttpExchange exchange, int code, String reason, String message,
                           String locationType, String location) throws IOException {
        JsonObject item = new JsonObject();
        item.addProperty("domain", "global");
        item.addProperty("reason", reason);
        item.addProperty("message", message);
        if (locationType != null) {
            item.addProperty("locationType", locationType);
            item.addProperty("location", location);
        }
        JsonArray errors = new JsonArray();
        errors.add(item);
        JsonObject error = new JsonObject();
        error.add("errors", errors);
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject body = new JsonObject();
        body.add("error", error);
        sendJson(exchange, code, body);
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = mGson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The request body, un-gzipped when the client compressed it (it does for JSON bodies). */
    private static byte[] readBody(HttpExchange exchange) throws IOException {
        byte[] raw = readAll(exchange.getRequestBody());
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if (raw.length > 0 && encoding != null && encoding.toLowerCase(Locale.ROOT).contains("gzip")) {
            return readAll(new GZIPInputStream(new ByteArrayInputStream(raw)));
        }
        return raw;
    }

    private static JsonObject jsonBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty() || !text.startsWith("{")) {
            return new JsonObject();
        }
        try {
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new DriveError(400, "parseError", "Parse Error", null, null);
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> query = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            query.put(key, eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        if (list != null) {
            for (String item : list.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private void saveFile(JsonObject file) throws IOException {
        mFiles.put(file.get("id").getAsString(), file);
        writeJson(new File(mMetaDir, file.get("id").getAsString() + ".json"), file);
    }

    private String newId() {
        return "1" + randomString(32);
    }

    private String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ID_CHARS.charAt(mRandom.nextInt(ID_CHARS.length())));
        }
        return builder.toString();
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String md5(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) > 0) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static File mkdirs(File dir) throws IOException {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        return dir;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private <T> T readJson(File file, java.lang.reflect.Type type) throws IOException {
        if (!file.isFile()) {
            return null;
        }
        try (Reader reader = new java.io.InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            return mGson.fromJson(reader, type);
        }
    }

    private void writeJson(File file, Object value) throws IOException {
        File part = new File(file.getPath() + ".part");
        try (Writer writer = new java.io.OutputStreamWriter(new FileOutputStream(part), StandardCharsets.UTF_8)) {
            mGson.toJson(value, writer);
        }
        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
