/*
 * Camera side of a video connection. It takes preview frames, throttles them to one per frame
 * interval and hands them to its own FrameEncoder thread, which sends JPEG packets back through
 * this connection. On the other end, onFrame decodes incoming JPEGs for display. onTick registers
 * the preview callback once all parameters are set, and stops video two minutes after the preview
 * deadline. powerGuard keeps the session calls and the deadline handling in onPreviewFrame from
 * interleaving.
 */
package com.torvofen;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.PowerManager;

final class VideoStreamer extends ConnectionThread implements Camera.PreviewCallback, Camera.PictureCallback {

	/**
	 * Time of the last hand-over. Frames arriving less than frameIntervalMillis after it are
	 * dropped.
	 */
	long lastSendTime = 0;
	long previewDeadline = 0;
	/**
	 * These parameters start at -1 or null and must all be set before onTick registers the preview
	 * callback.
	 */
	int maxWidth = -1;
	int maxHeight = -1;
	int jpegQuality = -1;
	long frameIntervalMillis = -1;
	long previewDurationMillis = -1;
	String resolution = null;
	boolean grayscale = false;
	boolean needsStart = true;
	boolean active = false;
	PowerManager.WakeLock wakeLock = null;
	PowerManager.WakeLock standbyWakeLock = null;
	int frameCount = 0;
    FairLock powerGuard = new FairLock();
	FrameEncoder encoder = null;

	VideoStreamer(int listenPort, SessionThread listener, int socketTimeout, String appVersionName) {
		super(listenPort, true, listener, socketTimeout, appVersionName, "videoTransmitter");
		FrameEncoder fd = new FrameEncoder();
		fd.running = true;
		fd.transmitter = this;
		// busy starts as true so the encoder waits for its first frame instead of looping.
		fd.busy = true;
		fd.start();
    	this.encoder = fd;
		if (AppSettings.appContext != null) {
	        PowerManager pm = (PowerManager) AppSettings.appContext.getSystemService(Context.POWER_SERVICE);
	        this.wakeLock = pm.newWakeLock(
	        		PowerManager.SCREEN_DIM_WAKE_LOCK |
	        		PowerManager.ACQUIRE_CAUSES_WAKEUP,
	        		"VideoTransmitter"
	        );

			pm = (PowerManager) AppSettings.appContext.getSystemService(Context.POWER_SERVICE);
	        this.standbyWakeLock = pm.newWakeLock(
	        		PowerManager.SCREEN_DIM_WAKE_LOCK |
	        		PowerManager.ACQUIRE_CAUSES_WAKEUP,
	        		"VideoTransmitter2"
	        );
		}
    	start();
	}
	
	@Override
	final void shutdown() {
		super.shutdown();
		if (encoder != null) {
	        // Clearing busy and running under the encoder's monitor and then notifying lets its
	        // wait loop exit.
	        synchronized (encoder) {
				encoder.busy = false;
	    		encoder.running = false;
	    		encoder.notify();
	        }
			encoder = null;
		}
		if (this.wakeLock != null) {
			if (this.wakeLock.isHeld()) {
				this.wakeLock.release();
				this.wakeLock = null;
			}
		}
		// The standby lock is only ever acquired with a timeout.
		this.standbyWakeLock = null;
	}
	
	@Override
	public final void onPreviewFrame(byte[] data, Camera camera) {
		boolean data_received = false;
		// Checks the first eleven bytes; any nonzero byte counts as real image data.
		for (int i=0; i<=10; i++) {
			if ((i < data.length) && (data[i]!=0)) {
				data_received = true;
				break;
			}
		}
		// The first two frames are skipped regardless of content.
		if (this.frameCount > 1) {
			// ignore initial frames containing nothing but 0 (up to 25 frames)
			if (data_received || (this.frameCount > 25)) {
				if (encoder != null) {
					if (System.currentTimeMillis() >= (this.lastSendTime + this.frameIntervalMillis)) {
				 	   FrameEncoder enc = this.encoder;
				 	   int frameWidth = camera.getParameters().getPreviewSize().width;
				 	   int frameHeight = camera.getParameters().getPreviewSize().height;
				 	   int maxW = this.maxWidth;
				 	   int maxH = this.maxHeight;
				 	   int jpgQ = this.jpegQuality;
				 	   boolean gray = this.grayscale;
				 	   boolean fastMode = this.active;
				 	   long intervalMillis = this.frameIntervalMillis;
				 	   String res = this.resolution;
				 	   boolean handedOver = false;
					   synchronized (enc) {
							// A hand-over happens only while the encoder is idle. Otherwise the
							// frame is dropped and lastSendTime stays unchanged, so the next frame
							// tries again.
							if (enc.busy) {
								if (data != null) {
								    System.arraycopy(data, 0, (enc.yuvData = new byte [data.length]), 0, data.length);
								}
								else
								    enc.yuvData = null;
								enc.bitmap = null;
								enc.width = frameWidth;
								enc.height = frameHeight;
								enc.targetWidth = maxW;
								enc.targetHeight = maxH;
								// In an active session the target is capped by the resolution
								// setting. When the setting is unknown, the cap follows the frame
								// interval: under 1 s gives 160x120, under 5 s gives 320x240,
								// under 15 s gives 640x480, and otherwise there is no cap. For
								// example, a 1280x960 target with "640x480" gives a scale of 0.5
								// and a target of 640x480.
								if (fastMode) {
									int maxScaleX = 9999999;
									int maxScaleY = 9999999;
									if ("matchReceiverResolution".equals(res)) {
										maxScaleX = 9999999;
										maxScaleY = 9999999;
									}
									else if ("320x240".equals(res)) {
										maxScaleX = 320;
										maxScaleY = 240;
									}
									else if ("640x480".equals(res)) {
										maxScaleX = 640;
										maxScaleY = 480;
									}
									else if ("1280x720".equals(res)) {
										maxScaleX = 1280;
										maxScaleY = 720;
									}
									else {
										if (intervalMillis < 1000) {
											maxScaleX = 160;
											maxScaleY = 120;
										}
										else if (intervalMillis < 5000) {
											maxScaleX = 320;
											maxScaleY = 240;
										}
										else if (intervalMillis < 15000) {
											maxScaleX = 640;
											maxScaleY = 480;
										}
									}
									int width, height;
									// For portrait targets the cap is swapped, so the longer cap
									// side limits the longer target side.
									if ((enc.targetWidth >= enc.targetHeight))
									{
										width = maxScaleX;
										height = maxScaleY;
									}
									else
									{
										width = maxScaleY;
										height = maxScaleX;
									}
							        double scale = Math.min(
							        		(double) width / (double) enc.targetWidth, 
							        		(double) height / (double) enc.targetHeight
							        );
									if (scale < 1) {
										enc.targetWidth = (int) ((double) enc.targetWidth * scale);
										enc.targetHeight = (int) ((double) enc.targetHeight * scale);
									}
								}
								enc.quality = jpgQ;
								enc.grayscale = gray;
								enc.busy = false;
								enc.notify();
								handedOver = true;
							}
					   }
					   if (handedOver) {
						    this.lastSendTime = System.currentTimeMillis();
				            this.powerGuard.lock();
						    {
						    	// Once the deadline has passed, each handed-over frame stops the
						    	// preview unless keepPreviewRunning is set. It clears the callback
						    	// itself when stopVideoPreview returns false. In an active session
						    	// it also sends command 5, and it releases the screen wake lock.
						    	if (System.currentTimeMillis() >= this.previewDeadline) {
						    		if (
						    			!AppSettings.keepPreviewRunning &&
						    			(!AppSettings.stopVideoPreview())
						    		) {
						    			camera.setPreviewCallback(null);
						    		}
								    if (
								    	this.listener != null &&
							    		this.active
								    ) {
												this.listener.sendCommandMessage(5, true);
								    }
							    	if (
							    		this.wakeLock != null &&
							    		this.wakeLock.isHeld()
							    	) {
							    		this.wakeLock.release();
							    	}
							    }
						    }
							this.powerGuard.unlock();
					   }
					}
				}
			}
	 	}
	 	this.frameCount++;
	}

	@Override
	public final void onPictureTaken(byte[] data, Camera camera) {
	}

	@SuppressWarnings("deprecation")
	@Override
	final void onTick() {
		if ((this.listener != null) && (AppSettings.isSender)) {
			if (this.needsStart) {
				// Registration waits until every parameter is set. Until then, command 6 is sent
				// to the listener on each tick.
				if (
					(this.maxWidth > 0) && (this.maxHeight > 0) &&
						(this.jpegQuality != -1) && 
						(this.frameIntervalMillis > 0) &&
						(this.previewDurationMillis > 0) &&
						(this.resolution != null)
				) {
					if (this.wakeLock != null) {
						if (!this.wakeLock.isHeld()) {
							this.wakeLock.acquire();
						}
					}
					this.frameCount = 0;
					// Pending registrations are removed first, so only one is queued.
					AppSettings.removePendingMessages(
			    		BabyPhone.EventType.VIDEO_REGISTER_CAMERA_PREVIEWCALLBACK
			        );
					SessionThread.postMessage(
			    		BabyPhone.EventType.VIDEO_REGISTER_CAMERA_PREVIEWCALLBACK,
			    		this,
			    		false
			        );
					this.needsStart = false;
				}
				else
					this.listener.sendCommandMessage(6, true);
			}
			// Video stops 120000 ms after the preview deadline. With the deadline at
			// Long.MAX_VALUE the difference is negative, so this never fires.
			if ((System.currentTimeMillis()-this.previewDeadline) > 120000) {
				this.listener.stopVideo(true);
			}
		}
	}

	@Override
	public final void onFrame(byte[] data) {
	    if (data != null) {
	    	SessionThread.postMessage(
	    			BabyPhone.EventType.VIDEO_SHOW_BITMAP,
	    			BitmapFactory.decodeByteArray(data, 0, data.length),
	    			false
	    	);
	    }
    }

	final void beginSession() {
        this.powerGuard.lock();
        long now = System.currentTimeMillis();
        // A duration of -1 means no deadline.
        if (this.previewDurationMillis != -1) {
        	this.previewDeadline = System.currentTimeMillis() + this.previewDurationMillis;
        }
        else {
        	this.previewDeadline = Long.MAX_VALUE;
        }
        this.needsStart = true;
		this.active = true;
        if (this.standbyWakeLock != null) {
        	// Holds the screen lock for 60 s after a session starts; endSession takes it again for
        	// 30 s.
        	this.standbyWakeLock.acquire(60000);
        }
        this.powerGuard.unlock();
	}

	final void endSession() {
        this.powerGuard.lock();
        long now = System.currentTimeMillis();
        // Setting the deadline to now makes the next handed-over frame run the stop path in
        // onPreviewFrame.
        this.previewDeadline = System.currentTimeMillis();
        this.needsStart = true;
		this.active = false;
        if (this.standbyWakeLock != null) {
        	this.standbyWakeLock.acquire(30000);
        }
        this.powerGuard.unlock();
    }

}
