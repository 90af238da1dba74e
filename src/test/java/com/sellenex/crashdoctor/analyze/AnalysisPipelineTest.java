/*
 * Checks that the default analysis pipeline yields the expected primary diagnosis id for each
 * analyzer's main case, and that the suspect ranker then puts the expected mod first. Each case
 * builds a context from a temporary game folder and a fixed mod list, runs the pipeline, then
 * hands the resulting report and the same context to SuspectRanker.rank. A second test gives the
 * pipeline an analyzer that throws. It checks that the failure is recorded as an internal error
 * while the other analyzers still run.
 */
package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.TestFiles;
import com.sellenex.crashdoctor.model.DiagnosisResult;
import com.sellenex.crashdoctor.model.ModInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static com.sellenex.crashdoctor.TestFiles.crashReport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnalysisPipelineTest {

    /**
     * The game folder holds the mod jars and the crash report or log, and the context resolves its
     * files against it; JUnit supplies a new empty folder for each test invocation, so jars copied
     * in one case never leak into another.
     */
    @TempDir
    Path game;

    /** Each analyzer's main case: file, text ('|' = line break), primary diagnosis id, top suspect. */
    @ParameterizedTest(name = "{2}")
    @CsvSource(delimiter = ';', textBlock = """
            crash-a.txt; Mod 'User' (user) 1.0 requires any version of mod 'Iris' (iris), which is missing!; loader-dependency/user/iris; user
            crash-a.txt; java.lang.UnsupportedClassVersionError: com/example/foo/Util has been compiled by a more recent version of the Java Runtime (class file version 65.0), this version of the Java Runtime only recognizes class file versions up to 61.0|\tat java.base/java.lang.ClassLoader.defineClass1(Native Method); java-version/com.example.foo.Util; foo
            crash-a.txt; net.fabricmc.loader.impl.FormattedException: Duplicate mod: user; duplicate-mod/user; user
            crash-a.txt; org.spongepowered.asm.mixin.transformer.throwables.MixinTransformerError: An unexpected critical error was encountered|Caused by: org.spongepowered.asm.mixin.injection.throwables.InjectionError: Critical injection failure: @Inject could not find any targets in net.minecraft.class_310 from mod examplemod -> examplemod.mixins.json:ClientMixin; mixin-failure/examplemod.mixins.json; examplemod
            crash-a.txt; java.lang.NoClassDefFoundError: com/lib/lib/Thing|\tat com.example.user.Main.init(Main.java:10)|Caused by: java.lang.ClassNotFoundException: com.lib.lib.Thing|\tat java.base/jdk.internal.loader.BuiltinClassLoader.loadClass(BuiltinClassLoader.java:641); missing-class/com.lib.lib.Thing; user
            crash-a.txt; java.lang.NoClassDefFoundError: net/minecraft/class_9999; missing-class/net.minecraft.class_9999;
            crash-a.txt; java.lang.OutOfMemoryError|\tat java.base/java.util.Arrays.copyOf(Arrays.java:3512); memory/heap;
            latest.log; [12:00:01] [Render thread/ERROR]: GLFW error 65542: WGL: The driver does not appear to support OpenGL; graphics/driver-init;
            crash-a.txt; com.google.gson.JsonSyntaxException: Unterminated object at line 3 column 5 path $.x|Failed to load config file config/examplemod-client.json; config-corruption/examplemod-client.json; examplemod
            latest.log; [12:00:01] [Worker/ERROR]: Failed to load registries due to above errors|[12:00:02] [Worker/ERROR]: Unknown registry element removedmod:widget; registry/missing-entries; removedmod
            latest.log; [12:00:01] [Render thread/WARN]: Connection closed - mismatched mod list, missing [othermod:main, minecraft:play]; network/mod-mismatch; othermod
            crash-a.txt; java.lang.UnsatisfiedLinkError: Failed to load library: /tmp/lwjgl/liblwjgl.so; native-library/liblwjgl.so;
            hs_err_pid42.log; # A fatal error has been detected by the Java Runtime Environment:|#  SIGSEGV (0xb) at pc=0x00007f|# Problematic frame:|# C  [libnvidia-glcore.so.535+0xe1a2f0]; native-crash/C  [libnvidia-glcore.so.535+0xe1a2f0];
            crash-a.txt; java.lang.IllegalStateException: boom|\tat com.example.user.Main.tick(Main.java:5)|\tat net.minecraft.class_310.method_1523(class_310.java:9); generic/IllegalStateException; user
            crash-a.txt; java.lang.RuntimeException: outer|\tat net.minecraft.class_310.method_1523(class_310.java:9)|\tSuppressed: java.lang.IllegalStateException: closing|\t\tat net.minecraft.class_310.method_1574(class_310.java:100)|Caused by: java.lang.NullPointerException: value is null|\tat com.example.user.Main.tick(Main.java:5); generic/NullPointerException; user
            crash-a.txt; java.lang.IllegalStateException: boom|\tat TRANSFORMER/user@1.0/com.example.user.Main.tick(Main.java:5) ~[user.jar%23190!/:1.0] {re:classloading}|\tat TRANSFORMER/minecraft@1.20.1/net.minecraft.world.level.Level.tick(Level.java:479) ~[client-1.20.1-srg.jar%23264!/:?] {re:classloading,pl:accesstransformer:B}; generic/IllegalStateException; user
            """)
    void primaryDiagnosisAndTopSuspect(String file, String text, String diagnosis, String suspect) throws Exception {
        // The minecraft entry has no jar. The user entry owns com/example/user/Main.class, which
        // the stack-frame cases point at. The foo entry holds only Other.class, yet the
        // java-version case names com.example.foo.Util and still expects foo on top. The
        // examplemodaddon entry shares examplemod's prefix, while the mixin and config cases still
        // expect examplemod itself.
        List<ModInfo> mods = List.of(new ModInfo("minecraft", "Minecraft", "1.20.1", null),
                TestFiles.mod(game, "user", "com/example/user/Main.class", ""),
                TestFiles.mod(game, "foo", "com/example/foo/Other.class", ""),
                TestFiles.mod(game, "examplemodaddon"),
                TestFiles.mod(game, "examplemod", "com/example/mixin/ClientMixin.class", ""));
        // Only the duplicate-mod case puts a second copy of user's jar into mods/, so the folder
        // really holds two jars with the id user.
        if (diagnosis.startsWith("duplicate-mod/")) {
            Files.copy(mods.get(1).jarPath(), game.resolve("mods/user-old.jar"));
        }
        // The '|' separators become real line breaks; the \t sequences in the text block are
        // already tabs through Java's escape handling, so each "|\tat ..." turns into an indented
        // stack-trace line.
        String body = text.replace("|", "\n");
        // Files named crash-* land under crash-reports/ wrapped by crashReport; every other name
        // (latest.log, hs_err_pid42.log) lands under logs/ as the raw text.
        AnalysisContext context = TestFiles.context(game, (file.startsWith("crash-") ? "crash-reports/" : "logs/") + file,
                file.startsWith("crash-") ? crashReport(body) : body, mods);

        AnalysisReport report = AnalysisPipeline.createDefault().run(context);
        List<SuspectRanker.Suspect> suspects = SuspectRanker.rank(report, context);

        // An empty primary maps to null so it can be compared with the diagnosis column.
        assertEquals(diagnosis, report.primary().map(DiagnosisResult::id).orElse(null));
        // A blank last CSV column arrives as null, so cases ending in ';' expect the ranker to
        // return no suspects at all.
        assertEquals(suspect, suspects.isEmpty() ? null : suspects.get(0).modId());
        // A throwing analyzer would otherwise hide behind a correct primary diagnosis, so every
        // main case must also finish with no internal errors; the supplier prints them only on
        // failure.
        assertTrue(report.internalErrors().isEmpty(), report.internalErrors()::toString);
    }

    @Test
    void failingAnalyzerIsRecordedAndTheOthersStillRank() throws Exception {
        // This analyzer throws on every input, to check that one analyzer's exception does not
        // stop the run.
        CrashAnalyzer broken = new CrashAnalyzer() {
            public String id() {
                return "broken";
            }

            public List<DiagnosisCandidate> analyze(AnalysisContext context) {
                throw new IllegalStateException("bad input");
            }
        };
        // No mods are installed, so the diagnoses come only from the Metaspace OutOfMemoryError
        // text in logs/latest.log.
        AnalysisContext context = TestFiles.context(game, "logs/latest.log",
                "java.lang.OutOfMemoryError: Metaspace\n\tat java.base/java.lang.Thread.run(Thread.java:840)", List.of());

        // The broken analyzer comes first, so the remaining two can only report if the pipeline
        // carries on after the exception.
        AnalysisReport report = new AnalysisPipeline(List.of(broken, new GenericExceptionAnalyzer(), new MemoryAnalyzer()))
                .run(context);

        // Each internal error is the analyzer id, a colon, then the exception's toString.
        assertEquals(List.of("broken: java.lang.IllegalStateException: bad input"), report.internalErrors());
        // MemoryAnalyzer is listed after GenericExceptionAnalyzer, yet memory/Metaspace comes
        // first. The report's order therefore does not follow the order of the analyzer list.
        assertEquals(List.of("memory/Metaspace", "generic/OutOfMemoryError"),
                report.diagnoses().stream().map(DiagnosisResult::id).toList());
    }
}
