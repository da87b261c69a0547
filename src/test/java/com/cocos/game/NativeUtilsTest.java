/*
 * Checks the native utility entry points: the network diagnostic report for a resolvable and for
 * an unresolvable host, zip extraction including the refusal of entries that climb out of the
 * target folder, and the reported version and feature flags. Each diagnostic test launches the
 * game first, and the zip archives are built on the fly in a temporary folder that is new for each
 * test.
 */
package com.cocos.game;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each name ending in "/" becomes an empty directory entry and every other entry's content is
     * its own name, so "a/b.txt" holds the seven bytes of "a/b.txt", which the extraction check
     * reads back.
     */
    private File zip(String... entries) throws Exception {
        File f = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(f))) {
            for (String e : entries) {
                out.putNextEntry(new ZipEntry(e));
                if (!e.endsWith("/")) out.write(e.getBytes());
                out.closeEntry();
            }
        }
        return f;
    }

    @Test
    public void diagnosticReportForLocalhost() throws Exception {
        Game.launch();
        JSONObject r = new JSONObject(NativeUtils.getFullDiagnosticReport("localhost"));
        assertTrue(r.getBoolean("success"));
        assertEquals("localhost", r.getString("domain"));
        assertTrue(r.getJSONObject("network").has("connected"));
        assertTrue(r.getJSONObject("local").has("localIPs"));
        // The first address in the report's dns array must equal the JVM's own first resolution of
        // localhost, and the connectivity probe must target that same address.
        assertEquals(InetAddress.getAllByName("localhost")[0].getHostAddress(), r.getJSONArray("dns").getString(0));
        JSONObject c = r.getJSONObject("connectivity");
        assertEquals(r.getJSONArray("dns").getString(0), c.getString("ip"));
        // reachable and the error key are tied: a reachable probe carries no error, an unreachable
        // one must carry one.
        assertEquals(c.getBoolean("reachable"), !c.has("error"));
        assertEquals(1, r.getJSONArray("dnsServers").length());
    }

    @Test
    public void diagnosticReportForUnresolvableName() throws Exception {
        Game.launch();
        JSONObject r = new JSONObject(NativeUtils.getFullDiagnosticReport("nonexistent.invalid"));
        assertTrue(r.getBoolean("success"));
        JSONArray dns = r.getJSONArray("dns");
        // A failed lookup still reports success true, with the dns array holding a single message
        // string in place of addresses.
        assertEquals(1, dns.length());
        assertTrue(dns.getString(0).startsWith("DNS lookup failed"));
        JSONObject c = r.getJSONObject("connectivity");
        assertFalse(c.getBoolean("reachable"));
        assertTrue(c.getString("error").contains("nonexistent.invalid"));
    }

    @Test
    public void unzipExtractsAndRefusesEscapes() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        assertTrue(NativeUtils.unzipFile(zip("d/", "a/b.txt").getPath(), out.getPath()));
        assertEquals("a/b.txt", new String(Files.readAllBytes(new File(out, "a/b.txt").toPath())));
        assertTrue(new File(out, "d").isDirectory());

        // The entry "../evil.txt" makes unzipFile return false, and no evil.txt appears in the
        // parent of out, which already exists from the first extraction.
        assertFalse(NativeUtils.unzipFile(zip("../evil.txt").getPath(), out.getPath()));
        assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
    }

    @Test
    public void versionAndFeatures() throws Exception {
        assertEquals("1.1.0", NativeUtils.getVersion());
        JSONObject f = new JSONObject(NativeUtils.getSupportedFeatures());
        assertTrue(f.getBoolean("unzipFile"));
        assertTrue(f.getBoolean("checkNetworkInfo"));
        assertTrue(f.getBoolean("getFullDiagnosticReport"));
    }
}
