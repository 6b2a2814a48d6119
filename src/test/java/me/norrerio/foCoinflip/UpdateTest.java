/*
 * Checks the admin version command and the notice an op gets on joining, against a local HTTP
 * server that serves a Modrinth-style version list at the URL the plug-in reads from a system
 * property. A test may change the served status or body before it starts the plug-in, and the
 * handler reads both fields on every request, so they are volatile. The default list holds 1.9.0,
 * 1.10.0 and 0.5, so naming 1.10.0 needs a numeric comparison, because as text 1.9.0 would sort
 * higher.
 */
package me.norrerio.foCoinflip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateTest {
    private static final String URL = "focoinflip.modrinth-url";
    private static final String NOTICE = "FoCoinflip » A new version is available: 1.10.0 (you have 1.0.0).";

    @TempDir
    Path folder;
    private HttpServer modrinth;
    private String savedUrl;
    private volatile int status = 200;
    private volatile String versions = "[{\"version_number\":\"1.9.0\"},{\"version_number\":\"1.10.0\"},{\"version_number\":\"0.5\"}]";

    @BeforeEach
    void serveVersions() throws Exception {
        // The previous value is kept so restoreUrl can put it back or clear it, leaving no URL
        // that points at a stopped server.
        savedUrl = System.getProperty(URL);
        // Port 0 lets the system pick a free port, which is read back when the property is set
        // below.
        modrinth = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        modrinth.createContext("/v2/project/focoinflip/version", exchange -> {
            byte[] body = versions.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        modrinth.start();
        System.setProperty(URL, "http://127.0.0.1:" + modrinth.getAddress().getPort());
    }

    @AfterEach
    void restoreUrl() {
        if (modrinth != null) {
            modrinth.stop(0);
        }
        if (savedUrl == null) {
            System.clearProperty(URL);
        } else {
            System.setProperty(URL, savedUrl);
        }
    }

    @Test
    void versionCommandNamesTheHighestPublishedVersion() throws Exception {
        version("Update available: 1.10.0");
    }

    @Test
    void aCandidateOfTheRunningReleaseIsNoUpdate() throws Exception {
        versions = "[{\"version_number\":\"1.0.0-rc1\"},{\"version_number\":\"0.9.0\"}]";
        version("Up to date");
    }

    @Test
    void anErrorAnswerReadsAsItsStatusAndNoNoticeIsSent() throws Exception {
        status = 500;
        Player admin = version("Modrinth HTTP 500");
        assertFalse(admin.getMessages().contains(NOTICE));
    }

    @Test
    void nothingListeningReadsAsUnavailable() throws Exception {
        modrinth.stop(0);
        // Null tells restoreUrl not to stop the server a second time; the property still names the
        // closed port, so the update check cannot connect.
        modrinth = null;
        version("Modrinth unavailable");
    }

    @Test
    void anOpWhoJoinsIsToldOfTheUpdateAndOthersAreNot() throws Exception {
        TestServer test = TestServer.start(folder);
        Player player = test.join("player", 0);
        Player admin = test.joinOp("admin");
        assertTrue(test.await(() -> admin.getMessages().contains(NOTICE)), admin.getMessages().toString());
        // Two more ticks give a notice sent by mistake time to reach the non-op player before the
        // empty check runs.
        test.ticks(2);
        assertEquals(List.of(), player.getMessages());
    }

    private Player version(String update) throws Exception {
        TestServer test = TestServer.start(folder);
        Player admin = test.joinOp("admin");
        test.command(admin, "/focoinflipadmin version");
        // The first reply comes at once, but the result arrives later, so it is awaited rather
        // than read as the last message.
        assertEquals("FoCoinflip » Checking for updates...", TestServer.last(admin));
        String reply = "FoCoinflip » FoCoinflip 1.0.0 by PluginAuthor. Updates: " + update;
        assertTrue(test.await(() -> admin.getMessages().contains(reply)), admin.getMessages().toString());
        return admin;
    }
}
