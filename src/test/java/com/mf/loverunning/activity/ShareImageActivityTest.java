/*
 * Opens the share card for 5000 steps and checks everything it shows: the step and distance text,
 * a QR code made from the logged-in passport name, and the avatar from the server. After a delay
 * the card is shared as a PNG. Setup gives each test a logged-in account, a reset backend and
 * fresh FileProvider roots. Glide is torn down after each test so that one test's image loads do
 * not reach the next.
 */
package com.mf.loverunning.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mf.loverunning.MyApplication;
import com.mf.loverunning.R;
import com.mf.loverunning.TestSupport;
import com.mf.loverunning.util.ConfigUtil;
import com.mf.loverunning.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareImageActivityTest {

    /**
     * The FileProvider reset comes first, because sharing the card goes through FileProvider.
     */
    @Before
    public void setUp() {
        TestSupport.resetFileProvider();
        TestSupport.backend();
        TestSupport.login(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // Releases the Glide singleton, so the next test starts with no cached avatar or pending
        // loads.
        Glide.tearDown();
    }

    private ShareImageActivity start() {
        // 5000 steps is the only input; the texts and the share below all follow from it.
        return Robolectric.buildActivity(ShareImageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareImageActivity.class).putExtra("steps", 5000))
                .setup().get();
    }

    @Test
    public void showsCardWithAvatarAndQrCodeThenSharesItsPicture() throws Exception {
        ShareImageActivity activity = start();
        assertEquals("5000", ((TextView) activity.findViewById(R.id.steps)).getText().toString());
        // The card shows 5000 steps as a distance of "3.00".
        assertEquals("3.00", ((TextView) activity.findViewById(R.id.distance)).getText().toString());

        ImageView head = activity.findViewById(R.id.user_head);
        ImageView qr = activity.findViewById(R.id.two_dim_image);
        TestSupport.waitUntil("QR code", () -> qr.getDrawable() != null);
        Bitmap code = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[code.getWidth() * code.getHeight()];
        code.getPixels(px, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        // ZXing reads the drawn bitmap back from its ARGB pixels, so the test checks the encoded
        // text itself, not just that an image exists.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), px)))).getText();
        assertEquals(ConfigUtil.Url + "/#/register?from=" + TestSupport.PNAME, text);

        // Glide's answer may already be in while setup() idles; until then the placeholder shows.
        TestSupport.waitUntil("avatar from the server", () -> shadowOf(
                ((BitmapDrawable) head.getDrawable()).getBitmap()).getCreatedFromResId() != R.mipmap.default_head);

        // Advancing looper time by 3 seconds lets the delayed share run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        // The picture itself: MainWebViewActivityTest.shareImageOffersAPngOfTheView.
        assertEquals("content", ((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
    }

    @Test
    public void unknownPassportDrawsNoQrCode() {
        // Changing only the passport name makes the user-info request ask for an account the
        // backend does not know.
        PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), ConfigUtil.PASSPORTNAME, "nobody");
        boolean[] answered = new boolean[1];
        // The flag is set once Volley reports that any request has finished, so the test waits for
        // the answer instead of a fixed time.
        MyApplication.getHttpQueue().addRequestEventListener((request, event) ->
                answered[0] |= event == RequestQueue.RequestEvent.REQUEST_FINISHED);
        ShareImageActivity activity = start();
        ImageView qr = activity.findViewById(R.id.two_dim_image);
        TestSupport.waitUntil("user info answer", () -> answered[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With no account in the answer, no QR code is drawn, yet an activity is still started.
        assertNull(qr.getDrawable());
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }
}
