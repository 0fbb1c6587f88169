/*
 * Manages downloadable web releases layered over the site bundled in the assets. The constructor
 * reads the bundled version and connects ReleaseStore to a JSON pointer file naming the active and
 * previous releases. It switches to the bundle when the bundle is ahead of the stored release.
 * check validates the remote feed. install runs check again, fetches and validates the release
 * manifest, then hands the file list to ReleaseStore with open as the fetcher. rollback defers to
 * the store. Every network read goes through open, which limits URLs to fixed paths, and through
 * read, which caps the byte count.
 */
package com.garrelin.prayertv;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeUpdates {
    static final String FEED = "https://updates.example/msj/updates/version.php";
    static final String BASE = "https://updates.example/msj/app/releases/";
    final ReleaseStore store;
    /**
     * The trimmed text of site/VERSION.txt, at most 64 bytes; the constructor throws unless
     * ReleaseStore.versionOK accepts it.
     */
    final String bundledVersion;
    private final Context context;

    NativeUpdates(Context context) throws Exception {
        this.context = context;
        bundledVersion = new String(read(context.getAssets()
                .open("site/VERSION.txt"), 64), StandardCharsets.UTF_8).trim();
        if (!ReleaseStore.versionOK(bundledVersion)) {
            throw new IOException("رقم النسخة المضمنة غير صالح");
        }
        // startWrite, finishWrite and failWrite on AtomicFile let an interrupted or failed write
        // be discarded instead of replacing the stored pointer.
        AtomicFile pointer = new AtomicFile(
                new File(context.getFilesDir(), "web-release.json"));
        store = new ReleaseStore(
                new File(context.getFilesDir(), "web-releases"),
                new ReleaseStore.Pointer() {
                    @Override
                    public ReleaseStore.State read() {
                        try {
                            JSONObject object = new JSONObject(new String(
                                    pointer.readFully(),
                                    StandardCharsets.UTF_8));
                            return new ReleaseStore.State(
                                    ref(object.optJSONObject("active")),
                                    ref(object.optJSONObject("previous")));
                        } catch (Exception ignored) {
                            // A missing pointer file, malformed JSON or a ref lacking a key all
                            // read as no stored releases, so current() then reports
                            // bundledVersion.
                            return new ReleaseStore.State(null, null);
                        }
                    }

                    @Override
                    public void write(ReleaseStore.State state) throws Exception {
                        JSONObject value = new JSONObject()
                                .put("active", json(state.active))
                                .put("previous", json(state.previous));
                        FileOutputStream stream = null;
                        try {
                            stream = pointer.startWrite();
                            stream.write(value.toString().getBytes(
                                    StandardCharsets.UTF_8));
                            pointer.finishWrite(stream);
                        } catch (Exception failure) {
                            // failWrite is only possible once startWrite has returned a stream;
                            // the original exception is rethrown either way.
                            if (stream != null) {
                                pointer.failWrite(stream);
                            }
                            throw failure;
                        }
                    }
                });
        // When ReleaseStore.newer ranks bundledVersion ahead of the active stored version, the
        // store goes back to the bundle. prune runs afterwards, so it sees the state that is now
        // in effect.
        if (store.state().active != null
                && ReleaseStore.newer(bundledVersion, store.state().active.version)) {
            store.useBundled();
        }
        store.prune();
    }

    /**
     * A present object missing version or directory throws JSONException, which the pointer reader
     * above turns into an empty state.
     */
    private static ReleaseStore.Ref ref(JSONObject value) throws Exception {
        return value == null ? null : new ReleaseStore.Ref(
                value.getString("version"), value.getString("directory"));
    }

    private static Object json(ReleaseStore.Ref value) throws Exception {
        // A null ref is written as JSON null, so both keys are always present, and optJSONObject
        // reads them back as null.
        return value == null ? JSONObject.NULL : new JSONObject()
                .put("version", value.version).put("directory", value.directory);
    }

    String current() {
        ReleaseStore.Ref active = store.state().active;
        return active == null ? bundledVersion : active.version;
    }

    JSONObject status() throws Exception {
        return new JSONObject()
                .put("current", current())
                .put("bundled", bundledVersion)
                .put("canRollback", store.state().active != null
                        || store.state().previous != null);
    }

    /**
     * Only versions passing ReleaseStore.versionOK reach the URL; a version v gives BASE followed
     * by v/manifest.json.
     */
    static URI manifestURI(String version) throws Exception {
        if (!ReleaseStore.versionOK(version)) {
            throw new IOException("رقم إصدار غير صالح");
        }
        return new URI(BASE + version + "/manifest.json");
    }

    JSONObject check() throws Exception {
        // The millisecond timestamp makes each feed URL distinct, on top of the no-cache header
        // and the disabled caching set in open.
        URI feed = new URI(FEED + "?check=" + System.currentTimeMillis());
        JSONObject value = new JSONObject(new String(read(open(feed), 65536),
                StandardCharsets.UTF_8));
        String latest = value.optString("version");
        // A missing offline object yields an empty string, which never equals a manifest URI, so
        // the validation below throws.
        String manifest = value.optJSONObject("offline") == null ? ""
                : value.getJSONObject("offline").optString("manifestUrl");
        // The feed is accepted only if schema, product and channel match and manifestUrl is
        // exactly the URI derived from the feed's own version; manifestURI also throws if that
        // version is invalid.
        if (value.optInt("schema") != 1
                || !"garrelin-prayer-web".equals(value.optString("product"))
                || !"stable".equals(value.optString("channel"))
                || !manifestURI(latest).toString().equals(manifest)) {
            throw new IOException("ملفات التحديث المباشر غير متاحة على الموقع");
        }
        return status().put("latest", latest)
                .put("available", ReleaseStore.newer(latest, current()))
                .put("notes", value.optJSONArray("notes") == null
                        ? new JSONArray() : value.getJSONArray("notes"));
    }

    /**
     * expected is the version reported by an earlier check. Checking again here aborts before any
     * download if the feed has changed, or if that version is no longer newer than current().
     */
    JSONObject install(String expected, ReleaseStore.Progress progress)
            throws Exception {
        JSONObject remote = check();
        if (!expected.equals(remote.getString("latest"))
                || !remote.getBoolean("available")) {
            throw new IOException("تغير الإصدار المنشور؛ أعد التحقق من التحديثات");
        }
        URI uri = manifestURI(expected);
        JSONObject manifest = new JSONObject(new String(
                read(open(uri), 2_000_000), StandardCharsets.UTF_8));
        if (manifest.optInt("schema") != 1
                || !"garrelin-prayer-web".equals(manifest.optString("product"))
                || !expected.equals(manifest.optString("version"))) {
            throw new IOException("قائمة الإصدار غير صالحة");
        }
        JSONArray source = manifest.getJSONArray("files");
        List<ReleaseStore.Item> files = new ArrayList<>();
        // More than 2000 entries is rejected before any entry is parsed; an entry lacking path,
        // bytes or sha256 makes getString or getLong throw.
        if (source.length() > 2000) {
            throw new IOException("قائمة ملفات كبيرة");
        }
        for (int index = 0; index < source.length(); index++) {
            JSONObject item = source.getJSONObject(index);
            files.add(new ReleaseStore.Item(item.getString("path"),
                    item.getLong("bytes"), item.getString("sha256")));
        }
        // uri.resolve("./") is the directory holding manifest.json and is passed as the base for
        // the files. Passing open as the fetcher applies the same URL limits to every file
        // download.
        store.install(expected, uri.resolve("./"), files,
                NativeUpdates::open, progress);
        return status();
    }

    JSONObject rollback() throws Exception {
        store.rollback();
        return status();
    }

    static InputStream open(URI uri) throws Exception {
        String path = uri.getRawPath();
        // Any other scheme, host, user info, fragment, port or path throws before a connection is
        // opened.
        if (!"https".equals(uri.getScheme()) || !"updates.example".equals(uri.getHost())
                || uri.getUserInfo() != null || uri.getFragment() != null
                || (uri.getPort() != -1 && uri.getPort() != 443)
                || (!path.equals("/msj/updates/version.php")
                && !path.startsWith("/msj/app/releases/"))) {
            throw new IOException("رابط التحديث غير مسموح");
        }
        HttpURLConnection connection =
                (HttpURLConnection) uri.toURL().openConnection();
        // With redirects off, a 3xx response is treated like any other non-200 status and throws.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15_000);
        connection.setReadTimeout(30_000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("تعذر تنزيل التحديث (" + status + ")");
            }
            // The wrapper disconnects when the caller closes the stream. If a failure happens
            // before the stream is returned, the catch below disconnects instead.
            return new FilterInputStream(connection.getInputStream()) {
                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        } catch (Exception failure) {
            connection.disconnect();
            throw failure;
        }
    }

    /**
     * Closes source in every case. The total is checked before each chunk is written, so with
     * maximum 64 a 64-byte stream is returned, while a 65-byte stream throws once the running
     * total reaches 65.
     */
    static byte[] read(InputStream source, int maximum) throws Exception {
        try (InputStream input = source;
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] data = new byte[16 * 1024];
            int total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                total += count;
                if (total > maximum) {
                    throw new IOException("حجم البيانات أكبر من المتوقع");
                }
                output.write(data, 0, count);
            }
            return output.toByteArray();
        }
    }
}
