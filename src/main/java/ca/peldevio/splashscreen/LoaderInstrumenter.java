/*
 * Patches the Fabric loader implementation class at runtime so that its invokeEntrypoints method
 * reports progress through Bridge. init obtains an Instrumentation instance and registers a
 * retransform-capable transformer that only touches that one class. It then loads the class
 * through up to three candidate classloaders and retransforms every distinct copy found, since
 * each loader can hold its own copy. The transformer hands the bytes to patchFabricLoaderImpl,
 * which uses the ASM tree API to insert two static calls and returns null when nothing was
 * inserted, leaving the class as it was. Failures are printed and swallowed so loading carries on.
 */
package ca.peldevio.splashscreen;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;

import net.lenni0451.reflect.Agents;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Transformeert {@code net.fabricmc.loader.impl.FabricLoaderImpl} zodat
 * {@code invokeEntrypoints} voortgang naar {@link LoaderProgress} stuurt
 * (via {@link Bridge}):
 * <ul>
 *   <li>Na het opslaan van het resultaat van {@code getEntrypointContainers}
 *       → {@link LoaderProgress#onEntrypointPhaseStart}: totaal aantal
 *       containers voor de phase (main / client).</li>
 *   <li>Bij de eerste {@code Consumer.accept}-aanroep
 *       → {@link LoaderProgress#onEntrypointProcessed}.</li>
 * </ul>
 *
 * Fail-soft: iedere fout wordt gelogd en geslikt, de loader werkt gewoon door.
 */
public final class LoaderInstrumenter {

    /**
     * The dotted form is what Class.forName takes; the slash form below is the JVM internal name
     * that transform receives and compares against.
     */
    static final String FABRIC_LOADER_IMPL = "net.fabricmc.loader.impl.FabricLoaderImpl";
    static final String FABRIC_LOADER_IMPL_INTERNAL = "net/fabricmc/loader/impl/FabricLoaderImpl";

    /**
     * Volatile so that a thread calling isActive sees the value written at the end of init.
     */
    private static volatile boolean active = false;

    private LoaderInstrumenter() {}

    public static void init() {
        try {
            // Any failure here, including when no Instrumentation can be obtained, falls through
            // to the outer catch and leaves active false.
            Instrumentation instr = Agents.getInstrumentation();
            System.out.println("[Splashscreen] Instrumentation obtained: " + instr.getClass().getName());

            // The second argument true registers the transformer as retransform-capable; without
            // it retransformClasses below would not pass already-loaded classes through it.
            instr.addTransformer(new ClassFileTransformer() {
                @Override
                public byte[] transform(Module module, ClassLoader loader, String internalName,
                                        Class<?> classBeingRedefined, ProtectionDomain protectionDomain,
                                        byte[] classFileBuffer) {
                    // Returning null tells the JVM to keep the bytes unchanged, so every other
                    // class passes through untouched.
                    if (!FABRIC_LOADER_IMPL_INTERNAL.equals(internalName)) return null;
                    try {
                        byte[] patched = patchFabricLoaderImpl(classFileBuffer);
                        System.out.println("[Splashscreen] transform: " + internalName
                            + " (loader: " + (loader == null ? "<bootstrap>" : loader.getClass().getSimpleName() + "@" + System.identityHashCode(loader)) + ")"
                            + " -> " + (patched == null ? "ONVERANDERD(null)" : "GEPATCHT (" + patched.length + " bytes)"));
                        return patched;
                    } catch (Throwable t) {
                        System.out.println("[Splashscreen] transform failed: " + t);
                        t.printStackTrace(System.out);
                        // Swallowing the error means the class keeps its unpatched bytes instead
                        // of failing to load.
                        return null;
                    }
                }
            }, true);
            // Verzamel kandidaat-classloaders (unieke referenties)
            LinkedHashSet<Class<?>> targets = new LinkedHashSet<>();
            // Order is context loader, own loader, system loader; addCandidate drops nulls and
            // repeats, so at most three loaders are tried.
            List<ClassLoader> candidates = new ArrayList<>();
            addCandidate(candidates, Thread.currentThread().getContextClassLoader());
            addCandidate(candidates, LoaderInstrumenter.class.getClassLoader());
            addCandidate(candidates, ClassLoader.getSystemClassLoader());
            for (ClassLoader cl : candidates) {
                try {
                    // initialize=true may load the class fresh, which already runs it through the
                    // transformer; the LinkedHashSet keeps one entry when several loaders delegate
                    // to the same Class object.
                    targets.add(Class.forName(FABRIC_LOADER_IMPL, true, cl));
                } catch (Throwable ignored) {}
            }
            System.out.println("[Splashscreen] FabricLoaderImpl copies found: " + targets.size());
            for (Class<?> c : targets) {
                try {
                    // Runs the registered transformer over the already-loaded class; a failure for
                    // one copy is only logged so the remaining copies are still tried.
                    instr.retransformClasses(c);
                    System.out.println("[Splashscreen] retransformClasses OK op " + c.getClassLoader() + " (class=" + c + ")");
                } catch (Throwable t) {
                    System.out.println("[Splashscreen] retransformClasses FAILED on " + c + ": " + t.getClass().getSimpleName() + ": " + t.getMessage());
                }
            }

            // Set once the transformer is registered, even if no copy was found or every
            // retransform failed.
            active = true;
            System.out.println("[Splashscreen] Instrumentation active (FabricLoaderImpl retransformed)");
        } catch (Throwable t) {
            System.out.println("[Splashscreen] Instrumentation failed: " + t.getClass().getSimpleName() + ": " + t.getMessage());
            active = false;
        }
    }

    private static void addCandidate(List<ClassLoader> list, ClassLoader cl) {
        // A null loader is skipped, and contains uses equals, so the same loader reached by two
        // routes is listed once.
        if (cl != null && !list.contains(cl)) list.add(cl);
    }

    public static boolean isActive() { return active; }

    private static byte[] patchFabricLoaderImpl(byte[] bytes) throws Exception {
        ClassReader cr = new ClassReader(bytes);
        ClassNode cn = new ClassNode();
        // Flags 0 keep frames and debug info as read, which the writer below relies on.
        cr.accept(cn, 0);

        // Takes the first method with this name regardless of its descriptor.
        MethodNode method = cn.methods.stream()
            .filter(m -> m.name.equals("invokeEntrypoints"))
            .findFirst()
            .orElse(null);
        if (method == null) return null;

        boolean changed = false;

        // Hook 1: na de ASTORE van het resultaat van de eerste invokevirtual
        // "getEntrypointContainers" → Bridge.phaseStart(key, containers.size())
        ListIterator<AbstractInsnNode> it = method.instructions.iterator();
        int selectedSlot = -1;
        while (it.hasNext()) {
            AbstractInsnNode insn = it.next();
            // Only the first invokevirtual of getEntrypointContainers is considered, and hook 1
            // applies only if the very next instruction stores its result with ASTORE.
            if (insn.getOpcode() == Opcodes.INVOKEVIRTUAL && insn instanceof MethodInsnNode m) {
                if (m.name.equals("getEntrypointContainers")) {
                    AbstractInsnNode storeInsn = insn.getNext();
                    if (storeInsn instanceof VarInsnNode v && storeInsn.getOpcode() == Opcodes.ASTORE) {
                        selectedSlot = v.var;
                        // Bridge-call invoegen na de store
                        InsnList bridge = new InsnList();
                        // Loads local slot 1, which this code treats as the phase key string.
                        bridge.add(new VarInsnNode(Opcodes.ALOAD, 1)); // key-param
                        bridge.add(new VarInsnNode(Opcodes.ALOAD, selectedSlot));
                        // Assumes the stored value implements java.util.Collection and calls size
                        // through that interface.
                        bridge.add(new MethodInsnNode(Opcodes.INVOKEINTERFACE,
                            "java/util/Collection", "size", "()I", true));
                        bridge.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                            "ca/peldevio/splashscreen/Bridge", "phaseStart",
                            "(Ljava/lang/String;I)V", false));
                        // Inserting after the store means the slot already holds the containers
                        // when size runs.
                        method.instructions.insert(storeInsn, bridge);
                        changed = true;
                    }
                    // Stops at the first match whether or not the store pattern fit.
                    break;
                }
            }
        }

        // Hook 2: na de instructie die op de eerste Consumer.accept-aanroep
        // volgt → Bridge.processed(key)
        Iterator<AbstractInsnNode> it2 = method.instructions.iterator();
        while (it2.hasNext()) {
            AbstractInsnNode insn = it2.next();
            // Requires an exact owner, name and descriptor match; only the first such call site in
            // the method is hooked.
            if (insn.getOpcode() == Opcodes.INVOKEINTERFACE && insn instanceof MethodInsnNode mi
                    && mi.owner.equals("java/util/function/Consumer")
                    && mi.name.equals("accept") && mi.desc.equals("(Ljava/lang/Object;)V")) {
                AbstractInsnNode next = insn.getNext();
                InsnList bridge = new InsnList();
                bridge.add(new VarInsnNode(Opcodes.ALOAD, 1)); // key-param
                bridge.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                    "ca/peldevio/splashscreen/Bridge", "processed",
                    "(Ljava/lang/String;)V", false));
                // The call goes after the instruction that follows accept, not directly after
                // accept, and runs each time execution passes that point.
                method.instructions.insert(next, bridge);
                changed = true;
                break;
            }
        }

        // Null means unchanged to the transformer, so a method without either pattern is left as
        // loaded.
        if (!changed) return null;

        // Passing the reader lets the writer reuse its constant pool; COMPUTE_MAXS only
        // recalculates stack and local sizes, which suffices because both inserted sequences
        // contain no jumps and leave the stack as they found it.
        ClassWriter cw = new ClassWriter(cr, ClassWriter.COMPUTE_MAXS);
        cn.accept(cw);
        return cw.toByteArray();
    }
}
