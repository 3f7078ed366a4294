/*
 * Integration tests that run the installer's main class in a separate JVM with the test's own
 * class path, pointed at an HTTP server on a free loopback port that serves files from a stubs
 * directory. Each test reads the child's merged console output and exit code, then checks the
 * printed messages and the executables written into the bin folder of a temporary home directory.
 * The server is started once before all tests and stopped after them. runInstaller stores the exit
 * code in a field, so each exitCode assertion refers to the most recent run.
 */
package com.garletia.support.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs ToolsInstaller as its users do, each run in a JVM of its own on the packaged jar's class path,
 * against stubs/tools-update served on a loopback port.
 */
public class ToolsInstallerIT {

    /**
     * Resolved against the JVM's working directory, so the tests must run from a directory whose
     * parent holds stubs.
     */
    private final static Path TOOLS_SERVER_ASSETS = Paths.get("../stubs/tools-update").toAbsolutePath();
    private final static String[] TOOLS = new String[]{"support-watcher", "log-analyzer", "support-collector"};

    private static HttpServer toolsServer;

    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private int exitCode;

    @BeforeClass
    public static void startToolsServer() throws Exception {
        // Port 0 lets the OS choose a free port, which runInstaller reads back through getAddress
        // to build the base URL.
        toolsServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        toolsServer.createContext("/", exchange -> {
            // The request path is joined under the assets root, so a request for /a/b is answered
            // from the file a/b in that tree.
            Path file = Paths.get(TOOLS_SERVER_ASSETS.toString(), exchange.getRequestURI().toString());
            if (Files.isRegularFile(file)) {
                byte[] body = Files.readAllBytes(file);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            // Closing here ends the exchange in both the 200 and the 404 branch.
            exchange.close();
        });
        toolsServer.start();
    }

    @AfterClass
    public static void stopToolsServer() {
        toolsServer.stop(0);
    }

    private String runInstaller(File workingDirectory, String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Dtools.base.url=http://127.0.0.1:" + toolsServer.getAddress().getPort(),
                ToolsInstaller.class.getName()));
        command.addAll(Arrays.asList(args));
        // Merging stderr into stdout puts every message in one stream, and reading it to the end
        // before waitFor keeps the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).directory(workingDirectory).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        exitCode = process.waitFor();
        return output;
    }

    /**
     * The installer refuses a home without a bin folder, as the last case of errorsStopTheInstall
     * shows.
     */
    private File newMuleHome() throws Exception {
        File muleHome = temporaryFolder.newFolder("mule");
        new File(muleHome, "bin").mkdir();
        return muleHome;
    }

    @Test
    public void helpShowsTheJarsVersionAndTheUsage() throws Exception {
        String output = runInstaller(temporaryFolder.getRoot(), "--help");
        assertEquals(0, exitCode);
        // project.version must be set as a system property of the test JVM, or this looks for the
        // text vnull.
        assertTrue(output, output.contains("v" + System.getProperty("project.version")));
        assertTrue(output, output.contains("usage: install_tools"));
    }

    @Test
    public void installsTheToolsIntoTheMuleHomeAboveTheWorkingDirectory() throws Exception {
        File muleHome = newMuleHome();
        // No -M is given, so the home comes from the bin working directory, as the logged home
        // path confirms.
        String output = runInstaller(new File(muleHome, "bin"));
        assertEquals(output, 0, exitCode);
        assertTrue(output, output.contains("INFO: MULE_HOME is set as " + muleHome.getAbsolutePath()));
        // The test assumes the host is reported as linux; the captured architecture is reused to
        // check each tool's line.
        Matcher osArch = Pattern.compile("INFO: OS linux ARCH (\\S+)").matcher(output);
        assertTrue(output, osArch.find());
        for (String tool : TOOLS) {
            File installed = new File(muleHome, "bin/" + tool);
            assertTrue(tool, installed.canExecute());
            assertTrue(output, output.contains(tool + " stand-in for linux " + osArch.group(1)));
        }
    }

    @Test
    public void forcedOsAndArchChooseTheToolsAndInvalidOnesFallBack() throws Exception {
        File muleHome = newMuleHome();
        String output = runInstaller(temporaryFolder.getRoot(), "-M", muleHome.getPath(), "-O", "windows", "-A", "386");
        assertEquals(output, 0, exitCode);
        for (String tool : TOOLS) {
            // Windows builds are written with an .exe suffix.
            assertTrue(tool, new File(muleHome, "bin/" + tool + ".exe").canExecute());
            assertTrue(output, output.contains(tool + " stand-in for windows 386"));
        }

        // A second run into the same home: an invalid -O only warns and detection falls back to
        // linux, and the exit code is not checked.
        output = runInstaller(temporaryFolder.getRoot(), "-M", muleHome.getPath(), "-O", "solaris");
        assertTrue(output, output.contains("WARN: os=solaris is invalid"));
        assertTrue(output, output.contains("INFO: OS linux ARCH"));
    }

    @Test
    public void errorsStopTheInstall() throws Exception {
        String output = runInstaller(temporaryFolder.getRoot(), "--bogus");
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("ERROR: Invalid options"));

        File muleHome = newMuleHome();
        // This OS and architecture pair must end with exit code 1 before any download is reported.
        output = runInstaller(temporaryFolder.getRoot(), "-M", muleHome.getPath(), "-O", "darwin", "-A", "386");
        assertEquals(1, exitCode);
        assertTrue(output, output.contains("ERROR: "));
        assertFalse(output, output.contains("downloaded."));

        File noBin = temporaryFolder.newFolder("no-bin");
        output = runInstaller(temporaryFolder.getRoot(), "-M", noBin.getPath());
        assertTrue(output, output.contains("ERROR: bin directory doesn't exist in the provided Mule Home (" + noBin.getPath() + ")"));
    }
}
