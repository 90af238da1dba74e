package com.sellenex.crashdoctor.fabric;

import com.sellenex.crashdoctor.watchdog.CrashWatchdog;

import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/** Arms the watchdog at pre-launch, so early launch failures are caught. */
public final class CrashDoctorFabricPreLaunch implements PreLaunchEntrypoint {

    @Override
    public void onPreLaunch() {
        // The client initializer calls install again later, before clientInit.
        CrashWatchdog.install();
    }
}
