/*
 * Probes which preview sizes the current camera supports and turns exact size matches into a
 * VideoDefinition. getSupportedSizes returns the in-memory list if it has entries; otherwise it
 * tries a JSON cache in preferences keyed by camera id. Only when both are empty does it open the
 * camera on its own looper thread through openCamera, read the sizes, and close it with
 * releaseCamera. refreshSupportDefinition empties both the definition and the in-memory list, so
 * the next lookup reads the cache or the hardware again. setCameraId changes the camera that later
 * opens and cache keys use.
 */
package com.netease.luobo.helper;

import android.hardware.Camera;
import android.os.Looper;

import com.netease.luobo.entity.VideoDefinition;
import com.netease.luobo.utils.JsonUtils;
import com.netease.luobo.utils.LogUtils;
import com.netease.luobo.utils.PrefUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CameraHelper {
    /**
     * Created on the first getInstance call and shared by every caller after that.
     */
    private static CameraHelper sInstance;
    /**
     * Passed to Camera.open and appended to the preferences key, so each camera id has its own
     * cached size list.
     */
    private int cameraId = 0;
    private Camera camera;
    /**
     * Either filled in place by the hardware probe or replaced by a list read from the cache.
     */
    private List<CameraSize> cameraSizes = new ArrayList<CameraSize>();
    /**
     * The looper of the thread that openCamera starts; releaseCamera quits it, which ends that
     * thread.
     */
    private Looper cameraLooper;
    private Thread cameraThread;

    /**
     * updateSupportDefinition fills this only while it is empty, so refreshSupportDefinition swaps
     * in a new instance to force a rebuild.
     */
    private VideoDefinition supportDefinition = new VideoDefinition();

    public static CameraHelper getInstance() {
        if (sInstance == null) {
            sInstance = new CameraHelper();
        }
        return sInstance;
    }

    /**
     * The caller blocks on a semaphore with zero permits until the new thread has tried
     * Camera.open. If open throws, camera keeps its earlier value, so callers test camera for null
     * afterwards.
     */
    public void openCamera() {
        final Semaphore lock = new Semaphore(0);
        final RuntimeException[] exception = new RuntimeException[1];
        cameraThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The looper is prepared before the camera opens, so the camera is tied to this
                // thread rather than the caller's.
                Looper.prepare();
                cameraLooper = Looper.myLooper();
                try {
                    camera = Camera.open(cameraId);
                } catch (RuntimeException e) {
                    exception[0] = e;
                    return;
                } finally {
                    // The permit is released before loop(), because loop() blocks until the looper
                    // quits. Being in finally, the thread reaches loop() even after a failed open,
                    // so releaseCamera must still run to stop it.
                    lock.release();
                    Looper.loop();
                }
            }
        });
        cameraThread.start();
        lock.acquireUninterruptibly();
    }

    /**
     * Any exception is ignored, including the one thrown when camera is null.
     */
    public void reconnectCamera() {
        try {
            camera.reconnect();
        } catch (Exception e) {
        }
    }

    /**
     * The preview callback is cleared before the preview stops. The reference is dropped even if
     * release throws, so a second call does nothing. The open's looper thread ends here too.
     */
    public void releaseCamera() {
        if (camera != null) {
            reconnectCamera();
            try {
                camera.setPreviewCallback(null);
                camera.stopPreview();
                camera.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            camera = null;
        }
        if (cameraLooper != null) {
            cameraLooper.quit();
        }
    }

    /**
     * Returns null when the hardware probe finds no sizes. For example, if there is no permission,
     * the catch leaves the list empty, so null comes back and nothing is cached. The next call
     * probes again.
     */
    public List<CameraSize> getSupportedSizes() {
        if (cameraSizes != null && cameraSizes.size() > 0) {
            return cameraSizes;
        }

        String key = "camera_support_size" + cameraId;
        String json = PrefUtils.getString(key, null);
        if (json != null) {
            // If deserialization gives null, the in-memory list stays as it was (empty), and the
            // hardware probe runs.
            @SuppressWarnings("unchecked")
            List<CameraSize> list = (ArrayList<CameraSize>) JsonUtils.deserialize(json);
            if (list != null) {
                cameraSizes = list;
            }
        }
        if (cameraSizes == null || cameraSizes.size() == 0) {
            LogUtils.logDebug("尝试打开摄像头", "xx");
            openCamera();
            if (camera != null) {
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    List<Camera.Size> sizeList = parameters
                            .getSupportedPreviewSizes();
                    if (sizeList != null) {
                        for (Camera.Size s : sizeList) {
                            cameraSizes.add(new CameraSize(s.width, s.height));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.logDebug("没权限", "没权限");
                }
            }
            // Runs even when openCamera failed, so the looper thread it started still gets quit.
            releaseCamera();

            if (cameraSizes.size() == 0) {
                return null;
            }
            if (cameraSizes != null && cameraSizes.size() > 0) {
                // Only a non-empty list is written to the cache, keyed per camera id.
                PrefUtils.putString(key, JsonUtils.serialize(cameraSizes));
            }
        }
        LogUtils.logDebug("xsd", cameraSizes.size() + "");
        return cameraSizes;
    }

    /**
     * Each size that exactly matches one of four width/height pairs adds that pair's flag. For
     * example, 640x480 adds 16 and 320x240 adds 1. A null list or null entries are skipped.
     */
    private void updateSupportDefinition() {
        if (supportDefinition.isEmpty()) {
            List<CameraSize> cameraSizes = getSupportedSizes();
            if (cameraSizes != null && cameraSizes.size() > 0) {
                for (int i = 0; i < cameraSizes.size(); i++) {
                    if (cameraSizes.get(i) != null) {
                        if (cameraSizes.get(i).width == VideoDefinition.width320
                                && cameraSizes.get(i).height == VideoDefinition.height240) {
                            supportDefinition
                                    .addDefinition(1);
                        }
                        if (cameraSizes.get(i).width == VideoDefinition.width640
                                && cameraSizes.get(i).height == VideoDefinition.height480) {
                            supportDefinition
                                    .addDefinition(16);
                        }
                        if (cameraSizes.get(i).width == VideoDefinition.width960
                                && cameraSizes.get(i).height == VideoDefinition.height720) {
                            supportDefinition
                                    .addDefinition(256);
                        }
                        if (cameraSizes.get(i).width == VideoDefinition.width1280
                                && cameraSizes.get(i).height == VideoDefinition.hdHeight) {
                            supportDefinition
                                    .addDefinition(4096);
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the cached list before rebuilding, so the result reflects the preferences cache or a
     * fresh probe rather than memory.
     */
    public VideoDefinition refreshSupportDefinition() {
        supportDefinition = new VideoDefinition();
        if (cameraSizes != null) {
            cameraSizes.clear();
        }
        updateSupportDefinition();
        return supportDefinition;
    }

    public void setCameraId(int cameraId) {
        this.cameraId = cameraId;
    }

    /**
     * Width and height pair kept in the list that is cached in preferences.
     */
    public static class CameraSize implements Serializable {
        private static final long serialVersionUID = -5034373548454756079L;
        public int width;
        public int height;

        public CameraSize(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
