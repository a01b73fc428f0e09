package com.cyvifen.android.onDeviceFiltration.imageClassifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.cyvifen.android.netsvpn.PrefsStore;
import com.cyvifen.android.netsvpn.ServerApi;

import filterserver.FilterServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageClassifierJobTest {
    private FilterServer server;

    static class Classifier extends ImageClassifier {
        Classifier(JSONArray models) throws Exception {
            super("test", 7, new SkinDetector(30), models);
        }

        @Override
        public boolean onTemporaryAction(ImgAns imgAns) {
            return false;
        }

        @Override
        public void onImageBlocked(ImgAns imgAns) {
        }
    }

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(ModelManagement.class, "instance", null);
        server = FilterServer.start(0);
        server.putModel("nsfw", TinyOnnxModel.bytes(12f));
        PrefsStore.getInstance().putString("server_base_url", server.getBaseUrl());
        PrefsStore.getInstance().putString("image_models", "nsfw");
        ServerApi.Endpoints.load();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Bitmap filled(int color) {
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static JSONArray models(String name) throws Exception {
        return new JSONArray("[{\"modelName\":\"" + name + "\",\"levelConfidence\":0.5,\"toDoTemporaryAction\":false}]");
    }

    @Test
    public void downloadedModelScoresSkinImagesAndBlocksTheBrightOne() throws Exception {
        Classifier classifier = new Classifier(models("nsfw"));
        assertFalse(classifier.isAllReady());
        CountDownLatch done = new CountDownLatch(1);
        classifier.downloadModels(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        assertTrue(classifier.isAllReady());

        // A light skin tone: mean 0.73, so the model gives score 8 (> 7) with confidence 0.73.
        ImageClassifier.ImgAns light = classifier.getImageScore2(filled(Color.rgb(230, 180, 150)), 0);
        assertEquals("nsfw", light.model);
        assertEquals(8, light.imageScore);
        assertTrue(light.blocking);

        // A dark skin tone: confidence 0.34 is under the requested 0.5, so the score drops to 5.
        ImageClassifier.ImgAns dark = classifier.getImageScore2(filled(Color.rgb(120, 80, 60)), 0);
        assertEquals(5, dark.imageScore);
        assertFalse(dark.blocking);
    }

    @Test
    public void skinFreeImageStopsAtThePreFilter() throws Exception {
        Classifier classifier = new Classifier(models("nsfw"));
        ImageClassifier.ImgAns answer = classifier.getImageScore2(filled(Color.rgb(30, 60, 200)), 0);
        assertEquals(ImageClassifier.ImgAns.SkinDetectorType.PRE_MODEL, answer.skinDetector);
        assertEquals(0, answer.skinPercentage);
        assertNull(answer.model);
    }

    @Test
    public void modelNotOfferedIsRefused() throws Exception {
        try {
            new Classifier(models("unknown"));
            fail();
        } catch (ModelManagement.ModelMissedException expected) {
        }
    }
}
