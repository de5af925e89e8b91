/*
 * Scans QR codes with the first back-facing camera, or the first listed camera if none faces back,
 * and returns the first code whose text starts with the enrollment prefix to the calling activity
 * as a string extra. onResume starts a background handler thread; once camera permission and the
 * preview surface both exist, openCamera builds a YUV ImageReader and opens the device, and
 * onOpened then calls startPreview, which sends each frame both to the TextureView and to the
 * reader. decode runs on the background thread for each reader frame, reads only the luminance
 * plane, and finishes the activity on the UI thread when it finds a match. onPause closes the
 * session, device and reader before stopping the thread, and a null background handler tells late
 * callbacks not to open anything.
 */
package com.solnetec.net.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;

public class ScanActivity extends Activity {

    /**
     * Key of the result intent extra that holds the trimmed scanned text.
     */
    static final String EXTRA_TEXT = "text";
    /** Every enrollment code starts with this, in any case. */
    private static final String PREFIX = "XSNET1:";

    /**
     * Request code that onRequestPermissionsResult checks; results with any other code are
     * ignored.
     */
    private static final int CAMERA_PERMISSION = 3;

    /**
     * The reader keeps state between calls, so read resets it after every attempt.
     */
    private final QRCodeReader qr = new QRCodeReader();
    /**
     * Filled in onCreate: only QR codes are searched for, with the slower and more thorough search
     * enabled.
     */
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private TextureView view;
    private TextView hint;
    private HandlerThread thread;
    /**
     * Set in onResume and cleared in onPause, so null means the activity is paused and a camera
     * open that finishes late must be closed.
     */
    private volatile Handler background;
    /**
     * Written on the UI thread and read by the session callback on the scan thread.
     */
    private volatile CameraDevice camera;
    private volatile CameraCaptureSession session;
    private ImageReader reader;
    /**
     * Chosen in openCamera and null until then, which fitPreview checks before it does anything.
     */
    private Size size;
    /**
     * Sensor rotation in degrees, read in openCamera; it is 90 when the camera does not report it.
     */
    private int sensorOrientation;
    /**
     * Stops a second openCamera call, for example when the permission result and the surface
     * listener both arrive; only closeCamera clears it.
     */
    private boolean opening;
    /**
     * Set by decode on the first accepted code, so frames that are already queued before finish()
     * are dropped.
     */
    private volatile boolean done;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        view = new TextureView(this);
        root.addView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackgroundColor(0xCC0B0C0E);
        // Twenty density-independent pixels in screen pixels; at density 2.625 this is 52.5, which
        // rounds to 53.
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        bottom.setPadding(pad, pad, pad, pad * 2);
        hint = new TextView(this);
        hint.setText("Point the camera at the QR code your administrator shows.");
        hint.setTextColor(0xFFE9EAEC);
        hint.setTextSize(16);
        bottom.addView(hint);
        Button cancel = new Button(this);
        cancel.setText("Cancel");
        cancel.setAllCaps(false);
        cancel.setOnClickListener(v -> finish());
        bottom.addView(cancel);
        root.addView(bottom, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM));
        // Keep the hint clear of the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On Android 11 and later, the inset listener replaces the earlier padding, so the
            // bottom becomes bar height plus pad instead of twice pad. Consuming the insets keeps
            // them from reaching the children.
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                bottom.setPadding(bars.left + pad, pad, bars.right + pad, bars.bottom + pad);
                return WindowInsets.CONSUMED;
            });
        }
        setContentView(root);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread is needed on each resume because onPause quits the old one.
        thread = new HandlerThread("scan");
        thread.start();
        background = new Handler(thread.getLooper());
        // Without permission, the camera is opened only from onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {Manifest.permission.CAMERA}, CAMERA_PERMISSION);
            return;
        }
        whenViewReady();
    }

    @Override
    protected void onPause() {
        closeCamera();
        // closeCamera runs first so the reader and session are shut before the thread that serves
        // their callbacks quits.
        thread.quitSafely();
        thread = null;
        background = null;
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        if (code != CAMERA_PERMISSION) {
            return;
        }
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
            // A null handler means the result arrived after onPause; the next onResume checks
            // permission again.
            if (background != null) {
                whenViewReady();
            }
        } else {
            // Reached on denial and also on empty results, which a cancelled request returns.
            hint.setText("Without the camera, type the domain and the words instead.");
        }
    }

    /**
     * The preview surface may not exist yet: open the camera now if it does,
     * otherwise once it becomes available.
     */
    private void whenViewReady() {
        if (view.isAvailable()) {
            openCamera();
            return;
        }
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The surface can appear while the activity is paused, and then the camera must
                // stay closed.
                if (background != null) {
                    openCamera();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                fitPreview();
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
    }

    @SuppressWarnings("MissingPermission")
    private void openCamera() {
        if (opening) {
            return;
        }
        opening = true;
        CameraManager manager = getSystemService(CameraManager.class);
        try {
            String id = null;
            for (String candidate : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(candidate)
                        .get(CameraCharacteristics.LENS_FACING);
                // The first camera is kept as a fallback and is replaced by the first back-facing
                // one. For the list [front "1", back "0"], id becomes "1", then "0", and the loop
                // stops.
                if (id == null || (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK)) {
                    id = candidate;
                }
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    break;
                }
            }
            if (id == null) {
                hint.setText("This phone has no camera: type the domain and the words instead.");
                return;
            }
            CameraCharacteristics info = manager.getCameraCharacteristics(id);
            Integer orientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION);
            // A quarter turn is assumed when the sensor gives no orientation; fitPreview then
            // swaps width and height.
            sensorOrientation = orientation == null ? 90 : orientation;
            size = choose(info.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                    .getOutputSizes(ImageFormat.YUV_420_888));
            // With two buffers and acquireLatestImage in decode, slow decoding skips older frames
            // instead of queueing them.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
            // decode runs on the scan thread, not the UI thread.
            reader.setOnImageAvailableListener(this::decode, background);
            // The device's callbacks run on the UI thread. Its looper never quits, so an open that
            // completes after onPause still reaches onOpened, and onPause can't run between
            // onOpened's check and its store.
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice opened) {
                    // The activity was paused while the open was pending, so the device is
                    // released at once.
                    if (background == null) {
                        opened.close();
                        return;
                    }
                    camera = opened;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice opened) {
                    opened.close();
                    camera = null;
                }

                @Override
                public void onError(CameraDevice opened, int error) {
                    opened.close();
                    camera = null;
                    // The device error code is shown in the hint.
                    hint.setText("The camera failed (" + error + "): type the domain and the words instead.");
                }
            }, new Handler(getMainLooper()));
        } catch (CameraAccessException | SecurityException e) {
            // SecurityException covers a camera permission that is revoked between the check and
            // the open.
            Logs.w("camera", e);
            hint.setText("The camera is not available: type the domain and the words instead.");
        }
    }

    /** Among the sizes at most 1920 wide, the one closest in area to 1280x720. */
    private static Size choose(Size[] sizes) {
        // The first size is the starting point even when it is too wide; the width test below then
        // replaces it with any allowed candidate. For [3840x2160, 1920x1080, 1280x960], 1920x1080
        // replaces the first size, then 1280x960 wins because it differs from 921600 by 307200
        // instead of 1152000. If every size is wider than 1920, sizes[0] is returned. On a tie the
        // earlier size stays.
        Size best = sizes[0];
        for (Size candidate : sizes) {
            if (candidate.getWidth() > 1920) {
                continue;
            }
            if (best.getWidth() > 1920
                    || Math.abs(candidate.getWidth() * candidate.getHeight() - 1280 * 720)
                    < Math.abs(best.getWidth() * best.getHeight() - 1280 * 720)) {
                best = candidate;
            }
        }
        return best;
    }

    @SuppressWarnings("MissingPermission")
    private void startPreview() {
        try {
            SurfaceTexture texture = view.getSurfaceTexture();
            // The texture buffer must match the camera output size, or the camera scales frames
            // into it.
            texture.setDefaultBufferSize(size.getWidth(), size.getHeight());
            Surface preview = new Surface(texture);
            CaptureRequest.Builder request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(preview);
            request.addTarget(reader.getSurface());
            request.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Both surfaces must be declared in the session so that one request can fill both; the
            // session callbacks run on the scan thread.
            camera.createCaptureSession(Arrays.asList(preview, reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configured) {
                            // The camera may have been closed by onPause or a disconnect while the
                            // session was being configured.
                            if (camera == null) {
                                return;
                            }
                            session = configured;
                            try {
                                // No capture callback is used; frames flow to both targets until
                                // the session closes.
                                configured.setRepeatingRequest(request.build(), null, background);
                            } catch (CameraAccessException | IllegalStateException e) {
                                Logs.w("camera preview", e);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession failed) {
                            // This callback runs on the scan thread, so the hint is changed on the
                            // UI thread.
                            runOnUiThread(() -> hint.setText(
                                    "The camera could not start: type the domain and the words instead."));
                        }
                    }, background);
            // onOpened calls startPreview on the UI thread, where the view transform has to be set.
            fitPreview();
        } catch (CameraAccessException | IllegalStateException e) {
            Logs.w("camera preview", e);
        }
    }

    /**
     * Scale the preview so that it covers the view without stretching. A sensor
     * turned a quarter turn swaps width and height.
     */
    private void fitPreview() {
        // Before layout the view is zero wide; the size-changed listener calls this method again
        // once it has a size.
        if (size == null || view.getWidth() == 0) {
            return;
        }
        float width, height;
        // A sensor at 90 or 270 degrees delivers landscape buffers for a portrait screen, so the
        // displayed width is the buffer height.
        if (sensorOrientation == 90 || sensorOrientation == 270) {
            width = size.getHeight();
            height = size.getWidth();
        } else {
            width = size.getWidth();
            height = size.getHeight();
        }
        // Example: 1920x1080 at 90 degrees gives ratio 0.5625. A 1080x2160 view gives 0.5, which
        // is smaller, so x is scaled by 1.125 about the centre. This undoes the stretch and crops
        // the sides.
        float ratio = width / height;
        float viewRatio = (float) view.getWidth() / view.getHeight();
        Matrix transform = new Matrix();
        if (viewRatio < ratio) {
            transform.setScale(ratio / viewRatio, 1, view.getWidth() / 2f, view.getHeight() / 2f);
        } else {
            transform.setScale(1, viewRatio / ratio, view.getWidth() / 2f, view.getHeight() / 2f);
        }
        view.setTransform(transform);
    }

    private void decode(ImageReader reader) {
        // Takes the newest frame and drops any older ones still in the reader.
        Image image = reader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            if (done) {
                return;
            }
            // The luminance plane alone is enough to read the code: copy it
            // without the row padding.
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int rowStride = plane.getRowStride();
            // Rows are packed tightly: with width 1280 and row stride 1344, row r is read from
            // offset r*1344 and written at r*1280, which skips 64 padding bytes per row.
            byte[] luminance = new byte[width * height];
            for (int row = 0; row < height; row++) {
                buffer.position(row * rowStride);
                buffer.get(luminance, row * width, width);
            }
            // The crop is the whole frame, and it is not mirrored.
            LuminanceSource source = new PlanarYUVLuminanceSource(luminance, width, height,
                    0, 0, width, height, false);
            String text = read(source);
            if (text == null) {
                // The inverted image handles light codes on a dark background.
                text = read(source.invert());
            }
            if (text == null) {
                return;
            }
            // The prefix check ignores case and surrounding whitespace; on a wrong code the hint
            // changes and scanning goes on.
            if (!text.trim().toUpperCase(Locale.ROOT).startsWith(PREFIX)) {
                runOnUiThread(() -> hint.setText(
                        "That QR code is not an solnetec-net enrollment code. "
                                + "Point the camera at the one your administrator shows."));
                return;
            }
            // Set before posting, so frames that arrive before finish() runs return early.
            done = true;
            String result = text.trim();
            runOnUiThread(() -> {
                setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_TEXT, result));
                finish();
            });
        } catch (RuntimeException e) {
            Logs.w("scan", e);
        } finally {
            // Every acquired image must be closed, or the reader runs out of its two buffers and
            // stops delivering frames.
            image.close();
        }
    }

    private String read(LuminanceSource source) {
        try {
            return qr.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException ignored) {
            // No QR code in view: keep looking.
            return null;
        } finally {
            // Clears the reader's state in every case, so one frame's attempt does not affect the
            // next.
            qr.reset();
        }
    }

    private void closeCamera() {
        // Cleared so the next onResume can open the camera again.
        opening = false;
        if (session != null) {
            session.close();
            session = null;
        }
        if (camera != null) {
            camera.close();
            camera = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }
}
