import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import javax.imageio.ImageIO;

/**
 * Test harness: starts the MIDlet Hyundai in MicroEmulator in this JVM (no window, RMS in memory,
 * a 240x320 screen) and drives the canvas with key codes. The emulator's state is static, so each
 * test class starts one MIDlet in its own JVM.
 */
public final class Emulator {
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    public static DisplayAccess display;
    public static NoUiDisplayComponent screen;
    public static String requestedUrl;

    public static GameCanvas start() throws Exception {
        screen = new NoUiDisplayComponent();
        final InputMethod inputMethod = new J2SEInputMethod();
        EmulatorContext context = new EmulatorContext() {
            final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return screen; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        };
        Common common = new Common(context);
        common.initParams(new ArrayList(Arrays.asList("--usesystemclassloader", "--rms", "memory",
                "--resizableDevice", "240", "320", "Hyundai")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        common.initMIDlet(true);
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // the canvas becomes current on the event thread shortly after startApp
        for (int i = 0; display.getCurrent() == null && i < 200; i++) {
            Thread.sleep(50);
        }
        return (GameCanvas) display.getCurrent();
    }

    /** Presses and releases a key, then lets the game run a few frames. */
    public static void press(int keyCode) throws Exception {
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(300);
    }

    public static void press(int keyCode, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            press(keyCode);
        }
    }

    /** Reads a private field of the canvas or another game object. */
    public static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    public static byte state(GameCanvas canvas) throws Exception {
        return ((Byte) field(canvas, "state")).byteValue();
    }

    /** Waits up to the given time for the canvas to reach a state; returns the state it is in. */
    public static byte waitForState(GameCanvas canvas, int wanted, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (state(canvas) != wanted && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(600);
        return state(canvas);
    }

    /** Writes what the screen shows to target/screens/NAME, for a person to look at. */
    public static void screenshot(String name) throws Exception {
        File file = new File("target/screens", name);
        file.getParentFile().mkdirs();
        ImageIO.write((BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage(), "png", file);
    }
}
