/*
 * Drives lsMediaCapture through preview, push streaming, screenshots, camera switching, background
 * music and loss of the microphone, on Robolectric's shadow camera, microphone, audio track and
 * media extractor, with a LocalServer answering the report requests. Every handler callback lands
 * in messages as a type and payload pair; await waits for the first of a type and last reads the
 * latest, while idle keeps running the main looper so posted work gets done. Each test builds a
 * fresh capture with both cameras present and uninits it at the end.
 */
package com.netease.LSMediaCapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaFormat;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import localserver.LocalServer;

/** The library's public calls as PushLiveManager makes them, on Robolectric's camera and microphone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LsMediaCaptureTest.OpenedCamera.class, LsMediaCaptureTest.JpegYuvImage.class})
public class LsMediaCaptureTest {
    // Every test pushes to this same address.
    private static final String PUSH_URL = "rtmp://push.stream.example/live/v1";
    // Started once before any test and stopped after the last, so all tests share it.
    private static LocalServer server;
    // Each entry is {type, payload} in the order the handler was called; tests clear it to look
    // only at later messages.
    private final List<Object[]> messages = new ArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private lsMediaCapture capture;

    @BeforeClass
    public static void startCloud() throws IOException {
        server = LocalServer.start(0).useAsProxy();
    }

    @AfterClass
    public static void stopCloud() {
        server.stop();
    }

    /** The device's back (0) and front (1) cameras. */
    public static void addCameras() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Id 0 is the camera startVideoPreview(…, 0) opens; after switchCamera the test expects
        // the front one. setUp adds both again before every test.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
    }

    @Before
    public void setUp() {
        addCameras();
        // The handler lambda only records; 640 by 480 matches the frames sendUntilCounted feeds.
        capture = new lsMediaCapture((type, object) -> messages.add(new Object[]{type, object}), context, 640, 480);
    }

    @Test
    public void streamsFromPreviewToRelease() throws Exception {
        // Pause and resume come before the preview-finished message, and the preview must still
        // end up running.
        capture.startVideoPreview(new lsSurfaceView(context), 0);
        capture.pauseVideoPreview();
        capture.resumeVideoPreview();
        await(lsMessageHandler.MSG_START_PREVIEW_FINISHED);
        Camera camera = OpenedCamera.last;
        assertTrue(shadowOf(camera).isPreviewing());

        File png = new File(context.getCacheDir(), "mark.png");
        // A blank 100 by 40 PNG is enough for the watermark; only its path is handed over.
        ImageIO.write(new BufferedImage(100, 40, BufferedImage.TYPE_INT_ARGB), "png", png);
        assertTrue(capture.initLiveStream(PUSH_URL, params(2)));
        capture.setWaterMarkPara(true, png.getPath(), 250, 522);
        capture.startLiveStreaming();
        await(lsMessageHandler.MSG_START_LIVESTREAMING_FINISHED);
        // A 64 by 32 overlay needs 64 * 32 = 2048 ints; the end of the test expects no graffiti
        // error for it.
        capture.setGraffitiPara(new int[64 * 32], 64, 32, 10, 10, false);

        // Armed before frames are fed, so the screenshot message can arrive once they flow.
        capture.enableScreenShot();
        lsMediaCapture.Statistics sent = sendUntilCounted(camera);
        assertTrue(sent.videoSendFrameRate > 0 && sent.totalRealSendBitRate > 0);
        byte[] jpeg = (byte[]) await(lsMessageHandler.MSG_SCREENSHOT_FINISHED);
        // Only the JPEG start-of-image marker, FF D8, is checked, not the picture.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));

        capture.switchCamera();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, await(lsMessageHandler.MSG_SWITCH_CAMERA_FINISHED));
        // The front camera is now the open one, so the release check below looks at it.
        camera = OpenedCamera.last;

        capture.stopLiveStreaming();
        await(lsMessageHandler.MSG_STOP_LIVESTREAMING_FINISHED);
        capture.stopVideoPreview();
        capture.uninitLsMediaCapture(false);
        assertTrue(shadowOf(camera).isReleased());
        // None of the message types 0 to 23 reached the handler during the whole run.
        for (int error = 0; error <= 23; error++) {
            assertNull("message " + error, last(error));
        }
        assertNull(last(lsMessageHandler.MSG_SET_GRAFFITI_ERROR));
    }

    @Test
    public void pausedStreamKeepsSendingAndMusicPlays() throws Exception {
        capture.startVideoPreview(new lsSurfaceView(context), 0);
        assertTrue(capture.initLiveStream(PUSH_URL, params(2)));
        capture.startLiveStreaming();
        sendUntilCounted(OpenedCamera.last);

        capture.pauseVideoLiveStream();
        capture.pauseAudioLiveStream();
        // Cleared so the statistics read below come only from the paused stretch.
        messages.clear();
        idle(2100); // the last frame and silence go on being sent
        lsMediaCapture.Statistics paused = (lsMediaCapture.Statistics) last(lsMessageHandler.MSG_GET_STATICS_INFO);
        assertTrue(paused.videoSendFrameRate > 0 && paused.audioSendBitRate > 0);
        capture.resumeVideoLiveStream();
        capture.resumeAudioLiveStream();

        File song = new File(context.getCacheDir(), "song.aac");
        MediaFormat format = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        // Registers a mono 44100 Hz AAC track of 8192 bytes under the file's path, so the
        // extractor finds it though no file is written.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(song.getPath()), format, new byte[8192]);
        // Filled from the decoding thread, hence the copy-on-write list; the one-element arrays
        // let the lambda hand values out.
        List<byte[]> played = new CopyOnWriteArrayList<>();
        Thread[] decoder = new Thread[1];
        int[] channels = new int[1];
        ShadowAudioTrack.addAudioDataListener((track, data, audioFormat) -> {
            played.add(data);
            channels[0] = audioFormat.getChannelCount();
            decoder[0] = Thread.currentThread();
        });
        assertTrue(capture.startPlayMusic(song.getPath(), false));
        assertTrue(capture.pausePlayMusic()); // before its first frame
        idle(600);
        assertTrue(played.isEmpty());
        assertTrue(capture.resumePlayMusic());
        // Waits up to 100 rounds of at least 20 ms for the first buffer to be played.
        for (int i = 0; i < 100 && played.isEmpty(); i++) {
            idle(20);
        }
        assertFalse(played.isEmpty());
        assertEquals(1, channels[0]); // the mono file plays as mono
        assertTrue(capture.stopPlayMusic());
        int stoppedAt = played.size();
        idle(1000); // nothing more of the file reaches the speaker, and its decoder has ended
        assertEquals(stoppedAt, played.size());
        // The thread that delivered the audio must have ended after the stop.
        assertFalse(decoder[0].isAlive());
        // A second stop reports false, as nothing is playing.
        assertFalse(capture.stopPlayMusic());

        capture.stopLiveStreaming();
        await(lsMessageHandler.MSG_STOP_LIVESTREAMING_FINISHED);
        capture.stopVideoPreview();
        capture.uninitLsMediaCapture(false);
    }

    @Test
    public void audioStreamLetsGoOfATakenMicAndReadsTheCloudsTime() throws Exception {
        for (String type : new String[]{"1", "2"}) { // heartbeat and statistics, answered with a time in seconds
            server.route("/sdkstats/report/type=" + type,
                    exchange -> LocalServer.sendJson(exchange, "{\"time\":1700000000,\"action\":0,\"interval\":10}"));
        }
        List<AudioRecord> mics = new CopyOnWriteArrayList<>();
        // Every AudioRecord the capture creates is kept, and each read stops it while still
        // reporting a full buffer.
        ShadowAudioRecord.setSourceProvider(mic -> {
            mics.add(mic);
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                    mic.stop(); // another app takes the microphone
                    return sizeInBytes;
                }
            };
        });
        assertTrue(capture.initLiveStream(PUSH_URL, params(0)));
        capture.startLiveStreaming();
        await(lsMessageHandler.MSG_AUDIO_RECORD_ERROR);
        idle(100);
        // The capture must have released the stopped microphone, leaving the first one
        // uninitialized.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, mics.get(0).getState());

        idle(10000); // the first report and heartbeat
        await(lsMessageHandler.MSG_SEND_HEARTBEAT_LOG_FINISHED);
        await(lsMessageHandler.MSG_SEND_STATICS_LOG_FINISHED);
        assertNull(last(lsMessageHandler.MSG_SEND_HEARTBEAT_LOG_ERROR));
        assertNull(last(lsMessageHandler.MSG_SEND_STATICS_LOG_ERROR));
        capture.stopLiveStreaming();
        capture.uninitLsMediaCapture(false);
    }

    @Test
    public void videoStreamNeedsThePreview() {
        // Stream types 2 and 1 are refused without a preview; type 0 is accepted.
        assertFalse(capture.initLiveStream(PUSH_URL, params(2)));
        assertFalse(capture.initLiveStream(PUSH_URL, params(1)));
        assertTrue(capture.initLiveStream(PUSH_URL, params(0)));
        capture.uninitLsMediaCapture(true);
    }

    private lsMediaCapture.LSLiveStreamingParaCtx params(int streamType) {
        // The settings classes are inner classes, so each is made through its outer instance with
        // the .new syntax.
        lsMediaCapture.LSLiveStreamingParaCtx p = capture.new LSLiveStreamingParaCtx();
        p.eHaraWareEncType = p.new HardWareEncEnable();
        p.eOutFormatType = p.new OutputFormatType();
        p.eOutFormatType.outputFormatType = 1;
        p.eOutStreamType = p.new OutputStreamType();
        p.eOutStreamType.outputStreamType = streamType;
        p.sLSAudioParaCtx = p.new LSAudioParaCtx();
        p.sLSAudioParaCtx.codec = p.sLSAudioParaCtx.new LSAudioCodecType();
        p.sLSAudioParaCtx.samplerate = 44100;
        p.sLSAudioParaCtx.bitrate = 64000;
        p.sLSAudioParaCtx.frameSize = 2048;
        p.sLSAudioParaCtx.audioEncoding = 2;
        p.sLSAudioParaCtx.channelConfig = 16;
        p.sLSVideoParaCtx = p.new LSVideoParaCtx();
        p.sLSVideoParaCtx.codec = p.sLSVideoParaCtx.new LSVideoCodecType();
        // 640 by 360 at 20 frames per second and 600000 bit/s; the audio above is 44100 Hz at
        // 64000 bit/s.
        p.sLSVideoParaCtx.width = 640;
        p.sLSVideoParaCtx.height = 360;
        p.sLSVideoParaCtx.fps = 20;
        p.sLSVideoParaCtx.bitrate = 600000;
        return p;
    }

    /** Feeds camera frames until a statistics message counts video and audio sent. */
    private lsMediaCapture.Statistics sendUntilCounted(Camera camera) throws InterruptedException {
        lsMediaCapture.Statistics sent = null;
        // Up to 200 frames about 50 ms apart; the loop ends once the latest statistics count both
        // video and audio bitrate, and otherwise returns whatever it last read, possibly null.
        for (int i = 0; i < 200 && (sent == null || sent.videoSendBitRate == 0 || sent.audioSendBitRate == 0); i++) {
            // 640 * 480 * 3 / 2 = 460800 bytes, one YUV 4:2:0 frame: a full brightness plane plus
            // half as much again for colour.
            shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
            idle(50);
            sent = (lsMediaCapture.Statistics) last(lsMessageHandler.MSG_GET_STATICS_INFO);
        }
        return sent;
    }

    private Object last(int type) {
        // Scans every message so the latest of the type wins; a null payload and no message look
        // the same.
        Object found = null;
        for (Object[] message : messages) {
            if ((int) message[0] == type) {
                found = message[1];
            }
        }
        return found;
    }

    private Object await(int type) throws InterruptedException {
        // Returns the earliest matching payload, already received ones included, polling 250 times
        // with idle(20), so it gives up after at least five seconds.
        for (int i = 0; i < 250; i++) {
            for (Object[] message : messages) {
                if ((int) message[0] == type) {
                    return message[1];
                }
            }
            idle(20);
        }
        throw new AssertionError("no message " + type + " in " + messages.size());
    }

    private static void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Runs the main looper's queued tasks, sleeping 10 ms between rounds; the do-while runs at
        // least one round even for 0 ms.
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Robolectric's camera, remembering the last one opened, whose preview frames the test feeds. */
    @Implements(Camera.class)
    public static class OpenedCamera extends ShadowCamera {
        public static Camera last;

        @Implementation
        protected static Camera open(int cameraId) {
            // Kept in a static so tests reach the camera the capture opened; the newest open wins.
            return last = ShadowCamera.open(cameraId);
        }
    }

    /** Robolectric has no JPEG encoder for YuvImage: this one writes the frame's brightness plane. */
    @Implements(YuvImage.class)
    public static class JpegYuvImage {
        @RealObject
        private YuvImage image;

        @Implementation
        protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) throws IOException {
            BufferedImage gray = new BufferedImage(rect.width(), rect.height(), BufferedImage.TYPE_BYTE_GRAY);
            byte[] data = image.getYuvData();
            // Row stride of the brightness plane, which can be wider than the frame.
            int stride = image.getStrides()[0];
            for (int y = 0; y < rect.height(); y++) {
                for (int x = 0; x < rect.width(); x++) {
                    // With stride 640 and rect at 0,0, pixel (3, 2) is byte 2 * 640 + 3 = 1283; &
                    // 0xFF turns the signed byte into 0 to 255.
                    gray.getRaster().setSample(x, y, 0, data[(rect.top + y) * stride + rect.left + x] & 0xFF);
                }
            }
            // Quality is ignored; the result is whether ImageIO found a JPEG writer.
            return ImageIO.write(gray, "jpg", stream);
        }
    }
}
