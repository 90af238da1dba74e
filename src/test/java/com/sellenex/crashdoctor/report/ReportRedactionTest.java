/*
 * Runs the default analysis pipeline on one crash report that contains a home path and an
 * --accessToken value, then renders the result with both MarkdownReportGenerator and
 * GitHubIssueGenerator. The parameter switches between a redactor built for /home/alice and a
 * disabled one. Each output must show the raw values exactly when redaction is off, and the
 * placeholders exactly when it is on.
 */
package com.sellenex.crashdoctor.report;

import com.sellenex.crashdoctor.TestFiles;
import com.sellenex.crashdoctor.analyze.AnalysisContext;
import com.sellenex.crashdoctor.analyze.AnalysisPipeline;
import com.sellenex.crashdoctor.analyze.AnalysisReport;
import com.sellenex.crashdoctor.model.ModInfo;
import com.sellenex.crashdoctor.redact.PrivacyRedactor;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ReportRedactionTest {

    @ParameterizedTest(name = "redaction on: {0}")
    @ValueSource(booleans = {true, false})
    void reportAndIssueHideHomePathAndTokenUnlessRedactionIsOff(boolean redaction, @TempDir Path game) throws Exception {
        List<ModInfo> mods = List.of(TestFiles.mod(game, "user", "com/example/user/Main.class", ""));
        AnalysisContext context = TestFiles.context(game, "crash-reports/crash-1.txt", TestFiles.crashReport(
                "java.lang.IllegalStateException: Cannot open /home/alice/.minecraft/saves/World --accessToken s3cr3tT0ken\n"
                        + "\tat com.example.user.Main.tick(Main.java:5)"), mods);
        AnalysisReport analysis = AnalysisPipeline.createDefault().run(context);
        // With redaction off, the same generators run with PrivacyRedactor.disabled(), so only the
        // redaction assertions below change with the parameter.
        PrivacyRedactor redactor = redaction ? new PrivacyRedactor("/home/alice") : PrivacyRedactor.disabled();

        String markdown = new MarkdownReportGenerator().generate(analysis, context, "1.0.0", redactor);
        String issue = new GitHubIssueGenerator().generate(analysis, context, "1.0.0", redactor);

        // These summary, fix and involved-mod checks must hold in both runs.
        assertTrue(markdown.startsWith("# Crash Doctor Report\n\n## Summary\n\nLikely cause: Crash involving User"), markdown);
        assertTrue(markdown.contains("## Recommended Fixes\n\n1. Check for an update to User (installed: 1.0)."), markdown);
        assertTrue(issue.contains("### Involved mods\n\n- `user` 1.0"), issue);
        for (String text : List.of(markdown, issue)) {
            // Comparing booleans ties each check to the parameter: with redaction on, the home
            // path and token must be absent and the placeholder line present; with it off, the
            // reverse holds.
            assertEquals(!redaction, text.contains("/home/alice"), text);
            assertEquals(!redaction, text.contains("s3cr3tT0ken"), text);
            assertEquals(redaction, text.contains("<USER_HOME>/.minecraft/saves/World --accessToken <TOKEN>"), text);
        }
    }
}
