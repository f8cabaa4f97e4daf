package com.mf.loverunning.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.TextView;

import com.mf.loverunning.MyApplication;
import com.mf.loverunning.R;
import com.mf.loverunning.TestSupport;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.PreferenceUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLegacyBitmap;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraActivityTest.PhotoCamera.class, CameraActivityTest.TurningBitmap.class,
        CameraActivityTest.PageWebView.class})
public class CameraActivityTest {

    /**
     * Hands the test's JPEG to the picture callback and stops the preview, as a camera does; like a
     * camera it refuses a shot while no preview runs.
     */
    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        static byte[] jpeg;
        static PhotoCamera last;
        @RealObject Camera camera;

        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback cb) {
            if (!isPreviewing()) {
                throw new RuntimeException("takePicture failed");
            }
            last = this;
            stopPreview();
            cb.onPictureTaken(jpeg, camera);
        }
    }

    /** LEGACY graphics keep no pixels for a bitmap made through a matrix; this one maps them. */
    @Implements(Bitmap.class)
    public static class TurningBitmap extends ShadowLegacyBitmap {
        @Implementation
        protected static Bitmap createBitmap(Bitmap src, int x, int y, int w, int h, Matrix m, boolean filter) {
            BufferedImage in = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            int[] px = new int[w * h];
            src.getPixels(px, 0, w, x, y, w, h);
            in.setRGB(0, 0, w, h, px, 0, w);
            float[] v = new float[9];
            m.getValues(v);
            AffineTransform t = new AffineTransform(v[0], v[3], v[1], v[4], v[2], v[5]);
            Rectangle2D b = t.createTransformedShape(new Rectangle(w, h)).getBounds2D();
            BufferedImage out = new BufferedImage((int) Math.round(b.getWidth()), (int) Math.round(b.getHeight()),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.translate(-b.getX(), -b.getY());
            g.drawImage(in, t, null);
            g.dispose();
            int ow = out.getWidth(), oh = out.getHeight();
            return Bitmap.createBitmap(out.getRGB(0, 0, ow, oh, null, 0, ow), ow, oh, src.getConfig());
        }
    }

    /** Keeps every URL the page is asked to load, in order. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> urls = new CopyOnWriteArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            urls.add(url);
            super.loadUrl(url);
        }
    }

    private BackendServer backend;
    private List<String> page;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        TestSupport.login(RuntimeEnvironment.getApplication());
        PreferenceUtils.setPrefBoolean(RuntimeEnvironment.getApplication(), ConfigUtil.FIRSTLOGIN, false);
        Robolectric.buildActivity(MainWebViewActivity.class).setup();
        page = ((PageWebView) Shadow.extract(MyApplication.mwebview)).urls;
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        PhotoCamera.jpeg = photo(true);
    }

    private static byte[] photo(boolean withContent) {
        int[] px = new int[40 * 30];
        for (int i = 0; i < px.length; i++) {
            px[i] = withContent ? 0xff000000 | (i % 40) * 6 << 16 | (i / 40) * 8 << 8 | 0x80 : 0xffffffff;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(px, 40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Opens the face screen, lets the surface come up as the host would, and taps the shot button. */
    private CameraActivity shoot(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class)
                .putExtra("type", type).putExtra("pid", TestSupport.PID)
                .putExtra("username", "Runner One").putExtra("callBack", "onFaceSet");
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        SurfaceView surface = activity.findViewById(R.id.my_SurfaceView);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
            cb.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 800);
        activity.findViewById(R.id.face_login_bt).performClick();
        return activity;
    }

    @Test
    public void enrolmentRegistersTheFaceAndCallsThePage() {
        CameraActivity activity = shoot("2");
        TestSupport.waitUntil("page callBack", () -> page.contains("javascript:onFaceSet()"));
        assertNotNull(backend.faceTokenOf(TestSupport.PID));
        assertEquals("1", backend.faceStateOf(TestSupport.PID));
        assertEquals("1", PreferenceUtils.getPrefString(activity, ConfigUtil.FACEAUTHSTATE, ""));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginWithTheEnrolledFaceHandsTheAccountToThePage() throws Exception {
        shoot("2");
        TestSupport.waitUntil("face enrolled", () -> page.contains("javascript:onFaceSet()"));
        page.clear();
        CameraActivity activity = shoot("1");
        TestSupport.waitUntil("account on the page", () -> page.size() >= 2);
        String prefix = "javascript:_getAccountMessageCallJs('";
        assertTrue(page.get(0), page.get(0).startsWith(prefix));
        JSONObject account = new JSONObject(page.get(0).substring(prefix.length(), page.get(0).length() - 2)
                .replace("\\u0022", "\""));
        assertEquals(TestSupport.PID, account.getString("pid"));
        assertEquals(TestSupport.PNAME, account.getString("PassportName"));
        assertEquals(TestSupport.PKEY, account.getString("pkey"));
        assertEquals("javascript:_getVersionNumberCallJs('1.0')", page.get(1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void blankPhotoAsksToRetryAndCloseResetsTheFaceState() {
        PhotoCamera.jpeg = photo(false);
        CameraActivity activity = shoot("1");
        TestSupport.waitUntil("retry toast", () -> "未检测到人脸,请重试...".equals(toastText()));
        assertTrue(PhotoCamera.last.isPreviewing());
        assertFalse(activity.isFinishing());

        activity.findViewById(R.id.close_camera).performClick();
        assertEquals("javascript:_refreshFacePageCallJs()", page.get(page.size() - 1));
        TestSupport.waitUntil("face state 0", () -> "0".equals(backend.faceStateOf(TestSupport.PID)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondTapWhileProcessingIsIgnoredAndLeavingBeforeTheReplyIsSafe() {
        PhotoCamera.jpeg = photo(false);
        CameraActivity activity = shoot("1");
        activity.findViewById(R.id.face_login_bt).performClick();
        SurfaceView surface = activity.findViewById(R.id.my_SurfaceView);
        activity.surfaceDestroyed(shadowOf(surface).getFakeSurfaceHolder());
        TestSupport.waitUntil("retry toast", () -> "未检测到人脸,请重试...".equals(toastText()));
    }

    /** Enrolment and login, with the backend gone before the photo's upload or once the face is found. */
    @Test
    public void failedUploadOrUnreadableReplyAsksToRetryAndRemovesThePhoto() throws Exception {
        try {
            for (String type : new String[] {"1", "2"}) {
                for (boolean afterDetect : new boolean[] {false, true}) {
                    BackendServer server = BackendServer.start();
                    if (!afterDetect) {
                        server.stop();
                    }
                    CameraActivity activity = shoot(type);
                    if (afterDetect) {
                        Handler h = ReflectionHelpers.getField(activity, type.equals("1") ? "faceHandler" : "enrollHandler");
                        for (long end = System.currentTimeMillis() + 10000; !h.hasMessages(type.equals("1") ? 67890 : 83); ) {
                            assertTrue("face detected", System.currentTimeMillis() < end);
                            Thread.sleep(20);
                        }
                        server.stop();
                    }
                    TestSupport.waitUntil("failure toast", () -> "人脸检测失败,请重试...".equals(toastText()));
                    assertTrue(PhotoCamera.last.isPreviewing());
                    assertFalse(new File(activity.getCacheDir(), "facecopy/mv_face_test_copy.jpg").exists());
                    assertFalse(new File(Environment.getExternalStorageDirectory(), "facecopy/mv_face_test_copy.jpg").exists());
                    ShadowToast.reset();
                }
            }
        } finally {
            BackendServer.start();
        }
    }

    private static String toastText() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message)).getText().toString();
    }
}
