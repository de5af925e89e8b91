/*
 * Drives MainActivity and ScanActivity under Robolectric, with the core's calls answered by
 * ShadowMobile, which open() resets before each test. Views are found by their position in the
 * content layout, so the tests depend on the order onCreate adds them. The enrollment and scan
 * tests use XsnetVpnServiceTest.await to wait for work done on background threads. The scan test
 * sets up a back camera with one frame size, feeds it QR images rendered with ZXing and follows
 * the returned code into MainActivity's enrollment.
 */
package com.solnetec.net.app;

import static com.solnetec.net.app.XsnetVpnServiceTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Size;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.solnetec.net.mobile.Mobile;
import com.solnetec.net.stubs.ShadowMobile;

import java.nio.ByteBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Side of the square camera frame and of the rendered QR image, in pixels; the camera reports
     * it as its only YUV size, and frame() draws at the same size.
     */
    private static final int SIZE = 400;

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ViewGroup screen;

    @Before
    public void open() {
        ShadowMobile.reset();
        // setupActivity runs create, start and resume, so onResume has already filled the state
        // line when a test begins.
        main = Robolectric.setupActivity(MainActivity.class);
        screen = content(main);
    }

    /** The screen's views in the order it adds them: state, domain, words, four buttons, message. */
    private View at(int index) {
        return screen.getChildAt(index);
    }

    private String message() {
        // Index 7 is the message line, the last of the eight views.
        return ((TextView) at(7)).getText().toString();
    }

    /** The view that the activity set as its content. */
    private static ViewGroup content(Activity activity) {
        // android.R.id.content is the frame Android places the content view in; its first child is
        // the layout given to setContentView.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void typedWordsEnrollAndTheScreenShowsTheAddress() throws Exception {
        assertEquals("This phone is not enrolled.", ((TextView) at(0)).getText().toString());
        ((EditText) at(1)).setText("net.example");
        // Index 4 is Enroll; with the domain typed but no words it stops before calling the core,
        // which the empty network read below confirms.
        at(4).performClick();
        assertEquals("Type the words first.", message());
        assertEquals("", Mobile.network(Agent.stateDir(app)));

        ((EditText) at(2)).setText(" apple river stone ");
        at(4).performClick();
        await(() -> message().equals("Enrolled."));
        // showState runs after the enrollment thread posts back, so the state line now shows the
        // address from the core's network JSON.
        assertTrue(((TextView) at(0)).getText().toString().matches("Enrolled at 100\\.\\d+\\.\\d+\\.\\d+"));
    }

    @Test
    public void refusedEnrollmentShowsTheCoresMessage() throws Exception {
        shadowOf(main).clearNextStartedActivities();
        // Index 3 is Scan QR code; with no domain it only sets the message and starts no activity.
        at(3).performClick();
        assertEquals("Type the domain first.", message());
        assertNull(shadowOf(main).getNextStartedActivity());

        ((EditText) at(1)).setText("net.example");
        // Request code 1 is MainActivity's SCAN, so this enters the scan branch directly, without
        // opening ScanActivity, with a code the core refuses.
        main.onActivityResult(1, Activity.RESULT_OK, new Intent().putExtra(ScanActivity.EXTRA_TEXT, "hello"));
        await(() -> message().startsWith("Enrollment failed: "));
        assertEquals("This phone is not enrolled.", ((TextView) at(0)).getText().toString());
    }

    @Test
    public void connectAsksForConsentFirstThenStartsTheServiceAndDisconnectStopsIt() {
        // The approvals notification needs this; the screen asks for it when it opens.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main).clearNextStartedActivities();
        // Index 5 is Connect; until setPrepareResult(null) below, prepare hands back a consent
        // intent, so the button starts that for a result instead of the service.
        at(5).performClick();
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertNull(shadowOf(app).getNextStartedService());
        // Returning RESULT_OK for the consent intent reaches onActivityResult with the CONSENT
        // code, which starts the service with START.
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(XsnetVpnService.START, start.getAction());
        assertEquals(XsnetVpnService.class.getName(), start.getComponent().getClassName());

        // With prepare returning null, Connect skips consent and starts the service at once; index
        // 6 is Disconnect, which sends STOP.
        ShadowVpnService.setPrepareResult(null);
        at(5).performClick();
        assertEquals(XsnetVpnService.START, shadowOf(app).getNextStartedService().getAction());
        at(6).performClick();
        assertEquals(XsnetVpnService.STOP, shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void scannedCodeComesBackTrimmedAndIsEnrolled() throws Exception {
        // Granted up front so the scan screen can go straight to the camera; the last test covers
        // the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // The mocked map makes the camera offer exactly one YUV_420_888 size, SIZE by SIZE.
        StreamConfigurationMap sizes = mock(StreamConfigurationMap.class);
        when(sizes.getOutputSizes(ImageFormat.YUV_420_888)).thenReturn(new Size[] {new Size(SIZE, SIZE)});
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);

        ((EditText) at(1)).setText("net.example");
        at(3).performClick();
        Intent scanIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, scanIntent).setup().get();
        ViewGroup root = content(scan);
        TextureView preview = (TextureView) root.getChildAt(0);
        // As Android's renderer would once the preview's surface exists.
        SurfaceTexture surface = new SurfaceTexture(0);
        preview.setSurfaceTexture(surface);
        // The listener is called by hand as Android's renderer would call it; the session field
        // turns non-null once ScanActivity's camera setup has finished.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, SIZE, SIZE);
        await(() -> ReflectionHelpers.getField(scan, "session") != null);

        TextView hint = (TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        // HELLO decodes as a QR code but is not an enrollment code, so only the hint changes and
        // the screen stays open.
        frame(scan, "HELLO");
        await(() -> hint.getText().toString().startsWith("That QR code is not"));
        assertFalse(scan.isFinishing());

        // The spaces around the text check that the result comes back trimmed to exactly
        // "xsnet1:abc".
        frame(scan, "  xsnet1:abc  ");
        await(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("xsnet1:abc", result.getStringExtra(ScanActivity.EXTRA_TEXT));

        // Handing the result back under the scan intent routes it to the SCAN branch, which
        // enrolls the code against the typed domain.
        shadowOf(main).receiveResult(scanIntent, Activity.RESULT_OK, result);
        await(() -> message().equals("Enrolled."));
        assertTrue(((TextView) at(0)).getText().toString().startsWith("Enrolled at 100."));
    }

    /** Hands the listener that ScanActivity set on its reader a camera frame showing text as a QR code. */
    private static void frame(ScanActivity scan, String text) throws Exception {
        // Each dark module becomes luminance 0 and each light one 255, one byte per pixel, row by
        // row; for SIZE 400 that fills 160000 bytes with a row stride of 400.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, SIZE, SIZE);
        ByteBuffer luminance = ByteBuffer.allocate(SIZE * SIZE);
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                luminance.put((byte) (code.get(x, y) ? 0 : 255));
            }
        }
        // Only the luminance plane is supplied, the one plane a QR decoder needs from a YUV image.
        Image.Plane plane = mock(Image.Plane.class);
        when(plane.getBuffer()).thenReturn(luminance);
        when(plane.getRowStride()).thenReturn(SIZE);
        Image image = mock(Image.class);
        when(image.getWidth()).thenReturn(SIZE);
        when(image.getHeight()).thenReturn(SIZE);
        when(image.getPlanes()).thenReturn(new Image.Plane[] {plane});
        // The mocked reader makes acquireLatestImage return this image, while the listener called
        // is the one ScanActivity registered on its real reader, read from the framework field
        // mListener.
        ImageReader reader = mock(ImageReader.class);
        when(reader.acquireLatestImage()).thenReturn(image);
        ImageReader real = ReflectionHelpers.getField(scan, "reader");
        ImageReader.OnImageAvailableListener listener = ReflectionHelpers.getField(real, "mListener");
        listener.onImageAvailable(reader);
    }

    @Test
    public void refusedCameraPermissionChangesTheHint() {
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
        // Denying the camera request makes ScanActivity replace its hint with the advice to enroll
        // by typing.
        scan.onRequestPermissionsResult(3, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        ViewGroup root = content(scan);
        TextView hint = (TextView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertEquals("Without the camera, type the domain and the words instead.", hint.getText().toString());
    }
}
