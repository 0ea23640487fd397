// Stand-in for the device that hosts the app: plugs the simulated camera (libASICamera2, in
// stubs/native) and the simulated filter wheel into Robolectric's UsbManager, grants the app's
// permissions, gives Robolectric an AVC encoder for MediaCodec, and helps a run wait for the
// app's threads and save pictures of its screens.
package com.ixvivio.host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.Deflater;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    public static final int VENDOR_ID = 0x03C3;
    public static final int CAMERA_PRODUCT_ID = 0x120A;
    public static final int WHEEL_PRODUCT_ID = 0x1F01;
    /** Where saveScreen puts its pictures. */
    public static final File SCREENS = new File("target/screens");

    /**
     * Plugs in the devices asked for (a fresh wheel at slot 0) and sets up storage, permissions
     * and the encoder. Call it at the start of every run.
     */
    public static void plugIn(boolean camera, boolean wheel) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // The device's own storage: mounted, emulated, not removable.
        for (File dir : app.getExternalFilesDirs(null)) {
            ShadowEnvironment.setExternalStorageState(dir, Environment.MEDIA_MOUNTED);
            ShadowEnvironment.setExternalStorageEmulated(dir, true);
        }
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        if (camera) {
            shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", CAMERA_PRODUCT_ID,
                    "Simulated", "Cooled Camera", new UsbInterface(0, 0, "camera", 0xFF, 0, 0)), true);
        }
        if (wheel) {
            SimulatedFilterWheel.reset();
            UsbInterface wheelInterface = new UsbInterface(0, 0, "wheel", 3, 0, 0);
            wheelInterface.setEndpoints(new UsbEndpoint[]{
                    new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                    new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)});
            shadowOf(usbManager).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", WHEEL_PRODUCT_ID,
                    "Simulated", "Filter Wheel", wheelInterface), true);
        }
        addAvcEncoder();
    }

    private static UsbDevice usbDevice(String name, int productId, String manufacturer, String product, UsbInterface usbInterface) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder(name, VENDOR_ID, productId, 0, 0, 0, manufacturer, product, "1.0",
                new UsbConfiguration[]{configuration}, "0001", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
    }

    /**
     * A plain encoder in place of a hardware H.264 one: each NV12 frame comes out deflated.
     */
    private static void addAvcEncoder() {
        int bufferSize = 1920 * 1080 * 3 / 2;
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize,
                (in, out) -> {
                    byte[] frame = new byte[in.remaining()];
                    in.get(frame);
                    Deflater deflater = new Deflater(Deflater.BEST_SPEED);
                    deflater.setInput(frame);
                    deflater.finish();
                    byte[] packed = new byte[out.remaining()];
                    out.put(packed, 0, deflater.deflate(packed));
                    deflater.end();
                }));
        addAvcCodecInfo("host.avc.encoder", true, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
    }

    /** Lists an H.264 codec that takes the given input colour formats in MediaCodecList. */
    public static void addAvcCodecInfo(String name, boolean encoder, int... colorFormats) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(encoder)
                        .setColorFormats(colorFormats)
                        .build())
                .build());
    }

    /**
     * Runs the main looper in steps of 20 ms of its clock and of real time until the condition
     * holds; false if it does not within timeoutMs.
     */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    /** Lets the app run for ms of real time, its main looper's clock going with it. */
    public static void run(long ms) {
        waitFor(() -> false, ms);
    }

    /**
     * Saves the activity's window as SCREENS/name.png. A surface's picture is composed by the
     * display, not drawn by its view: each drawable surface (ShadowDisplaySurface) shows its last
     * frame through a hole in what lies below it (its ancestors' backgrounds, earlier siblings),
     * under the views above it.
     */
    public static File saveScreen(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        List<GLSurfaceView> surfaces = new ArrayList<>();
        findSurfaces(root, surfaces);
        List<Runnable> restore = new ArrayList<>();
        for (GLSurfaceView surface : surfaces) {
            punchHole(surface, restore);
        }
        root.draw(canvas);
        for (Runnable r : restore) {
            r.run();
        }
        Paint under = new Paint();
        under.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
        for (GLSurfaceView surface : surfaces) {
            Bitmap frame = ((ShadowDisplaySurface) Shadow.extract(surface)).getShownFrame();
            if (frame != null) {
                int[] location = new int[2];
                surface.getLocationInWindow(location);
                canvas.drawBitmap(frame, null, new Rect(location[0], location[1],
                        location[0] + surface.getWidth(), location[1] + surface.getHeight()), under);
            }
        }
        under.setColor(0xFF000000);
        canvas.drawPaint(under);
        SCREENS.mkdirs();
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void findSurfaces(View view, List<GLSurfaceView> surfaces) {
        if (view instanceof GLSurfaceView && view.isShown() && Shadow.extract(view) instanceof ShadowDisplaySurface) {
            surfaces.add((GLSurfaceView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                findSurfaces(((ViewGroup) view).getChildAt(i), surfaces);
            }
        }
    }

    private static void punchHole(View surface, List<Runnable> restore) {
        View child = surface;
        while (child.getParent() instanceof ViewGroup) {
            final ViewGroup parent = (ViewGroup) child.getParent();
            final Drawable background = parent.getBackground();
            parent.setBackground(null);
            restore.add(() -> parent.setBackground(background));
            for (int i = 0; i < parent.indexOfChild(child); i++) {
                final View below = parent.getChildAt(i);
                final int visibility = below.getVisibility();
                below.setVisibility(View.INVISIBLE);
                restore.add(() -> below.setVisibility(visibility));
            }
            child = parent;
        }
    }
}
