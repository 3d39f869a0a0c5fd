// Stand-in for ZombieBuddy, the Java agent that loads Java mods into the game: reads the mod's
// mod.info, applies each @Patch class of the package javaPkgName names as ByteBuddy Advice on the
// methods it names, then calls that package's Main.main. Written from the mod's patch classes and
// ByteBuddy's documentation.
package me.zed_0xff.zombie_buddy;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.asm.AsmVisitorWrapper;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Type;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.pool.TypePool;
import net.bytebuddy.utility.OpenedClassReader;

public final class Loader {
    /** Each Patch annotation and the ByteBuddy annotation it stands for. */
    private static final Map<String, String> ADVICE = Map.of(
            Type.getDescriptor(Patch.OnEnter.class), Type.getDescriptor(Advice.OnMethodEnter.class),
            Type.getDescriptor(Patch.OnExit.class), Type.getDescriptor(Advice.OnMethodExit.class),
            Type.getDescriptor(Patch.Argument.class), Type.getDescriptor(Advice.Argument.class),
            Type.getDescriptor(Patch.AllArguments.class), Type.getDescriptor(Advice.AllArguments.class),
            Type.getDescriptor(Patch.Return.class), Type.getDescriptor(Advice.Return.class),
            Type.getDescriptor(Patch.Local.class), Type.getDescriptor(Advice.Local.class));

    private Loader() {}

    /** Loads the mod in modDir and returns the patch classes it applied. */
    public static List<Class<?>> load(Path modDir) throws Exception {
        String pkg = modInfo(modDir).get("javaPkgName");
        if (pkg == null) throw new IllegalArgumentException("mod.info names no javaPkgName");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        List<Class<?>> patches = new ArrayList<>();
        Map<String, List<AsmVisitorWrapper>> targets = new LinkedHashMap<>();
        for (String name : classes(loader, pkg)) {
            Class<?> type = Class.forName(name, false, loader);
            Patch patch = type.getAnnotation(Patch.class);
            if (patch == null) continue;
            patches.add(type);
            targets.computeIfAbsent(patch.className(), key -> new ArrayList<>())
                    .add(advice(type, loader).on(ElementMatchers.named(patch.methodName())));
        }
        AgentBuilder agent = new AgentBuilder.Default()
                .disableClassFormatChanges()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(AgentBuilder.Listener.StreamWriting.toSystemError().withErrorsOnly());
        for (Map.Entry<String, List<AsmVisitorWrapper>> target : targets.entrySet()) {
            agent = agent.type(ElementMatchers.named(target.getKey()))
                    .transform((builder, type, classLoader, module, domain) -> {
                        DynamicType.Builder<?> patched = builder;
                        for (AsmVisitorWrapper advice : target.getValue()) patched = patched.visit(advice);
                        return patched;
                    });
        }
        Instrumentation instrumentation = ByteBuddyAgent.install();
        agent.installOn(instrumentation);
        Method main;
        try {
            main = Class.forName(pkg + ".Main", true, loader).getMethod("main", String[].class);
        } catch (ClassNotFoundException | NoSuchMethodException absent) {
            return patches;
        }
        main.invoke(null, (Object) new String[0]);
        return patches;
    }

    /** The key=value lines of modDir/mod.info. */
    static Map<String, String> modInfo(Path modDir) throws IOException {
        Map<String, String> info = new LinkedHashMap<>();
        for (String line : Files.readAllLines(modDir.resolve("mod.info"))) {
            int at = line.indexOf('=');
            if (at > 0) info.put(line.substring(0, at).trim(), line.substring(at + 1).trim());
        }
        return info;
    }

    /** The names of the classes of package pkg, directly in it, on the class path. */
    private static List<String> classes(ClassLoader loader, String pkg) throws Exception {
        String path = pkg.replace('.', '/');
        List<String> names = new ArrayList<>();
        for (URL url : Collections.list(loader.getResources(path))) {
            if ("jar".equals(url.getProtocol())) {
                JarURLConnection connection = (JarURLConnection) url.openConnection();
                connection.setUseCaches(false);
                try (JarFile jar = connection.getJarFile()) {
                    for (JarEntry entry : Collections.list(jar.entries())) {
                        String name = entry.getName();
                        if (name.startsWith(path + "/") && name.endsWith(".class")
                                && name.indexOf('/', path.length() + 1) < 0) {
                            names.add(name.substring(0, name.length() - 6).replace('/', '.'));
                        }
                    }
                }
            } else {
                try (DirectoryStream<Path> dir = Files.newDirectoryStream(Path.of(url.toURI()), "*.class")) {
                    for (Path file : dir) {
                        String name = file.getFileName().toString();
                        names.add(pkg + "." + name.substring(0, name.length() - 6));
                    }
                }
            }
        }
        return names;
    }

    /** The patch class as Advice: its bytes with each Patch annotation rewritten to ByteBuddy's. */
    private static Advice advice(Class<?> patch, ClassLoader loader) throws IOException {
        String resource = patch.getName().replace('.', '/') + ".class";
        byte[] original;
        try (InputStream in = loader.getResourceAsStream(resource)) {
            original = in.readAllBytes();
        }
        ClassReader reader = OpenedClassReader.of(original);
        ClassWriter writer = new ClassWriter(reader, 0);
        reader.accept(new ClassVisitor(OpenedClassReader.ASM_API, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature,
                                             String[] exceptions) {
                return new MethodVisitor(OpenedClassReader.ASM_API,
                        super.visitMethod(access, name, descriptor, signature, exceptions)) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                        return rewrite(super.visitAnnotation(ADVICE.getOrDefault(desc, desc), visible));
                    }

                    @Override
                    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
                        return super.visitParameterAnnotation(parameter, ADVICE.getOrDefault(desc, desc), visible);
                    }
                };
            }
        }, 0);
        ClassFileLocator locator = new ClassFileLocator.Compound(
                ClassFileLocator.Simple.of(patch.getName(), writer.toByteArray()),
                ClassFileLocator.ForClassLoader.of(loader),
                ClassFileLocator.ForClassLoader.of(Advice.class.getClassLoader()));
        return Advice.to(TypePool.Default.of(locator).describe(patch.getName()).resolve(), locator);
    }

    /** skipOn = true becomes ByteBuddy's skipOn = OnNonDefaultValue.class; false is its default. */
    private static AnnotationVisitor rewrite(AnnotationVisitor visitor) {
        return new AnnotationVisitor(OpenedClassReader.ASM_API, visitor) {
            @Override
            public void visit(String name, Object value) {
                if (!"skipOn".equals(name)) super.visit(name, value);
                else if (Boolean.TRUE.equals(value)) super.visit(name, Type.getType(Advice.OnNonDefaultValue.class));
            }
        };
    }
}
