package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.hardware.HardwareBuffer;
import android.os.Looper;
import android.view.accessibility.AccessibilityEvent;

import com.cyvifen.android.accessibility.MyAccessibilityService;
import com.cyvifen.android.apps.BlockerPopupService;
import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.netsvpn.ServerApi;

import com.cyvifen.android.netsvpn.ServerApiJobTest;

import filterserver.FilterServer;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import screenfilter.ScreenFilterManager;

/** the accessibility service's screenshots go through the classifier that the account's settings made. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ImageClassifierJobTest.Screen.class)
public class ImageClassifierJobTest {
    private FilterServer server;
    private ServiceController<BlockerPopupService> page;

    /** The display: a screenshot's hardware buffer reads as the bitmap shown (Robolectric's own buffer is blank). */
    @Implements(value = Bitmap.class, callNativeMethodsByDefault = true)
    public static class Screen extends ShadowNativeBitmap {
        static volatile Bitmap shown;
        static final AtomicInteger taken = new AtomicInteger();

        @Implementation
        protected static Bitmap wrapHardwareBuffer(HardwareBuffer buffer, ColorSpace colorSpace) {
            taken.incrementAndGet();
            return shown;
        }
    }

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(ModelManagement.class, "instance", null);
        ReflectionHelpers.setStaticField(ScreenFilterManager.class, "instance", null);
        ReflectionHelpers.setStaticField(ScreenFilterManager.class, "disabledUntil", 0L);
        server = ServerApiJobTest.startFilterServer();
        server.putModel("nsfw", TinyOnnxModel.bytes(12f));
        server.putSetting("image_models", "nsfw");
        server.putSetting("image_classifier", "[{\"modelName\":\"nsfw\",\"levelConfidence\":0.5,\"toDoTemporaryAction\":false}]");
    }

    @After
    public void tearDown() {
        server.stop();
        if (page != null) {
            BlockerPopupService.dismissPage(-1, null);
            page.destroy();
        }
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue("condition not met in 20 s", condition.getAsBoolean());
    }

    private static void windowChange(MyAccessibilityService service, int color) {
        Screen.shown = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        Screen.shown.eraseColor(color);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void windowChangeOverSkinShowsFilterScreenPageWithModelScore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MyAccessibilityService service = Robolectric.setupService(MyAccessibilityService.class);
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        ServerApi.send(new ServerApi.ServerRequest("get_settings"));
        await(new File(app.getFilesDir(), "models/nsfw.onnx")::isFile);
        Screen.taken.set(0);

        // a bright screen without skin stops at the skin pre-filter; while the user has disabled the filter no screenshot is taken
        windowChange(service, Color.rgb(200, 220, 255));
        ScreenFilterManager.disableFor(1);
        windowChange(service, Color.rgb(230, 180, 150));
        assertEquals(1, Screen.taken.get());
        // a light skin tone once the filter is back: the model's score 8 is over the threshold 7
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        windowChange(service, Color.rgb(230, 180, 150));
        await(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        assertTrue(started.getBundleExtra("debug_data").getString("answer").contains("imageScore=8"));
        assertEquals(2, Screen.taken.get());
        assertNull(shadowOf(app).getNextStartedService());

        page = Robolectric.buildService(BlockerPopupService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BlockerPopupService.BlockState.FILTER_SCREEN, BlockerPopupService.blockState);
    }
}
