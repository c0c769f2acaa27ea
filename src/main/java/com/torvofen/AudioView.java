/*
 * Draws an audio level meter, vertical or horizontal, with a threshold marker, and runs a
 * background thread that polls AppSettings for the current level. The thread is started on attach
 * and stopped on detach. Each pass it clamps and stores the level and reads the transmitter mode
 * that colours the marker. On the receiving side it also records whether the level is above
 * AppSettings.audioOnsetThreshold in a 30-slot buffer and posts start and stop crying events
 * through SessionThread. On the receiver, touch or DPAD keys move that shared threshold through
 * setVolume, and a changed threshold triggers AppSettings.sendSenderRestartMessages(true). level
 * and transmitterMode are written by the thread and read by onDraw.
 */
package com.torvofen;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class AudioView extends ViewMeasuredFocusable {
    /**
     * Latest level clamped to 0..1 by the sampling thread; the constructor starts it at 0.2.
     */
    protected double level;
    /**
     * Non-null only between attach and detach, so at most one detector runs per attached view.
     */
    CryingDetector samplingThread;
    /**
     * Toggled by DPAD center; while true the arrow keys move the threshold, and a focused marker
     * is drawn in the highlight colour.
     */
    boolean selected;
    /**
     * Threshold captured on ACTION_DOWN and compared on ACTION_UP, so a drag that ends at the
     * starting value sends no restart.
     */
    protected double savedVolume;
    /**
     * Read from attribute index 0 of StyleableIds.audioViewAttrs; false (horizontal) unless set.
     */
    protected boolean vertical;
    /**
     * Kept within 0..3 and chosen from settingsMap "audioTransmitter"; it picks the marker colour
     * in onDraw.
     */
    protected int transmitterMode;

    public AudioView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Clamps to [0.1, 0.95] before storing in the shared AppSettings.audioOnsetThreshold, and
     * redraws only when the stored value changes; for example 1.02 is stored as 0.95.
     */
    protected final void setVolume(double value) {
        if (value < 0.1d) {
            value = 0.1d;
        }
        if (value > 0.95d) {
            value = 0.95d;
        }
        if (AppSettings.audioOnsetThreshold != value) {
            AppSettings.audioOnsetThreshold = value;
            postInvalidate();
        }
    }

    // Samples the audio level; raises the crying alarm when more than 40% of the recent samples exceed the threshold.
    final class CryingDetector extends Thread {
        /**
         * True between a posted STARTED_CRYING and the matching STOPPED_CRYING, so each event is
         * posted once per crossing of the 40% mark.
         */
        boolean alarmSent = false;
        /**
         * Volatile because onDetachedFromWindow clears it from another thread; the loop stops at
         * its next check, up to one sleep later.
         */
        volatile boolean running = true;
        /**
         * Ring buffer of over-threshold flags; at the receiver's 500 ms pace its 30 slots cover
         * about 15 seconds.
         */
        boolean[] samples = new boolean[30];
        /**
         * Next slot to write; it is wrapped back to 0 before a write rather than after one.
         */
        int sampleIndex = 0;

        CryingDetector() {
            boolean debugBuild = AppSettings.isDebugBuild;
        }

        @Override
        public final void run() {
            int i = 0;
            while (i < this.samples.length) {
                this.samples[i] = false;
                i++;
            }
            while (this.running) {
                try {
                    // Crying detection runs only when not the sender; the level and mode updates
                    // below run for both roles.
                    if (!AppSettings.isSender) {
                        if (this.sampleIndex >= this.samples.length) {
                            this.sampleIndex = 0;
                        }
                        // While isBabyPhoneReady() returns true, the slot is stored as false, so
                        // those passes count as quiet.
                        if (AppSettings.isBabyPhoneReady()) {
                            this.samples[this.sampleIndex] = false;
                        } else {
                            this.samples[this.sampleIndex] = AppSettings.getAudioLevel() > AppSettings.audioOnsetThreshold;
                        }
                        this.sampleIndex++;
                        // Counts every true slot each pass; slots not yet written since the start
                        // stay false and count as quiet.
                        int index = 0;
                        int count = 0;
                        while (index < this.samples.length) {
                            int next = this.samples[index] ? count + 1 : count;
                            index++;
                            count = next;
                        }
                        // More than 40% means at least 13 of 30: 12/30 = 0.4 does not trigger, and
                        // 13/30 ≈ 0.433 does.
                        if ((count * 1.0d) / this.samples.length > 0.4d) {
                            // No start event is posted within 15000 ms of
                            // AppSettings.lastStartupTime; the stop branch has no such delay and
                            // runs only after a start was sent.
                            if (System.currentTimeMillis() - AppSettings.lastStartupTime > 15000 && !this.alarmSent) {
                                BabyPhone.EventType eventType = BabyPhone.EventType.AUDIO_FALLBACKALARM_BABY_STARTED_CRYING;
                                AppSettings.removePendingMessages(eventType);
                                SessionThread.postMessage(eventType, null, true);
                                this.alarmSent = true;
                            }
                        } else if (this.alarmSent) {
                            BabyPhone.EventType eventType2 = BabyPhone.EventType.AUDIO_FALLBACKALARM_BABY_STOPPED_CRYING;
                            AppSettings.removePendingMessages(eventType2);
                            SessionThread.postMessage(eventType2, null, false);
                            this.alarmSent = false;
                        }
                    }
                    // Clamped to [0, 1] so the level geometry in onDraw stays within the view's
                    // bounds.
                    double audioLevel = AppSettings.getAudioLevel();
                    if (audioLevel < 0.0d) {
                        audioLevel = 0.0d;
                    }
                    if (audioLevel > 1.0d) {
                        audioLevel = 1.0d;
                    }
                    if (AudioView.this.level != audioLevel) {
                        AudioView.this.level = audioLevel;
                        AudioView.this.postInvalidate();
                    }
                    // A missing key leaves transmitterMode as it was, and a value outside 0..3 is
                    // ignored in the same way.
                    Integer transmitter = (Integer) AppSettings.settingsMap.get("audioTransmitter");
                    if (transmitter != null) {
                        int intValue = transmitter.intValue();
                        int previousMode = AudioView.this.transmitterMode;
                        if (intValue >= 0 && intValue <= 3) {
                            AudioView.this.transmitterMode = intValue;
                        }
                        if (previousMode != AudioView.this.transmitterMode) {
                            AudioView.this.postInvalidate();
                        }
                    }
                    // The sender polls every 125 ms and the receiver every 500 ms; the receiver's
                    // interval is also the spacing of the crying samples.
                    if (AppSettings.isSender) {
                        Thread.sleep(125L);
                    } else {
                        Thread.sleep(500L);
                    }
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop; only clearing running stops the thread.
                    e.printStackTrace();
                }
            }
        }
    }

    public AudioView(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.level = 0.2d;
        this.savedVolume = 0.0d;
        this.samplingThread = null;
        this.transmitterMode = 0;
        this.vertical = false;
        this.selected = false;
        // The context null check lets the view be built without one, in which case it stays
        // horizontal.
        if (context != null) {
            TypedArray a = context.obtainStyledAttributes(attributeSet, StyleableIds.audioViewAttrs);
            this.vertical = a.getBoolean(0, false);
            a.recycle();
        }
        // Only the receiver is focusable, and focus is what routes DPAD keys to onKeyDown.
        if (!AppSettings.isSender) {
            setFocusable(true);
        }
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detach clears the field, so re-attaching starts a new thread instead of restarting a
        // finished one.
        if (this.samplingThread == null) {
            this.samplingThread = new CryingDetector();
            this.samplingThread.start();
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.samplingThread != null) {
            // The thread is only signalled, not joined, so it may finish one more pass after
            // detach.
            this.samplingThread.running = false;
            this.samplingThread = null;
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        if (this.vertical) {
            // Screen y grows downward, so level 1 maps to the top; for example, level 0.25 on a
            // 200 px tall view gives levelY = 150.
            float levelY = (float) ((1.0d - this.level) * this.height);
            float thresholdY = (float) (this.height * (1.0d - AppSettings.audioOnsetThreshold));
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            // -7829368 is opaque gray, used for the background wedge; the fill below uses
            // -12303292, dark gray.
            paint.setColor(-7829368);
            // The wedge spans the full width at the top and narrows to 0.3 of the width at the
            // bottom, along a straight slant.
            Path path = new Path();
            path.moveTo(0.0f, this.height);
            path.lineTo(0.0f, 0.0f);
            path.lineTo(this.width, 0.0f);
            path.lineTo(this.width * 0.3f, this.height);
            path.lineTo(0.0f, this.height);
            path.close();
            canvas.drawPath(path, paint);
            paint.setColor(-12303292);
            Path path2 = new Path();
            path2.moveTo(0.0f, this.height);
            path2.lineTo(0.0f, levelY);
            // The fill's right edge follows the wedge's slant, width − 0.7·width·y/height; with
            // width 100, height 200 and levelY 150 that gives 100 − 52.5 = 47.5.
            path2.lineTo((float) (this.width - (((this.width * 0.7d) * levelY) / this.height)), levelY);
            path2.lineTo(this.width * 0.3f, this.height);
            path2.lineTo(0.0f, this.height);
            path2.close();
            canvas.drawPath(path2, paint);
            if (!AppSettings.isSender) {
                // Case 2 falls into default, so modes 0 and 2 both draw yellow, mode 1 draws red
                // and mode 3 draws green.
                switch (this.transmitterMode) {
                    case 1:
                        paint.setColor(-65536);
                        break;
                    case 2:
                    default:
                        paint.setColor(-256);
                        break;
                    case 3:
                        paint.setColor(-16711936);
                        break;
                }
                // drawBorder is updated only while the view is focused, so it keeps its last value
                // after focus leaves.
                if (isFocused()) {
                    if (this.selected) {
                        paint.setColor(Color.argb(255, 110, 105, 255));
                    }
                    this.drawBorder = !this.selected;
                }
                // The marker is a bar 4% of the height tall, centred on thresholdY and inset 1 px
                // at each side; it is filled first, then outlined in black with the same
                // rectangle.
                canvas.drawRect(1.0f, (float) (thresholdY - (this.height * 0.02d)), this.width - 1, (float) ((this.height * 0.02d) + thresholdY), paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(-16777216);
                canvas.drawRect(1.0f, (float) (thresholdY - (this.height * 0.02d)), this.width - 1, (float) ((this.height * 0.02d) + thresholdY), paint);
            }
        } else {
            // Horizontal mode maps level directly to x: 0.25 on a 400 px wide view gives levelX =
            // 100.
            float levelX = (float) (this.level * this.width);
            float thresholdX = (float) (this.width * AppSettings.audioOnsetThreshold);
            Paint paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setStyle(Paint.Style.FILL);
            paint2.setColor(-7829368);
            // This wedge rises from 0.7 of the height at the left edge to the top at the right
            // edge.
            Path path3 = new Path();
            path3.moveTo(0.0f, this.height);
            path3.lineTo(this.width, this.height);
            path3.lineTo(this.width, 0.0f);
            path3.lineTo(0.0f, this.height * 0.7f);
            path3.lineTo(0.0f, this.height);
            path3.close();
            canvas.drawPath(path3, paint2);
            paint2.setColor(-12303292);
            Path path4 = new Path();
            path4.moveTo(0.0f, this.height);
            path4.lineTo(levelX, this.height);
            // Top of the fill at levelX is (0.7 − 0.7·levelX/width)·height; with levelX 100, width
            // 400 and height 80 that is 0.525 · 80 = 42.
            path4.lineTo(levelX, (float) (0.7d - ((0.7d / this.width) * levelX)) * this.height);
            path4.lineTo(0.0f, this.height * 0.7f);
            path4.lineTo(0.0f, this.height);
            path4.close();
            canvas.drawPath(path4, paint2);
            if (!AppSettings.isSender) {
                switch (this.transmitterMode) {
                    case 1:
                        paint2.setColor(-65536);
                        break;
                    case 2:
                    default:
                        paint2.setColor(-256);
                        break;
                    case 3:
                        paint2.setColor(-16711936);
                        break;
                }
                if (isFocused()) {
                    if (this.selected) {
                        paint2.setColor(Color.argb(255, 110, 105, 255));
                    }
                    this.drawBorder = !this.selected;
                }
                // Here the marker is 4% of the width wide, centred on thresholdX, and spans the
                // height minus 1 px at each end.
                canvas.drawRect((float) (thresholdX - (this.width * 0.02d)), 1.0f, (float) ((this.width * 0.02d) + thresholdX), this.height - 1, paint2);
                paint2.setStyle(Paint.Style.STROKE);
                paint2.setColor(-16777216);
                canvas.drawRect((float) (thresholdX - (this.width * 0.02d)), 1.0f, (float) ((this.width * 0.02d) + thresholdX), this.height - 1, paint2);
            }
        }
        // The base class draws last, so anything it paints lies over the meter.
        super.onDraw(canvas);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // DPAD center toggles adjusting; the DPAD arrows then move the threshold
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            this.selected = !this.selected;
            postInvalidate();
            return true;
        }
        if (this.selected && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            // Each press steps by 0.05 and setVolume clamps the result: from 0.93, RIGHT stores
            // 0.95, and a further RIGHT changes nothing.
            double previousThreshold = AppSettings.audioOnsetThreshold;
            double value = previousThreshold;
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                value -= 0.05d;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                value += 0.05d;
            }
            setVolume(value);
            // Compared with the value before the press, not the requested one, so a step absorbed
            // by clamping sends no restart.
            if (AppSettings.audioOnsetThreshold != previousThreshold) {
                AppSettings.sendSenderRestartMessages(true);
            }
            postInvalidate();
            return true;
        }
        // Other keys, and arrow keys while not selected, fall through to default handling.
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        double y;
        // The sender ignores touches but still consumes them by returning true.
        if (!AppSettings.isSender) {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                this.savedVolume = AppSettings.audioOnsetThreshold;
            }
            if (this.vertical) {
                // Position is rounded to hundredths, and vertical is inverted so the top is 1; a
                // touch at y = 50 on a 200 px tall view gives 1 − 0.25 = 0.75.
                y = 1.0d - (Math.round((((motionEvent.getY() * 1.0d) / this.height) * 1.0d) * 100.0d) / 100.0d);
            } else {
                y = Math.round((((motionEvent.getX() * 1.0d) / this.width) * 1.0d) * 100.0d) / 100.0d;
            }
            // Press, move and release all set the threshold, so the marker follows the finger;
            // other actions leave it unchanged.
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_MOVE:
                    setVolume(y);
                    break;
            }
            // A restart is sent at most once per gesture, on release, and only if the value
            // differs from the one saved at press.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP && AppSettings.audioOnsetThreshold != this.savedVolume) {
                AppSettings.sendSenderRestartMessages(true);
            }
        }
        return true;
    }
}
