// Stand-in for Fabric Loader's Mixin service: class bytes come from the class path, the side from FabricLoader.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformManager;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

import net.fabricmc.loader.api.FabricLoader;

public class StandInMixinService extends MixinServiceAbstract
        implements IClassProvider, IClassBytecodeProvider {
    private final ClassLoader loader = StandInMixinService.class.getClassLoader();
    private IMixinTransformer transformer;

    IMixinTransformer transformer() {
        if (transformer == null) transformer = getInternal(IMixinTransformerFactory.class).createTransformer();
        return transformer;
    }

    @Override
    public String getName() {
        return "SECTOLCRAFT stand-in loader";
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public IClassProvider getClassProvider() {
        return this;
    }

    @Override
    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    @Override
    public IClassTracker getClassTracker() {
        return null;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of(Side.class.getName());
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader.getResourceAsStream(name);
    }

    @Override
    public URL[] getClassPath() {
        return new URL[0];
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name, true, loader);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, loader);
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /**
     * The runTransformers argument is ignored and the bytes come straight from the class path,
     * whereas Fabric Loader's own Mixin service can pass them through its other class transformers
     * first.
     */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        try (InputStream bytes = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (bytes == null) throw new ClassNotFoundException(name);
            ClassNode node = new ClassNode();
            new ClassReader(bytes).accept(node, readerFlags);
            return node;
        }
    }

    /**
     * The platform agent that tells Mixin the side: "client" mixins apply when the client stand-in is on the class
     * path, since this host then runs its clients in the same JVM as the dedicated server.
     */
    public static class Side implements IMixinPlatformServiceAgent {
        @Override
        public String getSideName() {
            return Side.class.getClassLoader().getResource("net/minecraft/client/Minecraft.class") != null
                    ? "CLIENT" : FabricLoader.getInstance().getEnvironmentType().name();
        }

        @Override
        public AcceptResult accept(MixinPlatformManager manager, IContainerHandle handle) {
            return AcceptResult.REJECTED;
        }

        @Override
        public String getPhaseProvider() {
            return null;
        }

        @Override
        public void prepare() {
        }

        @Override
        public void initPrimaryContainer() {
        }

        @Override
        public void inject() {
        }

        @Override
        public void init() {
        }

        @Override
        public Collection<IContainerHandle> getMixinContainers() {
            return List.of();
        }

        @Override
        public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {
        }

        @Override
        public void unwire() {
        }
    }
}
