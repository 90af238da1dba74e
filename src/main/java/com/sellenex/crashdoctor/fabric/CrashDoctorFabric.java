/*
 * Fabric main entrypoint; its only work is logging through the shared logger that the mod named in
 * Constants has initialized.
 */
package com.sellenex.crashdoctor.fabric;

import com.sellenex.crashdoctor.Constants;
import com.sellenex.crashdoctor.CrashDoctorLog;

import net.fabricmc.api.ModInitializer;

public final class CrashDoctorFabric implements ModInitializer {

    @Override
    public void onInitialize() {
        CrashDoctorLog.LOGGER.info("{} initialized (Fabric)", Constants.MOD_NAME);
    }
}
