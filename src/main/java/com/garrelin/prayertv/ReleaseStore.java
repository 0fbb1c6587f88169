/*
 * Keeps downloaded web releases in version folders under one root and serves files from the
 * release that the pointer marks as active. install checks a manifest and downloads every item
 * into a staging folder, checking each item's size and SHA-256. It then confirms VERSION.txt,
 * renames staging to a release folder, and writes the new State through the Pointer. Every method
 * that changes state writes the pointer first and runs synchronized. Readers use the volatile
 * State without locking, and that State is always replaced as a whole.
 */
package com.garrelin.prayertv;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/** إدارة مجلدات الإصدارات والمؤشر. كل تبديل نهائي هو كتابة واحدة عبر المؤشر. */
final class ReleaseStore {
    /**
     * Per-file cap of 64 MiB; the download loop stops as soon as the bytes copied pass an item's
     * declared size.
     */
    static final long MAX_FILE = 64L * 1024L * 1024L;
    /**
     * Cap on the running total of declared sizes, so the first item that pushes the sum over 256
     * MiB fails the install.
     */
    static final long MAX_TOTAL = 256L * 1024L * 1024L;

    private final File root;
    private final Pointer pointer;
    private volatile State state;

    ReleaseStore(File root, Pointer pointer) throws Exception {
        this.root = root.getCanonicalFile();
        this.pointer = pointer;
        if (!root.isDirectory() && !root.mkdirs()) throw new IOException("مساحة حفظ التحديث غير متاحة");
        State s = pointer.read();
        // A stored Ref is kept only if its folder still lies under root and holds index.html;
        // otherwise that slot becomes null.
        state = s == null ? new State(null, null) : new State(valid(s.active) ? s.active : null, valid(s.previous) ? s.previous : null);
    }

    static boolean versionOK(String v) { return v != null && v.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}"); }
    /**
     * Compares the groups as numbers, so 1.10.0 is newer than 1.9.9; equal or malformed versions
     * give false.
     */
    static boolean newer(String a, String b) {
        if (!versionOK(a) || !versionOK(b)) return false;
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < 3; i++) { int d = Integer.parseInt(x[i]) - Integer.parseInt(y[i]); if (d != 0) return d > 0; }
        return false;
    }
    /**
     * Relative paths only, at most 240 characters, with an allowed extension and no empty, "." or
     * ".." segment; css/a.css passes, while css//a.css and ../a.css fail.
     */
    static boolean pathOK(String p) {
        if (p == null || p.length() > 240 || !p.matches("[A-Za-z0-9_-][A-Za-z0-9_./-]*")) return false;
        if (!p.matches("(?i).+\\.(html|js|css|txt|json|svg|png|jpe?g|webp|gif|woff2?|ttf|otf|mp3|wav|ogg)")) return false;
        for (String s : p.split("/", -1)) if (s.isEmpty() || s.equals(".") || s.equals("..")) return false;
        return !p.equals("android-host.js") && !p.equals("android-updates.js");
    }

    /**
     * The canonical folder must be a direct child of root, so a name that resolves elsewhere
     * throws.
     */
    private File dir(Ref r) throws IOException {
        if (!versionOK(r.version) || r.directory == null || !r.directory.matches("release-[0-9.]+-[0-9]+"))
            throw new IOException("بيانات إصدار غير صالحة");
        File d = new File(root, r.directory).getCanonicalFile();
        if (!root.equals(d.getParentFile())) throw new IOException("مسار غير مسموح");
        return d;
    }
    /**
     * A null Ref counts as valid, so an empty slot survives construction; a resolution error
     * reports invalid instead of throwing.
     */
    private boolean valid(Ref r) { try { return r == null || new File(dir(r), "index.html").isFile(); } catch (Exception e) { return false; } }

    State state() { return state; }
    /**
     * The prefix test on the canonical path rejects files reached through links that lead out of
     * the release folder.
     */
    File resource(String requested) {
        Ref r = state.active;
        if (r == null || !pathOK(requested)) return null;
        try {
            File base = dir(r), file = new File(base, requested).getCanonicalFile();
            return file.getPath().startsWith(base.getPath() + File.separator) && file.isFile() ? file : null;
        } catch (IOException e) { return null; }
    }

    synchronized State install(String version, URI baseUri, List<Item> manifest, Fetcher fetcher, Progress progress) throws Exception {
        if (!versionOK(version) || baseUri == null || !baseUri.getPath().endsWith("/")) throw new IOException("إصدار غير صالح");
        if (manifest == null || manifest.size() < 5 || manifest.size() > 2000) throw new IOException("قائمة ملفات الإصدار غير صالحة");
        long total = 0;
        Set<String> seen = new HashSet<>();
        for (Item it : manifest) {
            if (!pathOK(it.path) || !seen.add(it.path) || it.bytes < 0 || it.bytes > MAX_FILE || !it.sha256.matches("[a-f0-9]{64}"))
                throw new IOException("بيانات ملف غير صالحة");
            if ((total += it.bytes) > MAX_TOTAL) throw new IOException("التحديث أكبر من الحد المسموح");
        }
        if (!seen.containsAll(Arrays.asList("index.html", "legacy.js", "legacy.css", "updater.js", "VERSION.txt")))
            throw new IOException("التحديث لا يحتوي جميع الملفات الأساسية");
        // An install of the version that is already active returns the current State, but only
        // after the manifest has passed validation.
        if (state.active != null && state.active.version.equals(version)) return state;
        // Needs free space for all declared bytes plus 8 MiB; a 100 MiB release needs 108 MiB
        // usable.
        if (root.getUsableSpace() < total + 8L * 1024L * 1024L) throw new IOException("مساحة التلفاز لا تكفي للتحديث");

        // The millisecond suffix keeps repeated installs of one version in separate folders.
        String stamp = version + "-" + System.currentTimeMillis();
        Ref next = new Ref(version, "release-" + stamp);
        File staging = new File(root, "staging-" + stamp), finalDir = new File(root, next.directory);
        if (!staging.mkdir()) throw new IOException("تعذر إنشاء مجلد التحديث");
        State s;
        try {
            byte[] buffer = new byte[32 * 1024];
            int ready = 0;
            for (Item item : manifest) {
                File out = new File(staging, item.path).getCanonicalFile();
                // Checked again against the canonical staging path, so no item can be written
                // outside staging.
                if (!out.getPath().startsWith(staging.getCanonicalPath() + File.separator)) throw new IOException("مسار ملف غير مسموح");
                File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("تعذر حفظ الملف");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long copied = 0;
                try (InputStream input = fetcher.open(baseUri.resolve(item.path)); FileOutputStream output = new FileOutputStream(out)) {
                    for (int count; (count = input.read(buffer)) != -1;) {
                        copied += count;
                        if (copied > item.bytes) throw new IOException("حجم ملف غير مطابق: " + item.path);
                        digest.update(buffer, 0, count);
                        output.write(buffer, 0, count);
                    }
                    output.getFD().sync();
                }
                // A short file passes the loop but fails here, as does a digest that differs from
                // the lowercase hex in the manifest.
                if (copied != item.bytes || !hex(digest.digest()).equals(item.sha256)) throw new IOException("فشل التحقق من الملف: " + item.path);
                progress.file(++ready, manifest.size());
            }
            File versionFile = new File(staging, "VERSION.txt");
            // The file is read only when it is at most 64 bytes; its trimmed UTF-8 text must equal
            // the requested version.
            if (versionFile.length() > 64) throw new IOException("رقم النسخة داخل الحزمة غير صالح");
            byte[] versionBytes = new byte[(int) versionFile.length()];
            try (DataInputStream in = new DataInputStream(new FileInputStream(versionFile))) { in.readFully(versionBytes); }
            if (!version.equals(new String(versionBytes, StandardCharsets.UTF_8).trim())) throw new IOException("رقم النسخة داخل الحزمة لا يطابق الإصدار المنشور");
            // The folder is published first, then the pointer is written, and the in-memory State
            // is set last, so a failed pointer write leaves the old State in effect.
            if (!staging.renameTo(finalDir)) throw new IOException("تعذر تجهيز الإصدار الجديد");
            s = new State(next, state.active);
            pointer.write(s);
            state = s;
        } catch (Throwable e) {
            deleteInside(staging);
            deleteInside(finalDir);
            throw e;
        }
        deleteInside(staging);
        return s;
    }

    synchronized State rollback() throws Exception {
        // Swaps the two slots, so calling it twice restores the start; if previous is null,
        // resource then serves nothing.
        State swapped = new State(state.previous, state.active);
        pointer.write(swapped);
        state = swapped;
        return swapped;
    }

    synchronized void useBundled() throws Exception {
        // Clears active while keeping the former release as previous, so rollback can bring it
        // back.
        State s = new State(null, state.active);
        pointer.write(s);
        state = s;
    }

    /**
     * Deletes staging- and release- entries except the active and previous folders; an entry that
     * fails is skipped.
     */
    synchronized void prune() {
        File[] entries = root.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            boolean removable = (entry.getName().startsWith("staging-") || entry.getName().startsWith("release-"))
                && (state.active == null || !entry.getName().equals(state.active.directory))
                && (state.previous == null || !entry.getName().equals(state.previous.directory));
            if (removable) try { deleteInside(entry); } catch (IOException ignored) { }
        }
    }

    private void deleteInside(File f) throws IOException {
        // Deletes only inside root, emptying directories depth first.
        if (!f.getCanonicalFile().getPath().startsWith(root.getPath() + File.separator)) throw new IOException("مسار تنظيف غير مسموح");
        if (f.isDirectory()) { File[] items = f.listFiles(); if (items != null) for (File item : items) deleteInside(item); }
        if (f.exists() && !f.delete()) throw new IOException("تعذر تنظيف ملف التحديث");
    }
    /**
     * Masking with 0xff stops sign extension, so every byte gives two digits and a SHA-256 digest
     * gives 64.
     */
    static String hex(byte[] bytes) { StringBuilder b = new StringBuilder(); for (byte x : bytes) b.append(String.format(Locale.ROOT, "%02x", x & 0xff)); return b.toString(); }
    /**
     * read may return null when nothing is stored; write must succeed before any caller replaces
     * state.
     */
    interface Pointer { State read() throws Exception; void write(State s) throws Exception; }
    interface Fetcher { InputStream open(URI uri) throws Exception; }
    interface Progress { void file(int done, int total); }
    static final class Ref { final String version, directory; Ref(String v, String d) { version = v; directory = d; } }
    static final class State { final Ref active, previous; State(Ref a, Ref p) { active = a; previous = p; } }
    static final class Item { final String path; final long bytes; final String sha256; Item(String p, long b, String h) { path = p; bytes = b; sha256 = h; } }
}
