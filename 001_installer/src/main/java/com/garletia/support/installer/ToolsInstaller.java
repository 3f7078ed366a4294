/*
 * Downloads three support tool binaries into the bin folder of a Mule installation and test-runs
 * each one. main parses command-line flags into the shared static os and arch fields. findOSARCH
 * then fills whichever of those is still empty from JVM system properties, and only after that are
 * the download URLs built from both. Each binary is streamed to disk with a progress bar, marked
 * executable, and started once so the first lines of its output are echoed. Messages go through
 * info, warn and error, and fatal problems end the JVM through System.exit.
 */
package com.garletia.support.installer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Locale;
import java.util.jar.Manifest;

import me.tongfei.progressbar.ProgressBar;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class ToolsInstaller {

    private final static String FLAG_OS = "O";
    private final static String FLAG_ARCH = "A";
    private final static String FLAG_MULE_HOME = "M";
    private final static String FLAG_HELP = "H";


    /**
     * Read once, when the class is initialised: the tools.base.url system property wins, and the
     * literal is only the fallback.
     */
    private final static String TOOLS_BASE_URL = System.getProperty("tools.base.url", "https://tools-update.example/assets/");

    /**
     * An empty string means "not chosen yet"; findOSARCH detects a value only for fields that are
     * still empty.
     */
    private static String os = "";
    private static String arch = "";

    public static void main(String[] args) {
        System.out.println(
                " __ __ _  _ _   ___  __   __  ___ _____  \n" +
                        "|  V  | || | | | __/' _/ /__\\| __|_   _|  support tools installer\n" +
                        "| \\_/ | \\/ | |_| _|'._'.| \\/ | _|  | |    v" + getInstallerVersion() + "\n" +
                        "|_| |_|\\__/|___|___|___/ \\__/|_|   |_|\n\n"
        );
        // This stays empty only when parsing throws, and in that case the process exits before
        // muleHome is used.
        String muleHome = "";
        try {
            final Options options = getOptions();
            CommandLineParser parser = new DefaultParser();

            CommandLine commandLine = parser.parse(options, args);

            // Help is handled before any other option is read, and it ends the run with status 0.
            if (commandLine.hasOption(FLAG_HELP)) {
                final String header = "\n";
                final String footer = "\n";
                final HelpFormatter formatter = new HelpFormatter();
                formatter.setWidth(160);
                formatter.printHelp("install_tools", header, options, footer, true);
                System.exit(0);
            }

            muleHome = getMuleHome(commandLine);

            if (commandLine.hasOption(FLAG_ARCH)) {
                String param = commandLine.getParsedOptionValue(FLAG_ARCH);
                // The value is lowercased first, so "AMD64" is accepted; an invalid value is reset
                // to empty so that detection replaces it instead of aborting.
                arch = param.toLowerCase(Locale.ENGLISH);
                if (arch.equals("amd64") || arch.equals("386")) {
                } else {
                    warn("arch=" + arch + " is invalid. Valid values are amd64, 386.");
                    arch = "";
                }
            }

            if (commandLine.hasOption(FLAG_OS)) {
                // Unlike arch, os is compared exactly as given, so "Linux" is warned about,
                // cleared and then auto-detected.
                os = commandLine.getParsedOptionValue(FLAG_OS);
                if (os.equals("windows") || os.equals("darwin") || os.equals("linux")) {
                } else {
                    warn("os=" + os + " is invalid. Valid values are windows, darwin, linux.");
                    os = "";
                }
            }

        } catch (ParseException e) {
            error("Invalid options");
            System.exit(1);
        }
        // Runs after option validation, so a valid forced value is kept and only empty fields are
        // detected.
        try {
            findOSARCH();
        } catch (RuntimeException e) {
            error(e.getMessage());
            System.exit(1);
        }
        info("OS " + os + " ARCH " + arch);
        // A missing bin folder stops the run before any download starts.
        File binFolder = getMandatoryFolder(new File(muleHome, "bin"), "bin directory doesn't exist in the provided Mule Home (" + muleHome + "), please check if the provided directory is correct.");

        String[] tools = new String[]{"support-watcher", "log-analyzer", "support-collector"};
        for (int i = 0; i < tools.length; i++) {
            final String toolName = tools[i];
            String destinationFileName = toolName;
            // On Windows the .exe suffix is part of both the remote asset name and the local file
            // name.
            if (os.equals("windows")) {
                destinationFileName += ".exe";
            }
            File targetFile = new File(binFolder, destinationFileName);
            try {
                // With os linux and arch amd64, the URL is the base, then /linux/amd64/, then the
                // tool name, for example log-analyzer.
                String urlStr = TOOLS_BASE_URL + "/" + os + "/" + arch + "/" + destinationFileName;
                downloadFile(new URL(urlStr), targetFile);
            } catch (Exception e) {
                // A failed download exits with status 1, so the remaining tools are not fetched.
                error(e.getMessage());
                System.exit(1);
            }
            if (targetFile.exists()) {
                // Passing false for ownerOnly grants execute permission to every user, not just
                // the owner.
                targetFile.setExecutable(true, false);
            }
            System.out.println(targetFile.getAbsolutePath() + " downloaded.");
            try {
                // A failure to start the tool is only reported, and the loop goes on with the next
                // tool.
                testRunFile(targetFile);
            } catch (IOException e) {
                error("Can't execute " + targetFile.getAbsolutePath() + ". Check the file permissions.");
            }
            System.out.println();
        }

    }

    /**
     * Starts the binary with no arguments and echoes at most four lines of its standard output,
     * because reading a fifth line triggers the break. It neither reads stderr nor waits for the
     * process to exit.
     */
    private static void testRunFile(File targetFile) throws IOException {
        Process process = new ProcessBuilder(targetFile.getAbsolutePath()).start();
        BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        int totalLines = 0;
        while ((line = br.readLine() ) != null) {
            if (++totalLines > 4) {
                break;
            }
            System.out.println(line);
        }
        br.close();
    }

    /**
     * Prints the given message and ends the JVM with status 0 when the folder is absent; otherwise
     * it returns the folder unchanged.
     */
    public static File getMandatoryFolder(File folder, String errorMessage){
        if (!folder.exists()){
            error(errorMessage);
            System.exit(0);
        }

        return folder;
    }

    private static String getMuleHome(CommandLine commandLine) {

        if (commandLine.hasOption(FLAG_MULE_HOME)) {
            // user defined MULE_HOME
            return commandLine.getOptionValue(FLAG_MULE_HOME);
        } else {
            // The default is the parent of the working directory, so running from X/bin gives X.
            info("MULE_HOME is set as "
                    + new File(System.getProperty("user.dir")).getParent());
            return new File(System.getProperty("user.dir")).getParent();
        }
    }

    /**
     * Scans every manifest on the classpath and takes Specification-Version from the first one
     * whose Main-Class contains ToolsInstaller. If no manifest matches or reading fails, it
     * returns 0.0.0.
     */
    private static String getInstallerVersion() {
        try {
            Enumeration<URL> resources = ToolsInstaller.class.getClassLoader()
                    .getResources("META-INF/MANIFEST.MF");
            while (resources.hasMoreElements()) {
                Manifest manifest = new Manifest(resources.nextElement().openStream());
                if (manifest.getMainAttributes().getValue("Main-Class") != null && manifest.getMainAttributes().getValue("Main-Class").contains("ToolsInstaller")){
                    String version = manifest.getMainAttributes().getValue("Specification-Version");
                    if (version != null) {
                        return version;
                    }
                }
            }
        } catch (IOException e) {
        }
        return "0.0.0";
    }

    private static Options getOptions() {
        Options options = new Options();
        options.addOption(
                FLAG_MULE_HOME,
                "mule-home",
                true,
                "The location of the corresponding Mule installation."
        );

        options.addOption(
                FLAG_HELP,
                "help",
                false,
                "For help please run the script with --help option"
        );

        options.addOption(
                FLAG_OS,
                "os",
                true,
                "Force operating system. windows / darwin / linux"
        );

        options.addOption(
                FLAG_ARCH,
                "arch",
                true,
                "Force architecture. adm64 / 386"
        );
        return options;
    }

    private static void downloadFile(URL url, File destinationFile) throws IOException  {
        HttpURLConnection httpConnection = (HttpURLConnection) (url.openConnection());
        // HttpURLConnection reports -1 when the server sends no Content-Length, and that value
        // becomes the progress bar's maximum.
        long completeFileSize = httpConnection.getContentLength();

        BufferedInputStream in = new BufferedInputStream(httpConnection.getInputStream());
        FileOutputStream fos = new FileOutputStream(destinationFile);

        byte[] data = new byte[1024];

        int count;
        // The name is padded with ten spaces and cut to 20 characters. support-watcher becomes the
        // name plus five spaces, and support-collector.exe (21 characters) becomes
        // support-collector.ex.
        try (ProgressBar pb = new ProgressBar((destinationFile.getName() + "          ").substring(0, 20), completeFileSize)) {
            // Copies in chunks of up to 1024 bytes and advances the bar by the bytes actually
            // read, not by the buffer size.
            while ((count = in.read(data, 0, data.length)) != -1) {
                fos.write(data, 0, count);
                pb.stepBy(count);
            }
        }
        fos.close();
    }

    private static void findOSARCH() throws RuntimeException {
        if (os.isEmpty()) {
            String test = System.getProperty("os.name");
            if (test == null) {
                throw new RuntimeException("System property os.name not found");
            }

            test = test.toLowerCase(Locale.ENGLISH);
            // The order of checks matters: windows is tested first, then several Unix-like names
            // all map to linux, and only names containing "mac os" map to darwin. Anything else is
            // fatal.
            if (test.contains("windows")) {
                os = "windows";
            } else if (test.contains("linux")
                    || test.contains("mpe/ix")
                    || test.contains("freebsd")
                    || test.contains("irix")
                    || test.contains("digital unix")
                    || test.contains("unix")) {
                os = "linux";
            } else if (test.contains("mac os")) {
                os = "darwin";
            } else {
                throw new RuntimeException("OS " + test + " is not supported. Please report it back to support.");
            }
        }
        if (arch.isEmpty()) {
            String test = System.getProperty("os.arch");
            if (test == null) {
                throw new RuntimeException("System property os.arch not found");
            }

            test = test.toLowerCase(Locale.ENGLISH);
            // macOS builds are only provided for amd64
            if ("amd64".equals(test) || os.equals("darwin")) {
                arch = "amd64";
            } else {
                arch = "386";
            }
        }
    }

    /**
     * String.format appends %n and println adds another line break, so each message is followed by
     * a blank line. error writes to stderr, while info and warn write to stdout.
     */
    public static void info(String text) {
        System.out.println(String.format("INFO: %s%n", text));
    }

    public static void warn(String text) {
        System.out.println(String.format("WARN: %s%n", text));
    }

    public static void error(String text) {
        System.err.println(String.format("ERROR: %s%n", text));
    }

}
