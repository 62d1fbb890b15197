/*
 * Robolectric tests that drive the voucher validator screen from end to end. Each test opens the
 * screen, feeds it a made-up camera preview frame holding a QR code, waits for the history list to
 * fill, and checks the listed status and text. setUp registers a back-facing camera with id 0 in
 * ShadowCamera before any screen opens. open must run before the other helpers, because it sets
 * objValidator and objList, which they all read. Results arrive later than the frame, so
 * waitForRows polls by sleeping and idling the main looper, and settle gives a result that should
 * not come the same chance to appear.
 */
package com.daldedor.radioapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.daldedor.radioapp.mlkit.Barcode;
import com.daldedor.radioapp.mlkit.CameraSource;
import com.daldedor.start.Host;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VoucherTest {
    /**
     * Set by each call to open; a second open in one test replaces both with the new screen's.
     */
    private ClientVoucherValidator objValidator;
    private ListView objList;

    @Before
    public void setUp() throws Exception {
        Host.prepare();
        Camera.CameraInfo objInfo = new Camera.CameraInfo();
        objInfo.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        objInfo.orientation = 90;
        ShadowCamera.addCameraInfo(0, objInfo);
    }

    /** The intent the home screen's menu starts, with the package's station. */
    private Intent withStation() {
        Context objContext = RuntimeEnvironment.getApplication();
        // Picks, from all loaded stations, the one that matches this app's package, and passes it
        // under the currentStation extra.
        Station objStation = Station.getStationForPackage(objContext, Station.loadStations(objContext));
        return new Intent(objContext, ClientVoucherValidator.class).putExtra("currentStation", objStation);
    }

    /** Opens the validator as a device does: its surface appears, the camera permission is asked, granted, and the screen resumes. */
    private void open(Intent objIntent) {
        // setup() takes the screen through create, start and resume before the surface and
        // permission steps below.
        ActivityController<ClientVoucherValidator> objController = Robolectric.buildActivity(ClientVoucherValidator.class, objIntent).setup();
        objValidator = objController.get();
        objList = objValidator.findViewById(R.id.ClientVoucherValidatorHistory);
        // Takes the preview container's first child as the SurfaceView; the cast fails if the
        // layout puts something else first.
        SurfaceView objSurface = (SurfaceView) ((ViewGroup) objValidator.findViewById(R.id.ClientVoucherValidatorCameraPreview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder objHolder = shadowOf(objSurface).getFakeSurfaceHolder();
        // Robolectric's fake holder never reports a surface by itself, so each registered callback
        // is told by hand.
        for (SurfaceHolder.Callback objCallback : objHolder.getCallbacks()) objCallback.surfaceCreated(objHolder);
        ShadowActivity.PermissionsRequest objRequest = shadowOf(objValidator).getLastRequestedPermission();
        // Once granted, the permission is not asked again.
        if (objRequest != null) {
            assertArrayEquals(new String[] {Manifest.permission.CAMERA}, objRequest.requestedPermissions);
            // The screen is paused while the grant lands and then resumed, so its resume handling
            // runs with the permission already held.
            objController.pause();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            objValidator.onRequestPermissionsResult(objRequest.requestCode, objRequest.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
            objController.resume();
        }
    }

    /** Hands the camera's next preview frame to the app: NV21 of a white image holding a QR code of the text (none if null). */
    private void show(String strCode) throws Exception {
        // Reads the private objCameraSource and then its private objCamera by reflection; renaming
        // either field breaks every test that calls show.
        Field objField = ClientVoucherValidator.class.getDeclaredField("objCameraSource");
        objField.setAccessible(true);
        CameraSource objSource = (CameraSource) objField.get(objValidator);
        objField = CameraSource.class.getDeclaredField("objCamera");
        objField.setAccessible(true);
        Camera objCamera = (Camera) objField.get(objSource);
        Camera.Size objSize = objCamera.getParameters().getPreviewSize();
        // NV21 is a full-size luma plane followed by interleaved chroma at a quarter of the size,
        // so width*height*3/2 bytes. For example, 640x480 gives 460800 bytes.
        byte[] arrFrame = new byte[objSize.width * objSize.height * 3 / 2];
        // Chroma bytes at 128 carry no colour, and the luma plane is then set to 255 so the frame
        // is plain white.
        Arrays.fill(arrFrame, (byte) 128);
        Arrays.fill(arrFrame, 0, objSize.width * objSize.height, (byte) 255);
        if (strCode != null) {
            BitMatrix objMatrix = new QRCodeWriter().encode(strCode, BarcodeFormat.QR_CODE, 200, 200);
            for (int intY = 0; intY < 200; intY++) {
                for (int intX = 0; intX < 200; intX++) {
                    // Dark modules become luma 0, offset 150 across and 100 down. With a 640-wide
                    // preview, module (0,0) lands at byte 100*640+150 = 64150. A preview narrower
                    // than 350 would wrap the code onto the next row.
                    if (objMatrix.get(intX, intY)) arrFrame[(intY + 100) * objSize.width + intX + 150] = 0;
                }
            }
        }
        shadowOf(objCamera).invokePreviewCallback(arrFrame);
        // Idling runs whatever the callback posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets a check that should not happen have its time. */
    private void settle() throws Exception {
        // There is no event to wait for when nothing should happen, so a fixed half second is
        // given.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the list to hold the given number of checked rows. */
    private void waitForRows(int intRows) throws Exception {
        // Up to 100 polls of 100 ms, about ten seconds, and the exact count is then asserted, so
        // extra rows fail as well as missing ones.
        for (int i = 0; i < 100 && (objList.getAdapter() == null || objList.getAdapter().getCount() < intRows); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(intRows, objList.getAdapter().getCount());
    }

    private String rowText(int intRow, int intView) {
        // Builds a fresh row view with no view to reuse, so the text comes from the adapter's
        // binding alone.
        View objRow = objList.getAdapter().getView(intRow, null, objList);
        return ((TextView) objRow.findViewById(intView)).getText().toString();
    }

    private Barcode row(int intRow) {
        return (Barcode) objList.getAdapter().getItem(intRow);
    }

    @Test
    public void aKnownCodeIsRedeemedAndListedValid() throws Exception {
        UKRDRadioAppHome objHome = Robolectric.buildActivity(UKRDRadioAppHome.class, new Intent()).setup().get();
        // The intent that menu item 8 starts is reused below, so the validator gets whatever
        // extras the home screen put in it.
        shadowOf(objHome).clickMenuItem(8);
        open(shadowOf(objHome).getNextStartedActivity());
        show("PFV-1001");
        waitForRows(1);
        assertEquals(Barcode.Status.RECOGNISED_VALID, row(0).getStatus());
        assertEquals("PFV-1001 - PF-MUG", rowText(0, R.id.VoucherRowCode));
        assertEquals("Barcode VALID and has been flagged as redeemed.\nPurchased: 02/11/2026 10:15\nExpires: 02/11/2030 23:59\n",
                rowText(0, R.id.VoucherCodeInfo));

        // The next frame boxes the code in green.
        show("PFV-1001");
        View objOverlay = objValidator.findViewById(R.id.ClientVoucherValidatorOverlay);
        // The overlay must already have a nonzero size, or createBitmap throws.
        Bitmap objBitmap = Bitmap.createBitmap(objOverlay.getWidth(), objOverlay.getHeight(), Bitmap.Config.ARGB_8888);
        objOverlay.draw(new Canvas(objBitmap));
        int[] arrPixels = new int[objBitmap.getWidth() * objBitmap.getHeight()];
        objBitmap.getPixels(arrPixels, 0, objBitmap.getWidth(), 0, 0, objBitmap.getWidth(), objBitmap.getHeight());
        // Needs at least one pixel exactly equal to Color.GREEN; a box drawn only in blended
        // shades would not pass.
        assertTrue(Arrays.stream(arrPixels).anyMatch(intPixel -> intPixel == Color.GREEN));
    }

    @Test
    public void aCodeRedeemedBeforeIsListedInvalidWithTheServersMessage() throws Exception {
        Intent objIntent = withStation();
        open(objIntent);
        show("PFV-1003");
        waitForRows(1);
        // Still in view, the code is neither redeemed nor listed again.
        show("PFV-1003");
        settle();
        // One row and still valid shows the second sighting caused no new check.
        assertEquals(1, objList.getAdapter().getCount());
        assertEquals(Barcode.Status.RECOGNISED_VALID, row(0).getStatus());

        // A new screen from the same intent starts with an empty list, so the code is checked
        // again and the first redemption now makes it invalid.
        open(objIntent);
        show("PFV-1003");
        waitForRows(1);
        assertEquals(Barcode.Status.RECOGNISED_INVALID, row(0).getStatus());
        assertEquals("This code has already been redeemed.", row(0).getDetails());
        assertTrue(rowText(0, R.id.VoucherCodeInfo).contains("\nRedeemed: " + row(0).getRedeemed()));
    }

    @Test
    public void anUnknownCodeIsListedUnrecognised() throws Exception {
        open(withStation());
        show("NOT-A-VOUCHER");
        waitForRows(1);
        assertEquals(Barcode.Status.UNRECOGNISED, row(0).getStatus());
        assertEquals("NOT-A-VOUCHER", rowText(0, R.id.VoucherRowCode));
        assertEquals("unknown - This code is not recognised.", rowText(0, R.id.VoucherCodeInfo));
    }

    @Test
    public void aServerThatCannotBeReachedIsListedUnableToCheck() throws Exception {
        Intent objIntent = withStation();
        // Nothing listens on port 1.
        ((Station) objIntent.getParcelableExtra("currentStation")).strURL = "https://www.acmeradio.example:1/piratefm/";
        open(objIntent);
        show("PFV-1005");
        waitForRows(1);
        assertEquals(Barcode.Status.UNABLE_TO_CHECK, row(0).getStatus());
        assertEquals("Unable to check barcode status, please try again later.", rowText(0, R.id.VoucherCodeInfo));
    }

    @Test
    public void aFrameWithoutACodeAddsNothing() throws Exception {
        open(withStation());
        show(null);
        settle();
        // A null adapter means the list was never given rows at all, not just an empty set.
        assertNull(objList.getAdapter());
        // The frame was read: the next one is not held back.
        show("NOT-A-VOUCHER-EITHER");
        waitForRows(1);
    }
}
