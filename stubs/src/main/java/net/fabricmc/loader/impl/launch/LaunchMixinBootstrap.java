// Stand-in launch: names the launch's Mixin service to Mixin.
package net.fabricmc.loader.impl.launch;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class LaunchMixinBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "StandInLaunch";
    }

    @Override
    public String getServiceClassName() {
        return LaunchMixinService.class.getName();
    }

    @Override
    public void bootstrap() {}
}
