/*
 * Covers user rules read from config/crash_doctor/rules. RuleSet.reload collects the rules from
 * the JSON files there and reports problems per file and per rule without stopping at the first.
 * The default pipeline then lets a matching rule lead the diagnosis. The second test shows that
 * the loaded rules are kept between analyses until reload runs again. MiniJson is checked both for
 * nested, ordered output and for rejecting malformed input.
 */
package com.sellenex.crashdoctor.rules;

import com.sellenex.crashdoctor.TestFiles;
import com.sellenex.crashdoctor.analyze.AnalysisPipeline;
import com.sellenex.crashdoctor.analyze.AnalysisReport;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.Severity;
import com.sellenex.crashdoctor.model.SuggestedFix;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RuleSetTest {

    @TempDir
    Path game;

    /**
     * Every analysis uses an empty mod list, so any suspected mod id must come from the matching
     * rule itself.
     */
    private AnalysisReport analyze(String body) throws Exception {
        return AnalysisPipeline.createDefault().run(TestFiles.context(game, "crash-reports/crash-1.txt",
                TestFiles.crashReport(body), List.of()));
    }

    @Test
    void matchingUserRuleLeadsAndBrokenRulesAreReportedAndSkipped() throws Exception {
        Path rules = game.resolve("config/crash_doctor/rules");
        // In this text block \\\\w becomes \\w in the file, and the JSON string turns that into
        // the regex \w. The pattern GL_OUT_OF_\w+ therefore matches GL_OUT_OF_MEMORY.
        TestFiles.write(rules.resolve("a-good.json"), """
                [{"id": "gl-oom", "pattern": "GL_OUT_OF_\\\\w+", "title": "The renderer ran out of video memory",
                  "explanation": "Lower the settings.", "fixes": ["Lower the render distance"], "mods": ["sodium"],
                  "severity": "FATAL", "score": 99},
                 {"id": "unused", "pattern": "never-there", "title": "Unused"}]""");
        TestFiles.write(rules.resolve("b-broken.json"), "{\"id\": \"x\",");
        TestFiles.write(rules.resolve("c-mixed.json"), """
                [{"id": "no-pattern", "title": "t"},
                 {"id": "bad-regex", "pattern": "([a-z", "title": "t"},
                 {"id": "bad-enum", "pattern": "x", "title": "t", "category": "NOPE"},
                 "not a rule"]""");
        // notes.txt adds no problem to the five expected below, so a file without the .json
        // extension is not read as rules.
        TestFiles.write(rules.resolve("notes.txt"), "not a rule file");

        RuleSet.LoadResult result = RuleSet.reload(game);

        // Only the two valid rules of a-good.json load, in file order. The problem list shows the
        // files are read in name order a, b, c.
        assertEquals(List.of("gl-oom", "unused"), result.rules().stream().map(RuleSet.Rule::id).toList());
        List<String> problems = result.problems();
        assertEquals(5, problems.size(), problems::toString);
        // The regex cuts each problem at the first " (", so only the stable prefix is compared.
        // The bare string, which has no id, is named by its position as rule #4.
        assertEquals(List.of("b-broken.json: bad JSON", "c-mixed.json: rule 'no-pattern': missing 'pattern'",
                        "c-mixed.json: rule 'bad-regex': bad pattern", "c-mixed.json: rule 'bad-enum': unknown category 'NOPE'",
                        "c-mixed.json: rule #4: not a JSON object"),
                problems.stream().map(p -> p.replaceAll(" \\(.*", "")).toList());

        // The matching user rule becomes primary with the id rule/gl-oom. Its severity, mods and
        // fixes come from the JSON, and its evidence quotes the line that matched.
        DiagnosisResult primary = analyze("java.lang.RuntimeException: GL_OUT_OF_MEMORY in chunk renderer\n"
                + "\tat net.minecraft.class_761.method_3251(class_761.java:10)").primary().orElseThrow();
        assertEquals("rule/gl-oom", primary.id());
        assertEquals(Severity.FATAL, primary.severity());
        assertEquals(List.of("sodium"), primary.suspectedModIds());
        assertEquals(List.of("Lower the render distance"), primary.suggestedFixes().stream().map(SuggestedFix::description).toList());
        assertEquals("The user rule 'gl-oom' matched the line: java.lang.RuntimeException: GL_OUT_OF_MEMORY in chunk renderer",
                primary.evidence().get(0).message());
    }

    @Test
    void analyzerLoadsOnFirstUseThenKeepsTheRulesLastLoaded() throws Exception {
        Path file = game.resolve("config/crash_doctor/rules/r.json");
        TestFiles.write(file, "{\"id\": \"first\", \"pattern\": \"boom\", \"title\": \"First\"}");
        assertEquals("rule/first", analyze("java.lang.IllegalStateException: boom").primary().orElseThrow().id());

        // Rewriting the file does not change the result: the rules loaded on first use stay in
        // force until RuleSet.reload runs.
        TestFiles.write(file, "{\"id\": \"second\", \"pattern\": \"boom\", \"title\": \"Second\"}");
        assertEquals("rule/first", analyze("java.lang.IllegalStateException: boom").primary().orElseThrow().id());
        RuleSet.reload(game);
        assertEquals("rule/second", analyze("java.lang.IllegalStateException: boom").primary().orElseThrow().id());
    }

    @Test
    void miniJsonReadsNestedValuesInOrder() {
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("z", java.util.Arrays.asList(1L, -25.0, true, false, null, "é\n\"q\"/"));
        expected.put("a", Map.of());
        assertEquals(expected, MiniJson.parse(" {\"z\": [1, -2.5e1, true, false, null, \"\\u00e9\\n\\\"q\\\"\\/\"], \"a\": {}} "));
        // Object keys keep their order of appearance, z before a, rather than sorted order.
        assertEquals(List.of("z", "a"), List.copyOf(((Map<?, ?>) MiniJson.parse("{\"z\": 1, \"a\": 2}")).keySet()));
    }

    @ParameterizedTest
    @ValueSource(strings = {"", "{", "[1,]", "{\"a\" 1}", "{a: 1}", "\"open", "tru", "[1] 2", "\"\\q\"", "\"\\u12\"", "-"})
    void miniJsonRejectsMalformedInput(String json) {
        assertThrows(IllegalArgumentException.class, () -> MiniJson.parse(json));
    }
}
