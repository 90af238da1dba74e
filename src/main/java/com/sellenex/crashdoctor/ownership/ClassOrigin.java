package com.sellenex.crashdoctor.ownership;

/** Where a frame's class most plausibly comes from. */
public enum ClassOrigin {
    /** JDK / bootstrap classes (java.*, javax.*, jdk.*, sun.*, com.sun.*). */
    JAVA,
    /** Minecraft proper (net.minecraft.*, com.mojang.*). */
    MINECRAFT,
    /** The mod loader itself (Fabric Loader, Forge/MinecraftForge, cpw, spongepowered mixin, Quilt). */
    LOADER,
    /** A shared library bundled widely across mods (com.google, org.apache, io.netty, org.lwjgl, ...). */
    LIBRARY,
    /** A class whose package is packaged inside a mod jar. */
    MOD,
    /** No confident classification. */
    UNKNOWN
}
