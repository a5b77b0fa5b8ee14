package telvaro;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: runs the MIDlet suite (target/classes packed as a jar whose manifest is
 * target/telvaro.jad) in MicroEmulator 2.0.4, in-process and headless, the way
 * org.microemu.app.Headless does: Common + default J2SE device (176x220 full-screen canvas; the
 * game uses its top-left 128x160) + MicroEmulator's MIDlet class loader. Keys go through the
 * device's buttons and input method. Record stores live in memory and survive restart(). One phone
 * runs at a time; starting another stops the previous one.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_L = -6, SOFT_R = -7;
    static final int FRAME = 60;
    /** Throwables the emulator logged since the last start() (game-thread crashes, event errors); ThreadDeath excluded. */
    public static final List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

    static {
        System.setProperty("java.awt.headless", "true"); // before the AWT-backed device classes below
        Logger.removeAllAppenders(); // the emulator logs every class load to stdout; keep errors and throwables
        Logger.addAppender(e -> {
            Throwable t = e.getThrowable();
            if (t instanceof ThreadDeath) return;
            if (t != null) errors.add(t);
            if (t != null || e.getLevel() >= LoggingEvent.ERROR) System.err.println("[emulator] " + e.getMessage());
            if (t != null) t.printStackTrace();
        });
    }

    private static Phone running;
    /** The device's screen and context, made once: the emulator creates its device only once per JVM. */
    private static final NoUiDisplayComponent DISPLAY = new NoUiDisplayComponent();
    private static final EmulatorContext CONTEXT = new EmulatorContext() {
        final InputMethod im = new J2SEInputMethod();
        final FontManager fm = new J2SEFontManager();
        final DeviceDisplay dd = new J2SEDeviceDisplay(this);
        public DisplayComponent getDisplayComponent() { return DISPLAY; }
        public InputMethod getDeviceInputMethod() { return im; }
        public DeviceDisplay getDeviceDisplay() { return dd; }
        public FontManager getDeviceFontManager() { return fm; }
        public InputStream getResourceAsStream(String name) {
            return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }
        public boolean platformRequest(String url) { return false; }
    };

    public final MemoryRecordStoreManager rms = new MemoryRecordStoreManager();
    private final File suite;
    private final String midletClass;
    private Set<Thread> before;
    public MIDlet midlet;
    public ClassLoader loader;

    private Phone(File suite, String midletClass) {
        this.suite = suite;
        this.midletClass = midletClass;
    }

    /** Starts the game: target/classes with the suite descriptor target/telvaro.jad (both made by process-resources). */
    public static Phone start() {
        return start(new File("target/classes"), new File("target/telvaro.jad"));
    }

    /** Starts the MIDlet named by MIDlet-1 of {@code jad} (manifest syntax) from the classes and resources in {@code classes}. */
    public static Phone start(File classes, File jad) {
        errors.clear();
        try {
            Manifest mf = new Manifest(new ByteArrayInputStream((new String(Files.readAllBytes(jad.toPath()), "UTF-8") + "\n").getBytes("UTF-8")));
            Phone p = new Phone(pack(classes, mf), mf.getMainAttributes().getValue("MIDlet-1").split(",")[2].trim());
            p.launch();
            return p;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Ends the running MIDlet and starts it again in a fresh MIDlet class loader, keeping the record stores. */
    public Phone restart() {
        stop();
        launch();
        return this;
    }

    private void launch() {
        if (running != null) running.stop();
        before = Thread.getAllStackTraces().keySet();
        J2SEMutableImage old = (J2SEMutableImage) DISPLAY.getDisplayImage();
        if (old != null) old.getImage().getGraphics().clearRect(0, 0, old.getWidth(), old.getHeight());
        Common emu = new Common(CONTEXT);
        emu.setRecordStoreManager(rms); // initParams keeps it; no --quit, so notifyDestroyed never calls System.exit
        emu.initParams(new ArrayList<>(Arrays.asList(suite.getPath())),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        emu.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            throw new IllegalStateException("MIDlet " + midletClass + " did not start: " + errors, errors.isEmpty() ? null : errors.get(0));
        }
        loader = midlet.getClass().getClassLoader();
        running = this;
    }

    /** Ends the MIDlet like a phone does: destroyApp(true) if it is still running, then its threads are killed. */
    public void stop() {
        if (running != this) return;
        running = null;
        if (!destroyed()) {
            try {
                MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
            } catch (Exception e) {
                // the MIDlet refused; its threads are killed below anyway
            }
        }
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof MIDletThread && !before.contains(t)) {
                kill(t);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static void kill(Thread t) {
        try {
            t.join(200);
            if (t.isAlive()) t.stop(); // a MIDlet thread runs until its loop ends; the phone kills it (JDK <= 19)
            t.join(1000);
        } catch (InterruptedException | UnsupportedOperationException e) {
            t.interrupt();
        }
    }

    /** Whether the MIDlet has called notifyDestroyed (or was destroyed by stop()). */
    public boolean destroyed() {
        return (Boolean) read(MIDlet.class, midlet, "destroyed");
    }

    /** Presses a key for 80 ms (more than one 60 ms frame), releases it, and waits a frame more. */
    public Phone key(int keyCode) { return hold(keyCode, 80); }

    /** Presses a device key, holds it {@code millis}, releases it, waits a frame (plus the device's release delay). */
    public Phone hold(int keyCode, long millis) {
        J2SEButton b = button(keyCode);
        J2SEInputMethod im = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
        im.buttonPressed(b, (char) 0);
        sleep(millis);
        im.buttonReleased(b, (char) 0);
        sleep(FRAME + (DeviceFactory.getDevice().hasRepeatEvents() ? 60 : 10));
        return this;
    }

    private static J2SEButton button(int keyCode) {
        for (Object o : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) o).getKeyCode() == keyCode) return (J2SEButton) o;
        }
        throw new IllegalArgumentException("the device has no key " + keyCode);
    }

    /** A class of the game, loaded through the MIDlet class loader. */
    public Class<?> type(String className) {
        try {
            return Class.forName(className, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** A static field of a game class. */
    public Object get(String className, String field) {
        return read(type(className), null, field);
    }

    public int getInt(String className, String field) {
        return ((Number) get(className, field)).intValue();
    }

    /** Reads a field: a static one when {@code target} is a class of the game, else the instance field of {@code target}. */
    public Object read(Object target, String name) {
        boolean isStatic = target instanceof Class;
        return read(isStatic ? (Class<?>) target : target.getClass(), isStatic ? null : target, name);
    }

    /** Sets a field: a static one when {@code target} is a class of the game, else the instance field of {@code target}. */
    public void set(Object target, String name, Object value) {
        boolean isStatic = target instanceof Class;
        try {
            field(isStatic ? (Class<?>) target : target.getClass(), name).set(isStatic ? null : target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Calls a static method of a game class (chosen by name and argument count). */
    public Object call(String className, String method, Object... args) {
        return invoke(type(className), method, args);
    }

    /**
     * Calls a method, chosen by name and argument count: a static one when {@code target} is a class
     * of the game, else an instance method of {@code target} or of its superclasses.
     */
    public Object invoke(Object target, String method, Object... args) {
        boolean isStatic = target instanceof Class;
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        // Through a method handle: after 15 calls Method.invoke generates an
                        // accessor class that the MIDlet class loader cannot link.
                        MethodHandle handle = MethodHandles.lookup().unreflect(m);
                        return (isStatic ? handle : handle.bindTo(target)).invokeWithArguments(args);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + "/" + args.length + " in " + target);
    }

    /** Polls {@code condition} every 10 ms until it holds (true) or {@code millis} pass (false). */
    public boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            try {
                if (Boolean.TRUE.equals(condition.call())) return true;
            } catch (Exception e) {
                // not ready yet (for example a class or store not there yet)
            }
            if (System.currentTimeMillis() > end) return false;
            sleep(10);
        }
    }

    /** Waits until a static field equals {@code value} (numbers compare by value). */
    public boolean waitFor(String className, String field, Object value, long millis) {
        return waitFor(() -> same(get(className, field), value), millis);
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return ((Number) a).longValue() == ((Number) b).longValue();
        return a == null ? b == null : a.equals(b);
    }

    /** Record {@code id} of the game's store "telvaro" (1 = settings, 2 = high scores), or null. */
    public byte[] record(int id) { return record("telvaro", id); }

    /** Reads a record straight from the in-memory RecordStoreImpl, without opening or closing the store. */
    public byte[] record(String store, int id) {
        Object rs = ((Hashtable<?, ?>) read(MemoryRecordStoreManager.class, rms, "recordStores")).get(store);
        if (rs == null) return null;
        byte[] data = (byte[]) ((Hashtable<?, ?>) read(rs.getClass(), rs, "records")).get(Integer.valueOf(id));
        return data == null ? null : data.clone();
    }

    /** The top-left 128x160 pixels of the device screen as 0xRRGGBB ints, or null before the first paint. */
    public int[] screen() {
        J2SEMutableImage img = (J2SEMutableImage) DISPLAY.getDisplayImage();
        if (img == null) return null;
        int[] px = ((BufferedImage) img.getImage()).getRGB(0, 0, 128, 160, null, 0, 128);
        for (int i = 0; i < px.length; i++) px[i] &= 0xffffff;
        return px;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException("no field " + name);
    }

    private static Object read(Class<?> c, Object target, String name) {
        try {
            return field(c, name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Packs a classes folder into a temporary MIDlet suite jar with manifest {@code mf}, as the jar plugin does. */
    static File pack(File classes, Manifest mf) throws IOException {
        File jar = File.createTempFile("phone-suite", ".jar");
        jar.deleteOnExit();
        Path root = classes.toPath();
        List<Path> files;
        try (Stream<Path> s = Files.walk(root)) {
            files = s.filter(Files::isRegularFile).collect(Collectors.toList());
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), mf)) {
            for (Path f : files) {
                String name = root.relativize(f).toString().replace(File.separatorChar, '/');
                if (name.equals("META-INF/MANIFEST.MF")) continue;
                out.putNextEntry(new JarEntry(name));
                Files.copy(f, out);
                out.closeEntry();
            }
        }
        return jar;
    }
}
