// Stand-in for Fabric Loader: the pre-launch entrypoint.
package net.fabricmc.loader.api.entrypoint;

public interface PreLaunchEntrypoint {
    void onPreLaunch();
}
