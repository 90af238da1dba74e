package com.sellenex.crashdoctor.parse;

import java.util.Set;

/**
 * Reflection/wrapper exceptions that obscure the real crash. They must be recognized so cause-chain
 * scoring can prefer the meaningful root. The set is seeded, not exhaustive.
 */
public final class WrapperExceptions {

    /**
     * Matched by exact fully-qualified name, so subclasses of these are not treated as wrappers.
     * meaningfulCause skips them from the deepest cause outward.
     */
    public static final Set<String> DEFAULT = Set.of(
            "java.lang.Throwable",
            "java.lang.Exception",
            "java.lang.Error",
            "java.lang.RuntimeException",
            "java.lang.ExceptionInInitializerError",
            "java.lang.reflect.InvocationTargetException",
            "java.lang.reflect.UndeclaredThrowableException",
            "java.util.concurrent.CompletionException",
            "java.util.concurrent.ExecutionException",
            // Minecraft and mod-loader containers around the true fatal
            "net.minecraft.ReportedException",
            "net.fabricmc.loader.impl.FormattedException",
            "net.minecraftforge.fml.ModLoadingException",
            "net.minecraftforge.fml.LoadingFailedException"
    );

    private WrapperExceptions() {}
}
