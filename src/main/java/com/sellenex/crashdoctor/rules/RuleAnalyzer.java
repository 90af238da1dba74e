/*
 * For each rule RuleSet.rulesFor holds for the context's game directory, only the first regex
 * match in the analysis text counts. A match produces one candidate with the rule's texts,
 * category, severity and confidence, a single evidence line quoting the whole text line where the
 * match starts, and the rule's score. Without a game directory no rules are looked up and the
 * result is empty.
 */
package com.sellenex.crashdoctor.rules;

import com.sellenex.crashdoctor.analyze.AnalysisContext;
import com.sellenex.crashdoctor.analyze.CrashAnalyzer;
import com.sellenex.crashdoctor.analyze.DiagnosisCandidate;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Evidence;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

/** Applies the user rules last loaded for the context's game directory to the analysis text. */
public final class RuleAnalyzer implements CrashAnalyzer {

    @Override
    public String id() {
        return "user-rules";
    }

    @Override
    public List<DiagnosisCandidate> analyze(AnalysisContext context) {
        if (context.gameDirectory() == null) {
            return List.of();
        }
        String text = context.analysisText();
        List<DiagnosisCandidate> candidates = new ArrayList<>();
        for (RuleSet.Rule rule : RuleSet.rulesFor(context.gameDirectory())) {
            Matcher m = rule.pattern().matcher(text);
            if (!m.find()) {
                continue;
            }
            // The whole line holding the start of the match.
            int start = text.lastIndexOf('\n', m.start() - 1) + 1;
            int end = text.indexOf('\n', start);
            // Without a following newline the line runs to the end of the text; strip removes
            // surrounding whitespace, including a trailing \r.
            String line = text.substring(start, end < 0 ? text.length() : end).strip();
            // The id gets a "rule/" prefix, the evidence has no line or column (-1, -1), and each
            // fix string becomes a manual fix.
            candidates.add(new DiagnosisCandidate(new DiagnosisResult(
                    "rule/" + rule.id(), rule.category(), rule.severity(), rule.confidence(),
                    rule.title(), rule.explanation(),
                    List.of(Evidence.inFile(context.sourceFileName(), -1, -1,
                            "The user rule '" + rule.id() + "' matched the line: " + line, 5)),
                    rule.fixes().stream().map(SuggestedFix::manual).toList(),
                    rule.mods(), List.of(context.sourceFileName()), false, false), rule.score()));
        }
        return candidates;
    }
}
