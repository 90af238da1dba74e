/*
 * Entry point for a standalone window that analyzes one Minecraft crash file and shows the result.
 * main takes the game directory and, optionally, a crash file path. It reads the mod inventory
 * from config/crash_doctor and the tail of the crash file, then builds an AnalysisContext. It runs
 * the default pipeline, ranks suspects, and renders the redacted Markdown report and GitHub issue
 * text before handing everything to the event thread. showWindow lays out a header, a scrolling
 * body built by buildBody, and buttons that copy the prebuilt texts or open the crash file and the
 * mods folder.
 */
package com.sellenex.crashdoctor.popup;

import com.sellenex.crashdoctor.analyze.AnalysisContext;
import com.sellenex.crashdoctor.analyze.AnalysisPipeline;
import com.sellenex.crashdoctor.analyze.AnalysisReport;
import com.sellenex.crashdoctor.analyze.SuspectRanker;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.EnvironmentInfo;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.model.SuggestedFix;
import com.sellenex.crashdoctor.ownership.PackageOwnershipIndex;
import com.sellenex.crashdoctor.parse.CrashReportInfo;
import com.sellenex.crashdoctor.parse.CrashReportParser;
import com.sellenex.crashdoctor.parse.FileText;
import com.sellenex.crashdoctor.parse.LogDiscovery;
import com.sellenex.crashdoctor.parse.SafeFileReader;
import com.sellenex.crashdoctor.redact.PrivacyRedactor;
import com.sellenex.crashdoctor.report.GitHubIssueGenerator;
import com.sellenex.crashdoctor.report.MarkdownReportGenerator;
import com.sellenex.crashdoctor.watchdog.ModInventoryFile;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Standalone Swing window explaining why Minecraft crashed.
 *
 * <p>Privacy redaction applies to the copied reports. Any failure exits with code 0.</p>
 */
public final class CrashPopupApp {

    /**
     * Captures the byte count after "up to" in the crash report's Memory detail; environmentFrom
     * turns it into whole megabytes.
     */
    private static final Pattern MAX_MEMORY = Pattern.compile("up to (\\d+) bytes");

    private CrashPopupApp() {}

    /**
     * Needs at least one argument: with none, args[0] throws and the catch exits with code 0.
     * Without a second argument, the newest crash report found under the game directory is used.
     * If there is none, main returns without showing any window.
     */
    public static void main(String[] args) {
        try {
            Path gameDir = Path.of(args[0]);
            Path crashReport = args.length > 1
                    ? Path.of(args[1])
                    : LogDiscovery.newestCrashReport(gameDir).orElse(null);
            if (crashReport == null) return;

            List<ModInfo> mods = ModInventoryFile.read(
                    gameDir.resolve("config").resolve("crash_doctor").resolve("mod-inventory.json"));

            // An unreadable or missing file becomes empty text instead of aborting, so the
            // pipeline still runs on the mod list and whatever else is known.
            FileText text = SafeFileReader.readTail(crashReport, SafeFileReader.DEFAULT_MAX_BYTES)
                    .orElse(new FileText(crashReport, "", false));

            // Only files whose name starts with "crash-" are parsed. Any other file leaves info
            // null, so environmentFrom returns all-unknown values and the analysis sees no parsed
            // report.
            boolean isCrashReport = crashReport.getFileName().toString().startsWith("crash-");
            CrashReportInfo info = isCrashReport ? CrashReportParser.parse(text.text()) : null;

            EnvironmentInfo env = environmentFrom(info);
            AnalysisContext context = new AnalysisContext(gameDir, env, mods, text, info,
                    PackageOwnershipIndex.build(mods));

            AnalysisReport analysis = AnalysisPipeline.createDefault().run(context);
            List<SuspectRanker.Suspect> suspects = SuspectRanker.rank(analysis, context);

            // Analysis and both reports are finished here on the calling thread, before any window
            // exists, so an exception in any of them reaches the catch and no window is shown.
            PrivacyRedactor redactor = PrivacyRedactor.fromSystem();
            String report = new MarkdownReportGenerator().generate(analysis, context, "popup", redactor);
            String issue = new GitHubIssueGenerator().generate(analysis, context, "popup", redactor);

            // The window is built on the event dispatch thread as Swing requires; code inside
            // showWindow runs later and is outside this try block.
            SwingUtilities.invokeLater(() -> showWindow(gameDir, crashReport, analysis, suspects, report, issue));
        } catch (Throwable t) {
            // Swallow everything — see class javadoc.
            System.exit(0);
        }
    }

    /**
     * Builds EnvironmentInfo from the parsed system details, using "unknown" for any missing key
     * and 0 MB when the Memory line is absent or has no "up to" count. The loader is reported as
     * Fabric when either Fabric key is present and as Forge otherwise. The third and sixth string
     * arguments are always "unknown" here.
     */
    private static EnvironmentInfo environmentFrom(CrashReportInfo info) {
        if (info == null) {
            return new EnvironmentInfo("unknown", "unknown", "unknown", "unknown", "unknown", "unknown", 0L);
        }
        Map<String, String> details = info.systemDetails();
        long maxHeapMb = 0;
        String memory = details.get("Memory");
        if (memory != null) {
            Matcher m = MAX_MEMORY.matcher(memory);
            if (m.find()) {
                // Example: "up to 4294967296 bytes" gives 4294967296 / 1048576 = 4096 MB; integer
                // division drops any partial megabyte.
                maxHeapMb = Long.parseLong(m.group(1)) / (1024 * 1024);
            }
        }
        boolean fabric = details.containsKey("Fabric Mods") || details.containsKey("Fabric Loader");
        return new EnvironmentInfo(
                details.getOrDefault("Minecraft Version", "unknown"),
                fabric ? "Fabric" : "Forge",
                "unknown",
                details.getOrDefault("Java Version", "unknown"),
                details.getOrDefault("Operating System", "unknown"),
                "unknown",
                maxHeapMb);
    }

    /**
     * Creates and shows the frame. Closing it through the window decoration exits the JVM
     * (EXIT_ON_CLOSE), while the Close button only disposes the frame. The copy buttons use texts
     * already built and redacted in main, so clicking them does no further analysis.
     */
    private static void showWindow(Path gameDir, Path crashReport, AnalysisReport analysis,
                                   List<SuspectRanker.Suspect> suspects, String markdownReport,
                                   String githubIssue) {
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
            // Cross-platform look and feel is fine.
        }

        JFrame frame = new JFrame("Crash Doctor — Minecraft crashed");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // The icon is optional: when it cannot be loaded, the frame keeps its default icon and the
        // header has no logo.
        Image modIcon = loadModIcon();
        if (modIcon != null) {
            frame.setIconImage(modIcon);
            try {
                Taskbar.getTaskbar().setIconImage(modIcon);
            } catch (Exception ignored) {
                // Taskbar support varies by platform.
            }
        }

        // A null primary selects the fallback title here and the generic message in buildBody.
        DiagnosisResult primary = analysis.primary().orElse(null);

        JLabel appName = new JLabel("Crash Doctor");
        appName.setFont(appName.getFont().deriveFont(Font.PLAIN, 12f));
        JLabel title = new JLabel(primary != null ? primary.title()
                : "Minecraft crashed — no clear cause identified");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15f));
        JPanel titles = new JPanel();
        titles.setLayout(new BoxLayout(titles, BoxLayout.Y_AXIS));
        titles.setBorder(BorderFactory.createEmptyBorder(12, 14, 4, 14));
        titles.add(appName);
        titles.add(Box.createVerticalStrut(2));
        titles.add(title);

        JPanel header = new JPanel(new BorderLayout());
        if (modIcon != null) {
            // Scaled to 40x40 for the header. The top and bottom padding match the titles panel,
            // so the logo and text line up.
            JLabel logo = new JLabel(new ImageIcon(modIcon.getScaledInstance(40, 40, Image.SCALE_SMOOTH)));
            logo.setBorder(BorderFactory.createEmptyBorder(12, 14, 4, 0));
            header.add(logo, BorderLayout.WEST);
        }
        header.add(titles, BorderLayout.CENTER);

        // Word wrapping with no horizontal scrollbar keeps long explanations readable inside the
        // fixed-size window.
        JTextArea body = new JTextArea(buildBody(crashReport, primary, suspects));
        body.setEditable(false);
        body.setLineWrap(true);
        body.setWrapStyleWord(true);
        body.setBorder(BorderFactory.createEmptyBorder(6, 14, 6, 14));
        body.setFont(body.getFont().deriveFont(13f));

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 10));
        JButton copy = new JButton("Copy Support Report");
        // Puts the redacted Markdown report on the system clipboard. The label switches to
        // "Copied!" and stays that way for later clicks.
        copy.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(markdownReport), null);
            copy.setText("Copied!");
        });
        JButton copyIssue = new JButton("Copy GitHub Issue");
        copyIssue.addActionListener(e -> {
            Toolkit.getDefaultToolkit().getSystemClipboard()
                    .setContents(new StringSelection(githubIssue), null);
            copyIssue.setText("Copied!");
        });
        JButton openReport = new JButton("Open Crash Report");
        openReport.addActionListener(e -> open(crashReport));
        JButton openMods = new JButton("Open Mods Folder");
        // Resolves mods under the game directory given on the command line, not under the crash
        // file's location.
        openMods.addActionListener(e -> open(gameDir.resolve("mods")));
        JButton close = new JButton("Close");
        close.addActionListener(e -> frame.dispose());
        buttons.add(copy);
        buttons.add(copyIssue);
        buttons.add(openReport);
        buttons.add(openMods);
        buttons.add(close);

        frame.setLayout(new BorderLayout());
        frame.add(header, BorderLayout.NORTH);
        frame.add(new JScrollPane(body, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), BorderLayout.CENTER);
        frame.add(buttons, BorderLayout.SOUTH);

        // Wide enough for the whole button row, which FlowLayout would otherwise cut off.
        frame.setSize(Math.max(660, buttons.getPreferredSize().width), 520);
        frame.setLocationRelativeTo(null);  // center on screen

        // Bring the window to the front, then release always-on-top so it
        // behaves like a normal window afterwards.
        frame.setAlwaysOnTop(true);
        frame.setVisible(true);
        frame.toFront();
        frame.setAlwaysOnTop(false);
    }

    /**
     * Produces the body text in this order: the primary diagnosis's confidence and severity, its
     * explanation and numbered fixes (or a generic message when there is no primary), up to three
     * suspects with their first reason, and the analyzed file name.
     */
    private static String buildBody(Path crashReport, DiagnosisResult primary,
                                    List<SuspectRanker.Suspect> suspects) {
        StringBuilder sb = new StringBuilder();
        if (primary != null) {
            sb.append("Confidence: ").append(label(primary.confidence().name()))
                    .append("    Severity: ").append(label(primary.severity().name())).append("\n\n");
            sb.append(primary.plainEnglishExplanation()).append("\n");
            if (!primary.suggestedFixes().isEmpty()) {
                sb.append("\nWhat to do:\n");
                int i = 1;
                for (SuggestedFix fix : primary.suggestedFixes()) {
                    // Fixes are numbered from 1 in the order the diagnosis lists them.
                    sb.append("  ").append(i++).append(". ").append(fix.description()).append("\n");
                }
            }
        } else {
            sb.append("Crash Doctor analyzed the crash report but could not identify a clear ")
                    .append("cause. Copy the support report below and share it with your modpack ")
                    .append("or mod support channel.\n");
        }

        if (!suspects.isEmpty()) {
            sb.append("\nTop suspects:\n");
            int i = 1;
            for (SuspectRanker.Suspect suspect : suspects) {
                sb.append("  ").append(i++).append(". ").append(suspect.displayName());
                if (!suspect.reasons().isEmpty()) {
                    sb.append(" — ").append(suspect.reasons().get(0));
                }
                sb.append("\n");
                // i has already moved past the suspect just written, so after the third entry it
                // is 4 and the loop stops. At most three suspects are shown, however many were
                // ranked.
                if (i > 3) break;
            }
        }

        sb.append("\nAnalyzed: ").append(crashReport.getFileName());
        sb.append("\n(Personal data is removed from the copied report.)");
        return sb.toString();
    }

    /**
     * Turns an enum constant name into a display label. Example: a constant named SOME_VALUE
     * becomes "some value" and then "Some value".
     */
    private static String label(String enumName) {
        String lower = enumName.toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lower.charAt(0)) + lower.substring(1);
    }

    /**
     * Loads the icon from the classpath. A missing resource or any read failure yields null, which
     * showWindow treats as having no icon.
     */
    private static Image loadModIcon() {
        try (InputStream in = CrashPopupApp.class.getResourceAsStream("/assets/crash_doctor/icon.png")) {
            return in != null ? ImageIO.read(in) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens the file or folder with the desktop's default handler. Every failure, including a
     * platform without Desktop support, is ignored.
     */
    private static void open(Path path) {
        try {
            Desktop.getDesktop().open(path.toFile());
        } catch (Exception ignored) {
            // Best effort.
        }
    }
}
