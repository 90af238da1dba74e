/*
 * Shows crash analysis results in a tabbed window and lets the player act on them: re-run the
 * analysis, copy reports, reopen past crashes, search and disable installed mods, drive a mod
 * bisect session and toggle settings. Each time the screen is set up, it dispatches on the current
 * tab to one init method and then adds the tab bar, so switching tabs just changes the tab and
 * rebuilds the widgets. Analysis runs on a background executor, and its callback is posted back
 * through field_22787 to write outcome, analyzing and failed. rebuildContent then turns that state
 * into cached text lines, which renderDiagnosis draws every frame. The closed flag is set on close
 * and removal and cleared on init, and it gates that callback; mutating actions report through
 * statusMessage, which is drawn on every tab.
 */
package com.sellenex.crashdoctor.client;

import com.sellenex.crashdoctor.AnalysisOutcome;
import com.sellenex.crashdoctor.CrashDoctorLog;
import com.sellenex.crashdoctor.CrashDoctorRuntime;
import com.sellenex.crashdoctor.analyze.SuspectRanker;
import com.sellenex.crashdoctor.bisect.BisectSession;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.model.SuggestedFix;
import com.sellenex.crashdoctor.platform.Services;
import com.sellenex.crashdoctor.quarantine.ModQuarantine;
import com.sellenex.crashdoctor.watchdog.CrashDoctorConfig;
import com.sellenex.crashdoctor.watchdog.CrashWatchdog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_124;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_410;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5250;
import net.minecraft.class_5489;
import net.minecraft.class_5676;

/**
 * The in-game reports window: a single screen with a small tab bar, where
 * switching tabs rebuilds the screen's widgets for the selected tab.
 */
public class CrashDoctorScreen extends class_437 {

    /**
     * Declaration order fixes the left-to-right order of the tab bar, and translationKey is each
     * button's label.
     */
    enum Tab {
        DIAGNOSIS("screen.crash_doctor.tab.diagnosis"),
        HISTORY("screen.crash_doctor.tab.history"),
        MODS("screen.crash_doctor.tab.mods"),
        BISECT("screen.crash_doctor.tab.bisect"),
        SETTINGS("screen.crash_doctor.tab.settings");

        final String translationKey;

        Tab(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Y where tab content begins: the tab bar sits at y=22 with height 20, ending at 42, so
     * content starts 6 px below it.
     */
    static final int CONTENT_TOP = 48;

    private final class_437 parent;
    /** Non-null only when opened on one specific history file. */
    private final Path fileOverride;

    /**
     * Kept across rebuilds, so re-initialising stays on the same tab; only a new screen instance
     * starts on Diagnosis.
     */
    private Tab tab = Tab.DIAGNOSIS;

    /**
     * Together these three fields form the diagnosis state: analyzing while a task runs, failed
     * after it threw, and outcome after it succeeded. startAnalysis resets all three before
     * submitting.
     */
    private volatile AnalysisOutcome outcome;
    private volatile boolean analyzing;
    private volatile boolean failed;
    // Set on close so a late worker callback does not mutate a closing or
    // removed screen.
    private boolean closed;

    /**
     * Reset to this same default on every rebuildContent, so an explanation from an earlier
     * outcome never lingers.
     */
    private class_5489 explanationLabel = class_5489.field_26528;
    /**
     * Filled only by rebuildContent and read by renderDiagnosis each frame, so the text is built
     * once per outcome rather than once per frame.
     */
    private final List<class_2561> headerLines = new ArrayList<>();
    private final List<class_2561> fixLines = new ArrayList<>();
    private final List<class_2561> suspectLines = new ArrayList<>();
    /**
     * Held so rebuildContent can update the active flag of the copy buttons and remove the
     * previous suspect button before it adds a new one.
     */
    private class_4185 copyButton;
    private class_4185 copyIssueButton;
    private class_4185 suspectDisableButton;

    /**
     * Widgets of the History and Mods tabs, reassigned each time those tabs are initialised.
     */
    private CrashHistoryList historyList;
    private InstalledModsList modsList;
    private class_342 modsSearch;
    /** Outcome line for mutating actions, shown on the active tab. */
    private class_2561 statusMessage;

    /**
     * Without a file override the screen analyzes the latest crash.
     */
    public CrashDoctorScreen(class_437 parent) {
        this(parent, null);
    }

    public CrashDoctorScreen(class_437 parent, Path fileOverride) {
        super(class_2561.method_43471("screen.crash_doctor.title"));
        this.parent = parent;
        // Opened on a specific file from the history tab: analyze exactly that
        // file instead of the latest one.
        this.fileOverride = fileOverride;
    }

    @Override
    protected void method_25426() {
        // Shown again (e.g. back from a confirm dialog): worker results apply once more.
        closed = false;
        // Each init method adds only its own tab's widgets; the tab bar and Done button are added
        // afterwards for every tab.
        switch (tab) {
            case DIAGNOSIS -> initDiagnosisTab();
            case HISTORY -> initHistoryTab();
            case MODS -> initModsTab();
            case BISECT -> initBisectTab();
            case SETTINGS -> initSettingsTab();
        }
        initTabBar();
    }

    private void initTabBar() {
        // Worked example: 5 tabs × (62 + 2) − 2 = 318 px in total, so on a width of 854 the first
        // button starts at (854 − 318) / 2 = 268.
        int buttonWidth = 62;
        int gap = 2;
        int total = Tab.values().length * (buttonWidth + gap) - gap;
        int x = (this.field_22789 - total) / 2;
        for (Tab t : Tab.values()) {
            class_4185 button = class_4185.method_46430(class_2561.method_43471(t.translationKey),
                            b -> switchTab(t))
                    .method_46434(x, 22, buttonWidth, 20)
                    .method_46431();
            // The current tab's button is made inactive, which marks the selected tab and stops a
            // click from rebuilding the same tab.
            button.field_22763 = t != tab;
            method_37063(button);
            x += buttonWidth + gap;
        }
        // Done sits 8 px from the bottom-right corner and goes through the close override, which
        // returns to parent.
        method_37063(class_4185.method_46430(class_2561.method_43471("screen.crash_doctor.button.done"),
                        b -> method_25419())
                .method_46434(this.field_22789 - 78, this.field_22790 - 26, 70, 20)
                .method_46431());
    }

    private void switchTab(Tab newTab) {
        // The tab must be set before the rebuild so re-init dispatches on the new tab. Outcome and
        // the flags live in fields, so coming back to Diagnosis shows the earlier result without
        // analyzing again.
        tab = newTab;
        method_41843();
    }

    // ----------------------------------------------------------------------
    // Diagnosis tab
    // ----------------------------------------------------------------------

    private void initDiagnosisTab() {
        int innerGap = 4;
        // The four buttons are centred in the width left of the 78 px reserved for Done. Example
        // with width 854: (754 / 4) − 4 = 184, capped to 100; the total is 4·100 + 12 = 412, so x
        // = (854 − 412 − 78) / 2 = 182. With width 400 each button is 71 wide.
        int width = Math.min(100, (this.field_22789 - 100) / 4 - innerGap);
        int totalWidth = width * 4 + innerGap * 3;
        int x = (this.field_22789 - totalWidth - 78) / 2;
        int y = this.field_22790 - 26;
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.crash_doctor.button.reanalyze"),
                        b -> startAnalysis())
                .method_46434(x, y, width, 20)
                .method_46431());
        copyButton = method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.crash_doctor.button.copy"),
                        b -> copyReport())
                .method_46434(x + width + innerGap, y, width, 20)
                .method_46431());
        copyIssueButton = method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.crash_doctor.button.copy_issue"),
                        b -> copyIssue())
                .method_46434(x + (width + innerGap) * 2, y, width, 20)
                .method_46431());
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.crash_doctor.button.open_logs"),
                        b -> openLogsFolder())
                .method_46434(x + (width + innerGap) * 3, y, width, 20)
                .method_46431());
        // Copying needs an analyzed file, so both copy buttons are active only when the outcome
        // found one.
        copyButton.field_22763 = outcome != null && outcome.foundFile();
        copyIssueButton.field_22763 = copyButton.field_22763;

        // Only the first init, when nothing is known yet, starts an analysis. Later inits reuse
        // the existing state, and after a failure a new run starts only from the re-analyze
        // button.
        if (outcome == null && !analyzing && !failed) {
            startAnalysis();
        } else {
            rebuildContent();
        }
    }

    private void startAnalysis() {
        // State is reset and rebuildContent runs before submitting, so the copy buttons go
        // inactive and render shows the analyzing message for the whole run.
        analyzing = true;
        failed = false;
        outcome = null;
        rebuildContent();
        // A screen opened from a history row analyzes that exact file; otherwise the latest one is
        // analyzed.
        java.util.function.Supplier<AnalysisOutcome> task = fileOverride != null
                ? () -> CrashDoctorRuntime.analyzeFile(fileOverride)
                : CrashDoctorRuntime::analyzeLatest;
        // The task runs on the executor returned by class_156.method_18349(); whenComplete sees
        // either the result or the exception.
        CompletableFuture.supplyAsync(task, class_156.method_18349())
                .whenComplete((result, error) -> {
                    // With no field_22787 there is nowhere to post the result, so it is dropped
                    // and no state changes.
                    if (this.field_22787 == null) {
                        return;
                    }
                    // State writes and the widget rebuild are posted through field_22787.execute
                    // instead of running on the worker thread.
                    this.field_22787.execute(() -> {
                        if (closed) {
                            return;
                        }
                        analyzing = false;
                        // On failure the outcome stays null and only failed is set, so render
                        // shows the error line and the copy buttons stay inactive.
                        if (error != null) {
                            failed = true;
                            CrashDoctorLog.LOGGER.error("Analysis failed", error);
                        } else {
                            outcome = result;
                        }
                        rebuildContent();
                    });
                });
    }

    /**
     * Rebuilds the cached diagnosis text from the current state. It always clears the lines,
     * refreshes the copy buttons and drops the old suspect button. With no analyzed file it stops
     * there; with a file but no primary diagnosis it keeps just the file header and suspect
     * button, and renderDiagnosis then adds the no-diagnosis line.
     */
    private void rebuildContent() {
        headerLines.clear();
        fixLines.clear();
        suspectLines.clear();
        explanationLabel = class_5489.field_26528;
        if (copyButton != null) {
            copyButton.field_22763 = outcome != null && outcome.foundFile();
        }
        if (copyIssueButton != null) {
            copyIssueButton.field_22763 = outcome != null && outcome.foundFile();
        }
        // Removing before re-adding keeps repeated rebuilds from stacking duplicate suspect
        // buttons.
        if (suspectDisableButton != null) {
            method_37066(suspectDisableButton);
            suspectDisableButton = null;
        }
        if (analyzing || failed || outcome == null || !outcome.foundFile()) {
            return;
        }
        // The suspect button depends only on suspects, so it is added even when no primary
        // diagnosis follows.
        addSuspectDisableButton();

        // Only the file name is shown, not the full path.
        headerLines.add(class_2561.method_43469("screen.crash_doctor.analyzed_file",
                        outcome.analyzedFile().getFileName().toString())
                .method_27692(class_124.field_1080));
        DiagnosisResult primary = outcome.report().primary().orElse(null);
        if (primary == null) {
            return;
        }
        headerLines.add(class_2561.method_43470(primary.title()).method_27692(class_124.field_1067));
        headerLines.add(class_2561.method_43469("screen.crash_doctor.severity",
                        class_2561.method_43471(primary.severity().translationKey()))
                .method_27692(severityColor(primary)));
        headerLines.add(class_2561.method_43469("screen.crash_doctor.confidence",
                        class_2561.method_43471(primary.confidence().translationKey()))
                .method_27692(confidenceColor(primary)));

        // renderDiagnosis computes the same width to centre this label, so the two expressions
        // must match. Example: width 300 gives min(240, 360) = 240.
        int textWidth = Math.min(this.field_22789 - 60, 360);
        explanationLabel = class_5489.method_30890(field_22793,
                class_2561.method_43470(primary.plainEnglishExplanation()), textWidth);

        // Numbering starts at 1, and the loop stops once shown exceeds 3, so at most three fixes
        // appear, numbered 1 to 3; with fewer fixes, fewer lines appear.
        int fixLimit = 3;
        int shown = 1;
        for (SuggestedFix fix : primary.suggestedFixes()) {
            if (shown > fixLimit) {
                break;
            }
            fixLines.add(class_2561.method_43470(shown + ". " + fix.description()));
            shown++;
        }
        // At most three suspects appear, in list order, each as "1. Name — first reason", or
        // without the dash when it has no reasons.
        if (!outcome.suspects().isEmpty()) {
            suspectLines.add(class_2561.method_43471("screen.crash_doctor.suspects")
                    .method_27692(class_124.field_1080));
            int rank = 1;
            for (SuspectRanker.Suspect suspect : outcome.suspects()) {
                if (rank > 3) {
                    break;
                }
                String reason = suspect.reasons().isEmpty() ? "" : " — "
                        + suspect.reasons().get(0);
                suspectLines.add(class_2561.method_43470(
                                rank + ". " + suspect.displayName() + reason)
                        .method_27692(class_124.field_1080));
                rank++;
            }
        }
    }

    /**
     * Only the top-ranked suspect gets a button, one row above the bottom row so that it covers
     * none of the four diagnosis buttons. There is none if its id is not installed or it has no
     * jar to move.
     */
    private void addSuspectDisableButton() {
        if (outcome == null || outcome.suspects().isEmpty()) {
            return;
        }
        // The first suspect in the list is taken as the top-ranked one.
        String suspectId = outcome.suspects().get(0).modId();
        // Matched against installed mods by exact id, first match wins; a suspect that is not
        // installed gets no button.
        ModInfo suspect = Services.PLATFORM.installedMods().stream()
                .filter(mod -> mod.id().equals(suspectId))
                .findFirst()
                .orElse(null);
        if (suspect == null || suspect.jarPath() == null) {
            return;
        }
        // Placed at x=8, y = height − 50. A click goes through promptDisable, so the same plan
        // checks and confirmation apply as on the Mods tab.
        suspectDisableButton = method_37063(class_4185.method_46430(
                        class_2561.method_43469("screen.crash_doctor.button.disable_suspect",
                                suspect.displayName()),
                        b -> promptDisable(suspect))
                .method_46434(8, this.field_22790 - 50, 140, 20)
                .method_46431());
    }

    /**
     * An exhaustive switch expression over the enum: a new severity constant without a case here
     * stops compiling. ERROR and FATAL share a colour.
     */
    private class_124 severityColor(DiagnosisResult result) {
        return switch (result.severity()) {
            case INFORMATIONAL -> class_124.field_1068;
            case WARNING -> class_124.field_1065;
            case ERROR, FATAL -> class_124.field_1061;
            case WORLD_RISK -> class_124.field_1079;
        };
    }

    /**
     * As with severity, every confidence constant needs a case; CONFIRMED/HIGH and LOW/UNKNOWN
     * share colours.
     */
    private class_124 confidenceColor(DiagnosisResult result) {
        return switch (result.confidence()) {
            case CONFIRMED, HIGH -> class_124.field_1060;
            case MEDIUM -> class_124.field_1065;
            case LOW, UNKNOWN -> class_124.field_1080;
        };
    }

    /**
     * Puts the markdown report on the clipboard through field_1774. An empty report copies
     * nothing, and unlike copyIssue no status line is set.
     */
    private void copyReport() {
        if (outcome != null && this.field_22787 != null
                && !outcome.markdownReport().isEmpty()) {
            this.field_22787.field_1774.method_1455(outcome.markdownReport());
        }
    }

    /**
     * Copies the issue-form report and confirms with a status line; an empty report does nothing.
     */
    private void copyIssue() {
        if (outcome != null && this.field_22787 != null
                && !outcome.githubIssueReport().isEmpty()) {
            this.field_22787.field_1774.method_1455(outcome.githubIssueReport());
            statusMessage = class_2561.method_43471("screen.crash_doctor.issue_copied");
        }
    }

    private void openLogsFolder() {
        // Resolves the logs folder under the game directory and passes it as a File to the opener
        // from class_156.method_668().
        Path logs = Services.PLATFORM.gameDirectory().resolve("logs");
        class_156.method_668().method_672(logs.toFile());
    }

    // ----------------------------------------------------------------------
    // History tab
    // ----------------------------------------------------------------------

    private void initHistoryTab() {
        // The list spans from CONTENT_TOP to height − 32, keeping the bottom button row clear.
        // Picking an entry opens a fresh screen on that file with the same parent, so Done there
        // returns past this screen.
        this.historyList = new CrashHistoryList(this.field_22787, this.field_22789, this.field_22790
                - CONTENT_TOP - 32, CONTENT_TOP, this.field_22790 - 32,
                file -> this.field_22787.method_1507(new CrashDoctorScreen(parent, file)));
        method_37063(this.historyList);
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.crash_doctor.button.clear_history"),
                        b -> {
                            // Clearing only empties the store; the rebuild creates a new list that
                            // reads the now-empty store.
                            historyList.clearHistory();
                            method_41843();
                        })
                .method_46434(8, this.field_22790 - 26, 110, 20)
                .method_46431());
    }

    // ----------------------------------------------------------------------
    // Mods tab
    // ----------------------------------------------------------------------

    private void initModsTab() {
        // A 200 px search box centred at CONTENT_TOP re-filters the list on every text change. The
        // null check covers the responder being set before modsList is assigned below.
        modsSearch = new class_342(this.field_22793, (this.field_22789 - 200) / 2, CONTENT_TOP, 200,
                18, class_2561.method_43471("screen.crash_doctor.mods.search"));
        modsSearch.method_1863(text -> {
            if (modsList != null) {
                modsList.filter(text);
            }
        });
        method_37063(modsSearch);
        // Starts 24 px below the search box and ends at height − 32, so height = height −
        // CONTENT_TOP − 56.
        modsList = new InstalledModsList(this.field_22787, this.field_22789, this.field_22790
                - CONTENT_TOP - 56, CONTENT_TOP + 24, this.field_22790 - 32);
        method_37063(modsList);
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.crash_doctor.button.disable_mod"),
                        b -> {
                            // With no selected row, a status line asks for one instead of
                            // prompting.
                            InstalledModsList.Row selected = modsList.method_25334();
                            if (selected == null) {
                                statusMessage = class_2561.method_43471(
                                        "screen.crash_doctor.quarantine.no_selection");
                            } else {
                                promptDisable(selected.mod);
                            }
                        })
                .method_46434(8, this.field_22790 - 26, 110, 20)
                .method_46431());
        method_37063(class_4185.method_46430(
                        class_2561.method_43471("screen.crash_doctor.button.undo_disable"),
                        b -> {
                            // Each click builds a new quarantine and undoes the last disable; the
                            // result message is shown as literal text, not as a translation key.
                            ModQuarantine.MoveResult result = quarantine().undoLastDisable();
                            statusMessage = class_2561.method_43470(result.message());
                        })
                .method_46434(122, this.field_22790 - 26, 110, 20)
                .method_46431());
    }

    /**
     * A new instance rooted at the game directory is made per call; the screen keeps none.
     */
    private ModQuarantine quarantine() {
        return new ModQuarantine(Services.PLATFORM.gameDirectory());
    }

    /**
     * Plans the disable first and shows the blocked reason as status if the plan is not allowed.
     * The confirmation text starts as the moved note; a dependents warning and then a world-risk
     * warning are each prepended with a blank line, so when both apply the order is world risk,
     * dependents, note.
     */
    private void promptDisable(ModInfo mod) {
        ModQuarantine quarantine = quarantine();
        ModQuarantine.Plan plan = quarantine.plan(mod, Services.PLATFORM.installedMods());
        if (!plan.allowed()) {
            statusMessage = class_2561.method_43470(plan.blockedReason());
            return;
        }
        class_5250 message = class_2561.method_43471("screen.crash_doctor.quarantine.moved_note");
        if (!plan.dependents().isEmpty()) {
            message = class_2561.method_43469("screen.crash_doctor.quarantine.dependents",
                            String.join(", ", plan.dependents()))
                    .method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470("\n\n"))
                    .method_10852(message);
        }
        if (plan.contentMod()) {
            message = class_2561.method_43471("screen.crash_doctor.quarantine.world_risk")
                    .method_27692(class_124.field_1061)
                    .method_10852(class_2561.method_43470("\n\n"))
                    .method_10852(message);
        }
        // The plan computed before the dialog is the one executed, and only on confirm. Either
        // answer returns to this screen, whose init clears closed and keeps the diagnosis state.
        this.field_22787.method_1507(new class_410(confirmed -> {
            if (confirmed) {
                ModQuarantine.MoveResult result = quarantine.disable(plan);
                statusMessage = class_2561.method_43470(result.message());
            }
            this.field_22787.method_1507(this);
        }, class_2561.method_43469("screen.crash_doctor.quarantine.confirm_title",
                mod.displayName()), message));
    }

    // ----------------------------------------------------------------------
    // Bisect tab
    // ----------------------------------------------------------------------

    private void initBisectTab() {
        // The session is read from the game directory on each init: with none, a start button is
        // shown; otherwise buttons to open the prompt or cancel.
        BisectSession session = BisectSession.load(Services.PLATFORM.gameDirectory())
                .orElse(null);
        int centerX = this.field_22789 / 2;
        int y = CONTENT_TOP + 60;
        if (session == null) {
            method_37063(class_4185.method_46430(
                            class_2561.method_43471("screen.crash_doctor.bisect.start"),
                            b -> {
                                // Starting may yield nothing, shown as the too-few status; the
                                // rebuild then re-reads the session so the buttons match.
                                Optional<BisectSession> started = BisectSession.start(
                                        Services.PLATFORM.gameDirectory(),
                                        Services.PLATFORM.installedMods());
                                statusMessage = started.isPresent()
                                        ? class_2561.method_43471("screen.crash_doctor.bisect.started")
                                        : class_2561.method_43471("screen.crash_doctor.bisect.too_few");
                                method_41843();
                            })
                    .method_46434(centerX - 110, y, 220, 20)
                    .method_46431());
        } else {
            // The prompt screen gets this screen as its parent.
            method_37063(class_4185.method_46430(
                            class_2561.method_43471("screen.crash_doctor.bisect.open_prompt"),
                            b -> this.field_22787.method_1507(new BisectPromptScreen(this, session)))
                    .method_46434(centerX - 110, y, 220, 20)
                    .method_46431());
            method_37063(class_4185.method_46430(
                            class_2561.method_43471("screen.crash_doctor.bisect.cancel"),
                            b -> {
                                // Cancel restores first, then rebuilds so the buttons reflect
                                // whatever session remains on disk.
                                session.cancelAndRestore();
                                statusMessage = class_2561.method_43471(
                                        "screen.crash_doctor.bisect.cancelled");
                                method_41843();
                            })
                    .method_46434(centerX - 110, y + 24, 220, 20)
                    .method_46431());
        }
    }

    private void renderBisect(class_332 graphics) {
        // Called every frame, so the session is re-read from disk each frame and the text follows
        // changes made elsewhere. No session shows the explanation, a finished one lists culprit
        // names separated by commas, and otherwise it shows round, candidate count and disabled
        // count.
        BisectSession session = BisectSession.load(Services.PLATFORM.gameDirectory()).orElse(null);
        int top = CONTENT_TOP + 4;
        int textWidth = Math.min(this.field_22789 - 60, 360);
        class_2561 text;
        if (session == null) {
            text = class_2561.method_43471("screen.crash_doctor.bisect.explain");
        } else if (session.isFinished()) {
            text = class_2561.method_43469("screen.crash_doctor.bisect.result",
                    String.join(", ", session.culprits().stream()
                            .map(entry -> entry.displayName()).toList()));
        } else {
            text = class_2561.method_43469("screen.crash_doctor.bisect.status",
                    session.round(), session.candidates().size(),
                    session.disabledNow().size());
        }
        // The text is drawn at top + 8 = CONTENT_TOP + 12, above the bisect buttons at CONTENT_TOP
        // + 60.
        class_5489.method_30890(field_22793, text, textWidth)
                .method_30888(graphics, this.field_22789 / 2, top + 8);
    }

    // ----------------------------------------------------------------------
    // Settings tab
    // ----------------------------------------------------------------------

    private void initSettingsTab() {
        // One 260 px button per config key, starting at CONTENT_TOP + 8 and stepping 24 px down.
        CrashDoctorConfig config = CrashWatchdog.config();
        int y = CONTENT_TOP + 8;
        for (CrashDoctorConfig.Key key : CrashDoctorConfig.Key.values()) {
            method_37063(class_5676.method_32613(config.get(key))
                    .method_32617((this.field_22789 - 260) / 2, y, 260, 20,
                            class_2561.method_43471(key.translationKey()),
                            (button, value) -> {
                                // The config is read fresh instead of reusing the snapshot from
                                // init, so earlier toggles in this visit are not overwritten. The
                                // updated value is pushed to the watchdog and saved to the game
                                // directory.
                                CrashDoctorConfig updated = CrashWatchdog.config()
                                        .with(key, value);
                                CrashWatchdog.updateConfig(updated);
                                updated.save(Services.PLATFORM.gameDirectory());
                            }));
            y += 24;
        }
    }

    // ----------------------------------------------------------------------
    // Rendering
    // ----------------------------------------------------------------------

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        // Draw order: background, then widgets via super, then title, status line and tab text on
        // top.
        this.method_25420(graphics);
        super.method_25394(graphics, mouseX, mouseY, partialTick);
        graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 8, 0xFFFFFF);
        if (statusMessage != null) {
            graphics.method_27534(this.field_22793, statusMessage, this.field_22789 / 2,
                    this.field_22790 - 42, 0xFFFF88);
        }
        if (tab == Tab.DIAGNOSIS) {
            renderDiagnosis(graphics);
        } else if (tab == Tab.BISECT) {
            renderBisect(graphics);
        } else if (tab == Tab.SETTINGS) {
            graphics.method_27534(this.field_22793, class_2561.method_43471(
                            "screen.crash_doctor.settings.hint"),
                    this.field_22789 / 2, this.field_22790 - 46, 0x888888);
        }
    }

    /**
     * Mirrors the rebuildContent states with early returns for analyzing, failed and no file
     * found. Header lines step 12 px; without a primary diagnosis only the no-diagnosis line
     * follows. After that come the explanation at 10 px per line, the fixes at 12 px and the
     * suspects at 11 px.
     */
    private void renderDiagnosis(class_332 graphics) {
        int y = CONTENT_TOP + 4;
        if (analyzing) {
            graphics.method_27534(this.field_22793,
                    class_2561.method_43471("screen.crash_doctor.status.analyzing"),
                    this.field_22789 / 2, y, 0xAAAAAA);
            return;
        }
        if (failed) {
            graphics.method_27534(this.field_22793,
                    class_2561.method_43471("screen.crash_doctor.status.error"),
                    this.field_22789 / 2, y, 0xFF5555);
            return;
        }
        if (outcome != null && !outcome.foundFile()) {
            graphics.method_27534(this.field_22793,
                    class_2561.method_43471("screen.crash_doctor.status.no_files"),
                    this.field_22789 / 2, y, 0xAAAAAA);
            return;
        }
        for (class_2561 line : headerLines) {
            graphics.method_27534(this.field_22793, line, this.field_22789 / 2, y, 0xFFFFFF);
            y += 12;
        }
        // Reaching here with an outcome means a file was found, so only a missing primary
        // diagnosis is left to report.
        if (outcome != null && outcome.report().primary().isEmpty()) {
            graphics.method_27534(this.field_22793,
                    class_2561.method_43471("screen.crash_doctor.status.no_diagnosis"),
                    this.field_22789 / 2, y, 0xAAAAAA);
            return;
        }
        y += 6;
        int textWidth = Math.min(this.field_22789 - 60, 360);
        int textLeft = (this.field_22789 - textWidth) / 2;
        explanationLabel.method_30893(graphics, textLeft, y, 10, 0xDDDDDD);
        // Example: a 3-line explanation moves y down by 3·10 + 8 = 38 before the fixes.
        y += explanationLabel.method_30887() * 10 + 8;
        for (class_2561 line : fixLines) {
            graphics.method_27535(this.field_22793, line, textLeft, y, 0xFFFFAA);
            y += 12;
        }
        y += 4;
        for (class_2561 line : suspectLines) {
            graphics.method_27535(this.field_22793, line, textLeft, y, 0xAAAAAA);
            y += 11;
        }
    }

    @Override
    public void method_25419() {
        // Marked closed before leaving, so a callback that arrives after the switch is ignored.
        closed = true;
        if (this.field_22787 != null) {
            this.field_22787.method_1507(parent);
        }
    }

    /**
     * This also runs when another screen such as the confirm dialog replaces this one, so results
     * arriving meanwhile are dropped until init clears the flag.
     */
    @Override
    public void method_25432() {
        // The worker callback must not mutate a screen that is gone.
        closed = true;
    }
}
