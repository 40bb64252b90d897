// Stand-in for the Dropbox API v2 servers (api.dropboxapi.com and content.dropboxapi.com), which
// can't be reached here. It serves, on loopback, the routes the app's Dropbox tasks call, with the
// wire format of Dropbox SDK 3.0.11, and keeps each account's files as real files in a folder.
// The app reaches it through DropboxClientFactory when the system property galvero.dropbox.url
// holds the URL start() returns.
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

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Layout of the folder given to start: accounts.json (email to access token) and, per account, a
 * directory named after the email holding files/ (the account's Dropbox tree) and ids.json (the
 * stable "id:" of every file and folder, kept across moves and restarts).
 */
public class DropboxServer {

    /** Space allocation of a Dropbox Basic account. */
    private static final long ALLOCATION = 2L * 1024 * 1024 * 1024;
    private static final String[] THUMBNAIL_EXTENSIONS = {"jpg", "jpeg", "png", "tiff", "tif", "gif", "bmp"};
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final Object mLock = new Object();

    private HttpServer mServer;
    private ExecutorService mExecutor;
    private File mFolder;
    private String mUrl;
    /** email -> access token */
    private Map<String, String> mAccounts = new LinkedHashMap<>();
    private final Map<String, Account> mOpenAccounts = new HashMap<>();

    /**
     * Starts serving the accounts kept in folder and returns the base URL, e.g.
     * "http://127.0.0.1:41234".
     */
    public synchronized String start(File folder) throws IOException {
        if (mServer != null) {
            return mUrl;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }
        mFolder = folder;
        Map<String, String> accounts = readJson(new File(folder, "accounts.json"), new TypeToken<LinkedHashMap<String, String>>() {}.getType());
        mAccounts = accounts != null ? accounts : new LinkedHashMap<String, String>();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mServer.createContext("/", this::handle);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        String host = loopback.getHostAddress();
        mUrl = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + mServer.getAddress().getPort();
        return mUrl;
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
            mOpenAccounts.clear();
        }
    }

    public synchronized String getUrl() {
        return mUrl;
    }

    /**
     * Signs an account up (or in again) and returns its access token, the token Dropbox's
     * AuthActivity hands to the app after OAuth.
     */
    public String addAccount(String email) throws IOException {
        synchronized (mLock) {
            String token = mAccounts.get(email);
            if (token == null) {
                // The token is kept until the account is removed from accounts.json and never
                // expires here, whereas Dropbox's short-lived "sl." tokens expire and are then
                // refused with 401 expired_access_token.
                token = "sl." + randomString(60);
                mAccounts.put(email, token);
                writeJson(new File(mFolder, "accounts.json"), mAccounts);
            }
            return token;
        }
    }

    /** What the person sees in the account's Dropbox: each folder ("a/") and file ("a/b.jpg"), sorted. */
    public List<String> paths(String email) throws IOException {
        synchronized (mLock) {
            List<String> paths = new ArrayList<>();
            java.nio.file.Path root = new File(new File(mFolder, email.replaceAll("[^A-Za-z0-9@._-]", "_")), "files").toPath();
            if (root.toFile().isDirectory()) {
                try (java.util.stream.Stream<java.nio.file.Path> walk = Files.walk(root)) {
                    walk.filter(p -> !p.equals(root)).forEach(p -> paths.add(root.relativize(p).toString().replace('\\', '/') + (p.toFile().isDirectory() ? "/" : "")));
                }
            }
            java.util.Collections.sort(paths);
            return paths;
        }
    }

    /** The 40-character account_id Dropbox gives the account, "dbid:" and 35 characters. */
    public static String accountId(String email) {
        return "dbid:AA" + hex(digest("SHA-1", email.toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8))).substring(0, 33);
    }

    /** The numeric user id Dropbox's OAuth redirect carries in "uid". */
    public static String uid(String email) {
        return String.valueOf(Long.parseLong(hex(digest("SHA-1", email.getBytes(StandardCharsets.UTF_8))).substring(0, 9), 16));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                sendText(exchange, 400, "Error in call to API function: expected POST");
                return;
            }
            String route = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange.getRequestBody());
            synchronized (mLock) {
                Account account = authorize(exchange);
                if (account == null) {
                    JsonObject error = new JsonObject();
                    error.add("error", union("invalid_access_token"));
                    error.addProperty("error_summary", "invalid_access_token/");
                    sendJson(exchange, 401, error);
                    return;
                }
                route(exchange, route, body, account);
            }
        } catch (ApiError e) {
            JsonObject error = new JsonObject();
            error.addProperty("error_summary", summary(e.error));
            error.add("error", e.error);
            sendJson(exchange, 409, error);
        } catch (BadRequest e) {
            sendText(exchange, 400, "Error in call to API function: " + e.getMessage());
        } catch (Exception e) {
            sendText(exchange, 500, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /**
     * The fields the app's calls always send with one value are not read: autorename (false),
     * the upload's mode (overwrite), list_folder's recursive (false) and the thumbnail's format,
     * size and mode (jpeg, w256h256, strict).
     */
    private void route(HttpExchange exchange, String route, byte[] body, Account account) throws IOException {
        switch (route) {
            case "/2/files/create_folder_v2":
                sendJson(exchange, 200, wrap(account.createFolder(rpcArg(body))));
                break;
            case "/2/files/upload":
                sendJson(exchange, 200, account.upload(headerArg(exchange), body));
                break;
            case "/2/files/download":
                account.download(exchange, headerArg(exchange));
                break;
            case "/2/files/get_thumbnail":
                account.thumbnail(exchange, headerArg(exchange));
                break;
            case "/2/files/list_folder":
                sendJson(exchange, 200, account.listFolder(rpcArg(body)));
                break;
            case "/2/files/get_metadata":
                sendJson(exchange, 200, account.getMetadata(rpcArg(body)));
                break;
            case "/2/files/delete_v2":
                sendJson(exchange, 200, wrap(account.delete(rpcArg(body))));
                break;
            case "/2/files/move_v2":
                sendJson(exchange, 200, wrap(account.move(rpcArg(body))));
                break;
            case "/2/users/get_current_account":
                sendJson(exchange, 200, account.currentAccount());
                break;
            case "/2/users/get_space_usage":
                sendJson(exchange, 200, account.spaceUsage());
                break;
            default:
                sendText(exchange, 404, "Unknown API function: " + route);
        }
    }

    private Account authorize(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) {
            return null;
        }
        String token = header.substring("Bearer ".length()).trim();
        for (Map.Entry<String, String> entry : mAccounts.entrySet()) {
            if (entry.getValue().equals(token)) {
                Account account = mOpenAccounts.get(entry.getKey());
                if (account == null) {
                    account = new Account(entry.getKey());
                    mOpenAccounts.put(entry.getKey(), account);
                }
                return account;
            }
        }
        return null;
    }

    /**
     * The Content-Type header is not checked here, whereas Dropbox answers 400 to an RPC call
     * whose body is not sent as application/json.
     */
    private static JsonObject rpcArg(byte[] body) {
        return parseArg(new String(body, StandardCharsets.UTF_8));
    }

    private static JsonObject headerArg(HttpExchange exchange) {
        String arg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        if (arg == null) {
            throw new BadRequest("missing Dropbox-API-Arg header");
        }
        return parseArg(arg);
    }

    private static JsonObject parseArg(String text) {
        try {
            JsonElement element = new JsonParser().parse(text);
            return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new BadRequest("could not decode input as JSON");
        }
    }

    private static JsonObject wrap(JsonObject metadata) {
        JsonObject result = new JsonObject();
        result.add("metadata", metadata);
        return result;
    }

    private void sendJson(HttpExchange exchange, int status, JsonObject json) throws IOException {
        byte[] bytes = mGson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Content routes answer with the raw bytes and the result JSON in a header (ASCII only). */
    private void sendContent(HttpExchange exchange, JsonObject result, byte[] content, String type) throws IOException {
        StringBuilder ascii = new StringBuilder();
        for (char c : mGson.toJson(result).toCharArray()) {
            ascii.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        exchange.getResponseHeaders().set("Dropbox-API-Result", ascii.toString());
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, content.length == 0 ? -1 : content.length);
        exchange.getResponseBody().write(content);
    }

    // ---- Errors ----

    /** A route error, answered with HTTP 409 and the error union. */
    private static class ApiError extends RuntimeException {
        final JsonObject error;

        ApiError(JsonObject error) {
            this.error = error;
        }
    }

    private static class BadRequest extends RuntimeException {
        BadRequest(String message) {
            super(message);
        }
    }

    /** {".tag": tag} */
    private static JsonObject union(String tag) {
        JsonObject object = new JsonObject();
        object.addProperty(".tag", tag);
        return object;
    }

    /** {".tag": tag, tag: value} */
    private static JsonObject union(String tag, JsonElement value) {
        JsonObject object = union(tag);
        object.add(tag, value);
        return object;
    }

    private static JsonObject conflict(String what) {
        JsonObject object = union("conflict");
        object.addProperty("conflict", what);
        return object;
    }

    private static String summary(JsonObject error) {
        StringBuilder summary = new StringBuilder();
        JsonElement current = error;
        while (current != null && current.isJsonObject() && current.getAsJsonObject().has(".tag")) {
            String tag = current.getAsJsonObject().get(".tag").getAsString();
            summary.append(tag).append('/');
            JsonElement next = current.getAsJsonObject().get(tag);
            if (next != null && next.isJsonPrimitive()) {
                summary.append(next.getAsString()).append('/');
            }
            current = next != null ? next : current.getAsJsonObject().get("reason");
        }
        return summary.append("..").toString();
    }

    // ---- One account ----

    private class Account {
        private final String mEmail;
        private final File mRoot;
        private final File mIdsFile;
        /** id -> path relative to mRoot, with the names as they are on disk */
        private final Map<String, String> mIds;

        Account(String email) throws IOException {
            mEmail = email;
            File dir = new File(mFolder, email.replaceAll("[^A-Za-z0-9@._-]", "_"));
            mRoot = new File(dir, "files");
            if (!mRoot.isDirectory() && !mRoot.mkdirs()) {
                throw new IOException("Cannot create " + mRoot);
            }
            mIdsFile = new File(dir, "ids.json");
            Map<String, String> ids = readJson(mIdsFile, new TypeToken<LinkedHashMap<String, String>>() {}.getType());
            mIds = ids != null ? ids : new LinkedHashMap<String, String>();
        }

        // -- paths --

        /** A path inside the account: the relative path on disk ("" for the root) and its File. */
        private class Entry {
            final String relative;
            final File file;

            Entry(String relative) {
                this.relative = relative;
                this.file = relative.isEmpty() ? mRoot : new File(mRoot, relative);
            }

            String display() {
                return "/" + relative;
            }

            String name() {
                return file.getName();
            }

            boolean exists() {
                return file.exists();
            }
        }

        /**
         * Resolves "/a/b", "id:xyz" or "id:xyz/c" (case-insensitively, like Dropbox) to the entry
         * on disk. Components that don't exist yet keep the spelling given.
         */
        private Entry resolve(String path, String lookupTag) {
            if (path == null) {
                throw new BadRequest("missing path");
            }
            String relative;
            if (path.startsWith("id:")) {
                int slash = path.indexOf('/');
                String id = slash < 0 ? path : path.substring(0, slash);
                String base = mIds.get(id);
                if (base == null || !new File(mRoot, base).exists() && !base.isEmpty()) {
                    throw new ApiError(union(lookupTag, union("not_found")));
                }
                relative = base + (slash < 0 ? "" : path.substring(slash));
            } else if (path.isEmpty() || path.startsWith("/")) {
                relative = path;
            } else {
                throw new ApiError(union(lookupTag, union("malformed_path")));
            }
            StringBuilder actual = new StringBuilder();
            File dir = mRoot;
            for (String part : relative.split("/")) {
                if (part.isEmpty()) {
                    continue;
                }
                if (part.equals(".") || part.equals("..")) {
                    throw new ApiError(union(lookupTag, union("malformed_path")));
                }
                String name = part;
                String[] children = dir.list();
                if (children != null) {
                    for (String child : children) {
                        if (child.equalsIgnoreCase(part)) {
                            name = child;
                            break;
                        }
                    }
                }
                if (actual.length() > 0) {
                    actual.append('/');
                }
                actual.append(name);
                dir = new File(dir, name);
            }
            return new Entry(actual.toString());
        }

        private Entry existing(String path, String lookupTag) {
            Entry entry = resolve(path, lookupTag);
            if (!entry.exists()) {
                throw new ApiError(union(lookupTag, union("not_found")));
            }
            return entry;
        }

        /** Whether a component above the entry is a file, which Dropbox refuses to write under. */
        private boolean hasFileAncestor(Entry entry) {
            File parent = entry.file.getParentFile();
            while (parent != null && !parent.equals(mRoot)) {
                if (parent.isFile()) {
                    return true;
                }
                parent = parent.getParentFile();
            }
            return false;
        }

        private String idOf(Entry entry) throws IOException {
            for (Map.Entry<String, String> id : mIds.entrySet()) {
                if (id.getValue().equalsIgnoreCase(entry.relative)) {
                    if (!id.getValue().equals(entry.relative)) {
                        id.setValue(entry.relative);
                        saveIds();
                    }
                    return id.getKey();
                }
            }
            String id = "id:" + randomString(22);
            mIds.put(id, entry.relative);
            saveIds();
            return id;
        }

        /** Keeps ids with their files when a path moves (to != null) or is deleted (to == null). */
        private void relocateIds(String from, String to) throws IOException {
            String prefix = from.toLowerCase(Locale.ROOT) + "/";
            List<String> gone = new ArrayList<>();
            for (Map.Entry<String, String> id : mIds.entrySet()) {
                String value = id.getValue();
                if (value.equalsIgnoreCase(from) || value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                    if (to == null) {
                        gone.add(id.getKey());
                    } else {
                        id.setValue(to + value.substring(from.length()));
                    }
                }
            }
            mIds.keySet().removeAll(gone);
            saveIds();
        }

        private void saveIds() throws IOException {
            writeJson(mIdsFile, mIds);
        }

        // -- metadata --

        private JsonObject metadata(Entry entry) throws IOException {
            JsonObject metadata = new JsonObject();
            boolean folder = entry.file.isDirectory();
            metadata.addProperty(".tag", folder ? "folder" : "file");
            metadata.addProperty("name", entry.name());
            metadata.addProperty("id", idOf(entry));
            if (!folder) {
                String time = timestamp(entry.file.lastModified());
                // Both timestamps come from the file's time on disk, and any client_modified the
                // upload argument carries is not read; Dropbox keeps the client_modified the
                // upload supplied and sets server_modified to its own receive time.
                metadata.addProperty("client_modified", time);
                metadata.addProperty("server_modified", time);
                metadata.addProperty("rev", String.format(Locale.ROOT, "%013x", entry.file.lastModified()));
                metadata.addProperty("size", entry.file.length());
            }
            metadata.addProperty("path_lower", entry.display().toLowerCase(Locale.ROOT));
            metadata.addProperty("path_display", entry.display());
            if (!folder) {
                metadata.addProperty("content_hash", contentHash(entry.file));
            }
            return metadata;
        }

        // -- routes --

        JsonObject createFolder(JsonObject arg) throws IOException {
            Entry entry = resolve(string(arg, "path"), "path");
            if (entry.relative.isEmpty()) {
                throw new ApiError(union("path", union("disallowed_name")));
            }
            if (hasFileAncestor(entry)) {
                throw new ApiError(union("path", conflict("file_ancestor")));
            }
            if (entry.exists()) {
                throw new ApiError(union("path", conflict(entry.file.isDirectory() ? "folder" : "file")));
            }
            if (!entry.file.mkdirs()) {
                throw new IOException("Cannot create " + entry.file);
            }
            return metadata(entry);
        }

        JsonObject upload(JsonObject arg, byte[] content) throws IOException {
            Entry entry = resolve(string(arg, "path"), "path");
            if (hasFileAncestor(entry)) {
                throw new ApiError(uploadError(conflict("file_ancestor")));
            }
            if (entry.file.isDirectory()) {
                throw new ApiError(uploadError(conflict("folder")));
            }
            // overwrites, but the same bytes again keep the file (and its rev) as it is
            if (entry.exists() && Arrays.equals(Files.readAllBytes(entry.file.toPath()), content)) {
                return metadata(entry);
            }
            File parent = entry.file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            File part = new File(parent, "." + entry.name() + ".upload");
            // Any size is accepted and the 2 GiB allocation is never enforced, whereas Dropbox
            // fails an upload that would exceed the account's quota with insufficient_space and
            // refuses single-request uploads larger than 150 MB.
            Files.write(part.toPath(), content);
            Files.move(part.toPath(), entry.file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return metadata(entry);
        }

        private JsonObject uploadError(JsonObject reason) {
            JsonObject error = union("path");
            error.add("reason", reason);
            error.addProperty("upload_session_id", "");
            return error;
        }

        void download(HttpExchange exchange, JsonObject arg) throws IOException {
            Entry entry = existing(string(arg, "path"), "path");
            if (entry.file.isDirectory()) {
                throw new ApiError(union("path", union("not_file")));
            }
            sendContent(exchange, metadata(entry), Files.readAllBytes(entry.file.toPath()), "application/octet-stream");
        }

        void thumbnail(HttpExchange exchange, JsonObject arg) throws IOException {
            Entry entry = existing(string(arg, "path"), "path");
            if (entry.file.isDirectory()) {
                throw new ApiError(union("path", union("not_file")));
            }
            String name = entry.name().toLowerCase(Locale.ROOT);
            String extension = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "";
            if (!Arrays.asList(THUMBNAIL_EXTENSIONS).contains(extension)) {
                throw new ApiError(union("unsupported_extension"));
            }
            BufferedImage image;
            try {
                image = ImageIO.read(entry.file);
            } catch (IOException e) {
                image = null;
            }
            if (image == null) {
                throw new ApiError(union("unsupported_image"));
            }
            // scaled down to fit in 256 x 256
            double scale = Math.min(1.0, Math.min(256.0 / image.getWidth(), 256.0 / image.getHeight()));
            sendContent(exchange, metadata(entry), encode(image, scale), "image/jpeg");
        }

        JsonObject listFolder(JsonObject arg) throws IOException {
            Entry entry = existing(string(arg, "path"), "path");
            if (!entry.file.isDirectory()) {
                throw new ApiError(union("path", union("not_folder")));
            }
            JsonArray entries = new JsonArray();
            list(entry, entries);
            JsonObject result = new JsonObject();
            result.add("entries", entries);
            result.addProperty("cursor", java.util.Base64.getUrlEncoder().encodeToString(
                    (idOf(entry) + ":" + entries.size()).getBytes(StandardCharsets.UTF_8)));
            // Every entry is returned in this one response, and no list_folder/continue route
            // exists, so the cursor cannot be used to page; Dropbox may split a large folder
            // across responses with has_more true and expects list_folder/continue.
            result.addProperty("has_more", false);
            return result;
        }

        private void list(Entry folder, JsonArray entries) throws IOException {
            String[] names = folder.file.list();
            if (names == null) {
                return;
            }
            Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);
            for (String name : names) {
                if (name.startsWith(".") && name.endsWith(".upload")) {
                    continue;
                }
                entries.add(metadata(new Entry(folder.relative.isEmpty() ? name : folder.relative + "/" + name)));
            }
        }

        JsonObject getMetadata(JsonObject arg) throws IOException {
            Entry entry = existing(string(arg, "path"), "path");
            if (entry.relative.isEmpty()) {
                throw new BadRequest("the root folder is unsupported");
            }
            return metadata(entry);
        }

        JsonObject delete(JsonObject arg) throws IOException {
            Entry entry = existing(string(arg, "path"), "path_lookup");
            if (entry.relative.isEmpty()) {
                throw new ApiError(union("path_write", union("disallowed_name")));
            }
            JsonObject metadata = metadata(entry);
            deleteTree(entry.file);
            relocateIds(entry.relative, null);
            return metadata;
        }

        JsonObject move(JsonObject arg) throws IOException {
            Entry from = existing(string(arg, "from_path"), "from_lookup");
            Entry to = resolve(string(arg, "to_path"), "to");
            if (from.relative.isEmpty() || to.relative.isEmpty()) {
                throw new ApiError(union("from_write", union("disallowed_name")));
            }
            String fromLower = from.relative.toLowerCase(Locale.ROOT);
            String toLower = to.relative.toLowerCase(Locale.ROOT);
            if (from.file.isDirectory() && toLower.startsWith(fromLower + "/")) {
                throw new ApiError(union("cant_move_folder_into_itself"));
            }
            if (hasFileAncestor(to)) {
                throw new ApiError(union("to", conflict("file_ancestor")));
            }
            String toPath = string(arg, "to_path");
            String toSpelling = toPath.startsWith("/")
                    ? to.relative.substring(0, to.relative.length() - to.name().length()) + lastPart(toPath)
                    : to.relative;
            boolean caseRename = fromLower.equals(toLower) && !from.relative.equals(toSpelling);
            if (to.exists() && !caseRename) {
                throw new ApiError(union("to", conflict(to.file.isDirectory() ? "folder" : "file")));
            } else if (caseRename) {
                to = new Entry(toSpelling);
            }
            File parent = to.file.getParentFile();
            if (!parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Cannot create " + parent);
            }
            String id = idOf(from);
            Files.move(from.file.toPath(), to.file.toPath());
            relocateIds(from.relative, to.relative);
            mIds.put(id, to.relative);
            saveIds();
            return metadata(to);
        }

        JsonObject currentAccount() {
            // The name fields are built from the email's local part, e.g. a local part "x.y" gives
            // given name "X", surname "Y", display name "X Y" and abbreviation "XY". Locale,
            // verification and account type are fixed values, and referral_link points at this
            // server, whereas Dropbox returns the profile and settings the person has on their
            // account.
            String local = mEmail.contains("@") ? mEmail.substring(0, mEmail.indexOf('@')) : mEmail;
            String[] words = local.split("[._+-]+");
            String given = capitalize(words.length > 0 ? words[0] : local);
            StringBuilder surname = new StringBuilder();
            for (int i = 1; i < words.length; i++) {
                surname.append(surname.length() > 0 ? " " : "").append(capitalize(words[i]));
            }
            String display = surname.length() > 0 ? given + " " + surname : given;
            JsonObject name = new JsonObject();
            name.addProperty("given_name", given);
            name.addProperty("surname", surname.toString());
            name.addProperty("familiar_name", given);
            name.addProperty("display_name", display);
            name.addProperty("abbreviated_name", (given.isEmpty() ? "" : given.substring(0, 1))
                    + (surname.length() > 0 ? surname.substring(0, 1) : ""));
            String namespace = uid(mEmail);
            JsonObject rootInfo = union("user");
            rootInfo.addProperty("root_namespace_id", namespace);
            rootInfo.addProperty("home_namespace_id", namespace);

            JsonObject account = new JsonObject();
            account.addProperty("account_id", accountId(mEmail));
            account.add("name", name);
            account.addProperty("email", mEmail);
            account.addProperty("email_verified", true);
            account.addProperty("disabled", false);
            account.addProperty("locale", "en");
            account.addProperty("referral_link", mUrl + "/referrals/" + namespace);
            account.addProperty("is_paired", false);
            account.add("account_type", union("basic"));
            account.add("root_info", rootInfo);
            return account;
        }

        JsonObject spaceUsage() {
            JsonObject allocation = union("individual");
            allocation.addProperty("allocated", ALLOCATION);
            JsonObject usage = new JsonObject();
            usage.addProperty("used", sizeOf(mRoot));
            usage.add("allocation", allocation);
            return usage;
        }
    }

    // ---- Helpers ----

    private static String string(JsonObject arg, String key) {
        JsonElement value = arg.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String lastPart(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String capitalize(String word) {
        return word.isEmpty() ? word : word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1);
    }

    static byte[] encode(BufferedImage image, double scale) throws IOException {
        int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(scaled, "jpeg", out);
        return out.toByteArray();
    }

    private static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Dropbox's content_hash: SHA-256 of the SHA-256 digests of each 4 MiB block. */
    private static String contentHash(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest overall = MessageDigest.getInstance("SHA-256");
            byte[] block = new byte[4 * 1024 * 1024];
            while (true) {
                int length = 0;
                int read;
                while (length < block.length && (read = in.read(block, length, block.length - length)) > 0) {
                    length += read;
                }
                if (length == 0) {
                    break;
                }
                MessageDigest blockDigest = MessageDigest.getInstance("SHA-256");
                blockDigest.update(block, 0, length);
                overall.update(blockDigest.digest());
            }
            return hex(overall.digest());
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteTree(File file) throws IOException {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        Files.delete(file.toPath());
    }

    private String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(ID_CHARS.charAt(mRandom.nextInt(ID_CHARS.length())));
        }
        return builder.toString();
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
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
