// Stand-in for Fabric Loader's class loading (Knot): a Java agent that weaves the mods' mixins into the
// stand-in game classes as they load, through the real Mixin runtime and the mods' mixin configs.
package net.fabricmc.loader.impl;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

import net.fabricmc.loader.api.FabricLoader;

public final class MixinAgent {
    private MixinAgent() {
    }

    public static void premain(String arguments, Instrumentation instrumentation) throws ReflectiveOperationException {
        MixinBootstrap.init();
        FabricLoader.getInstance().getMixinConfigs().forEach(Mixins::addConfiguration);
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = ((StandInMixinService) MixinService.getService()).transformer();
        MixinExtrasBootstrap.init();
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
                    ProtectionDomain domain, byte[] bytes) {
                if (redefined != null || internalName == null || !target(internalName)) return null;
                String name = internalName.replace('/', '.');
                return transformer.transformClassBytes(name, name, bytes);
            }
        });
    }

    /** The game and its neighbours are woven; the mods, libraries and the JDK are not. */
    private static boolean target(String internalName) {
        // Fabric Loader lets mixins target every class its loader loads, including mod classes.
        return internalName.startsWith("net/minecraft/") || internalName.startsWith("com/mojang/")
                || internalName.startsWith("xyz/nikitacartes/");
    }
}
