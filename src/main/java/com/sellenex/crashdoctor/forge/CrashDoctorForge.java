package com.sellenex.crashdoctor.forge;

import com.sellenex.crashdoctor.Constants;
import com.sellenex.crashdoctor.CrashDoctorLog;
import com.sellenex.crashdoctor.forge.client.CrashDoctorForgeClient;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;

/**
 * Crash Doctor entry point on Forge. Client-side wiring is only registered on the physical client,
 * so dedicated servers never touch client classes.
 */
@Mod("crash_doctor")
public final class CrashDoctorForge {

    public CrashDoctorForge() {
        CrashDoctorLog.LOGGER.info("{} initialized (Forge)", Constants.MOD_NAME);

        if (FMLEnvironment.dist == Dist.CLIENT) {
            // Only the client gets the mod event bus, because key mappings are registered there;
            // the constructor runs once per load, so listeners are added once.
            CrashDoctorForgeClient.init(FMLJavaModLoadingContext.get().getModEventBus());
        }
    }
}
