/*
 * Turns accelerometer samples into shake events. A shake is a run of samples that move sharply
 * from one reading to the next, and onShake fires once the motion has been calm for more than half
 * a second. start registers the listener at normal sensor rate and stop unregisters it. While
 * paused is set, every sample resets the state.
 */
package com.netease.luobo.helper;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.netease.luobo.utils.LogUtils;

import java.util.Calendar;

/**
 * 用于检测手机的摇晃
 */
public class ShakeDetector implements SensorEventListener {

    private long lastMoveTime = 0;
    private ShakeListener listener;
    boolean paused = false;
    /**
     * Set when a shake ends; cleared when onShake fires or on reset.
     */
    boolean pendingTrigger = false;
    boolean running = false;
    /**
     * 0 before a baseline reading, 1 for calm, 2 while shaking.
     */
    private int state = 0;
    private int phase = 1;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private int lastX, lastY, lastZ;
    Calendar calendar;

    public void setShakeListener(ShakeListener listener) {
        this.listener = listener;
    }

    public interface ShakeListener {
        public void onShake();
    }

    public ShakeDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);//加速计传感器
    }

    public void start() {
        LogUtils.logDebug("SensorControler", "onStart");
        reset();
        running = true;
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void stop() {
        LogUtils.logDebug("SensorControler", "onStop");
        sensorManager.unregisterListener(this, accelerometer);
        running = false;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor == null) {
            return;
        }
        if (paused) {
            reset();
            return;
        }
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) { //type值为1为加速传感器
            // Readings are truncated to whole m/s², so only whole-unit changes count.
            int x = (int) event.values[0];//获取x轴值
            int y = (int) event.values[1];//获取y轴值
            int z = (int) event.values[2];//获取z轴值
            calendar = Calendar.getInstance();
            long stamp = calendar.getTimeInMillis();//获取系统时间的毫秒数
            int second = calendar.get(Calendar.SECOND);//获取系统时间的秒钟数

            int px, py, pz;
            if (state != 0) {//判断状态值不为0，进入晃动状态
                //获取晃动的三个轴的震动值
                px = Math.abs(lastX - x);
                py = Math.abs(lastY - y);
                pz = Math.abs(lastZ - z);
                //获取三个轴震动值的平方和开放根号
                double force = Math.sqrt(px * px + py * py + pz * pz);
                if (force > 1.4) {//当力度大于定值判定为正常晃动状态
                    state = 2;
                } else {
                    // The first calm sample after a shake starts the 500 ms wait; if shaking
                    // resumes first, state returns to 2 and the wait restarts at the next calm
                    // sample.
                    if (state == 2) {
                        lastMoveTime = stamp;
                        pendingTrigger = true;
                    }
                    //判定晃动过程结束时间和晃动间隔
                    if (pendingTrigger && stamp - lastMoveTime > 500 && !paused) {

                        pendingTrigger = false;
                        if (listener != null) {
                            listener.onShake();
                        }
                    }
                    state = 1;
                }

            } else {
                //如果状态值为0，则记录当前的开始晃动时间
                lastMoveTime = stamp;
                // The first sample only sets the baseline, as no earlier reading exists to
                // compare.
                state = 1;
            }
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }

    //重置初始状态0，为标记初始晃动
    private void reset() {
        // Zeroing the last readings and the state makes the next sample a fresh baseline.
        state = 0;
        pendingTrigger = false;
        lastX = 0;
        lastY = 0;
        lastZ = 0;

    }
}
