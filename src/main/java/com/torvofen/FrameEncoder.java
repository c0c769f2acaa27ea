/*
 * Background thread that turns a camera frame into a scaled, rotated JPEG and sends it through its
 * VideoStreamer. The frame arrives as YUV bytes (a luma plane followed by interleaved V/U) or as a
 * bitmap. The streamer fills the input fields and clears busy under this object's monitor. The
 * encoder then encodes, sends, sets busy again and waits. Clearing running and notifying ends the
 * loop.
 */
package com.torvofen;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

final class FrameEncoder extends Thread {
	
	// input:
	int width;
	int height;
	byte [] yuvData;
	Bitmap bitmap = null;
	int quality;
	boolean grayscale = false;
	int targetWidth;
	int targetHeight;
	boolean running = false;

	/**
	 * Hand-over with the video streamer: true while the encoder waits for the next frame.
	 */
	boolean busy = false;
    VideoStreamer transmitter;

	public FrameEncoder() {
	}
	
	
	@Override
	public final void run() {
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
		while (running) {
			try {
				// 1. encode information (only if any)
				if (yuvData != null || bitmap != null) {
		            double scale;
		            // When frame and target share orientation, widths are compared with widths;
		            // otherwise the target is treated as rotated. For example, a 640x480 frame and
		            // a 240x320 target give min(240/480, 320/640) = 0.5.
		            if ((width >= height && targetWidth >= targetHeight) || (width <= height && targetWidth <= targetHeight)) {
			            scale = Math.min(
			            		(double) targetWidth / (double) width, 
			            		(double) targetHeight / (double) height
			            );
		            }
		            else {
			            scale = Math.min(
			            		(double) targetWidth / (double) height, 
			            		(double) targetHeight / (double) width
			            );
		            }
					Bitmap tempBitmap = null;
		            {
					    // convert YUV to RGB (if needed)
					    if (yuvData != null) {
						    // convert YUV to RGB:
							int [] pixels = new int [width * height];
							if (grayscale) {
								// histogram equalization of the luminance
							    int i;
							    int[] yValues = new int [256];		// histogram of original y-values
							      for(i=0 ;  i<256 ; i++)
							       yValues[i] = 0;
							      for(i=0 ;  i<width * height ;  i++)
							       yValues[yuvData [i] & 0xFF]++;		//generate histogram (extend to positive y-values)
							      for(i=1 ;  i<256 ;  i++)
							       yValues[i] += yValues[i-1];     // make cumulative
							      // Each luma value becomes its cumulative count scaled to 0..255.
							      // A value reached by half of all pixels maps to 128, then 112
							      // after the offset, and 112*1192 = 133504 yields 130 in each
							      // colour byte.
							      for(i=0 ;  i<width * height ;  i++) {
							       int y = Math.min(255, yValues[yuvData [i] & 0xFF]*256/(width * height));
							       y = y - 16;
							       if(y < 0) y = 0;
							       y = 1192 * y ;
							       int r = y;
							       if(r < 0)
							         r = 0;
							       else
							       if(r > 262143)
							         r = 262143;
							       int g = y;
							       if(g < 0)
							         g = 0;
							       else
							       if(g > 262143)
							         g = 262143;
							       int b = y;
							       if(b < 0)
							         b = 0;
							       else
							       if(b > 262143)
							         b = 262143;
							       pixels[i] = ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff) | 0xFF000000;
							      }									
							}
							else {
								// interleaved V/U plane follows the Y plane, one V/U pair per 2x2 block
								int uvOffset = width * height;
						    	int r, g, b, y, u, v;
								for (int row = 0; row < height; row++) {
									// Rows 2k and 2k+1 share one chroma line. Each even column
									// reads a V/U pair that the following odd column reuses, so
									// row 5, column 3 takes V from uvOffset + 2*width + 2.
									int uvIndex = uvOffset + ((row >> 1) * width);
									u = 0;
									v = 0;
									for (int col = 0; col < width; col++) {
								    	y = (0xFF & ((int) yuvData[row * width + col])) - 16;
								    	if (y < 0)
								    		y = 0;
								    	if ((col & 1) == 0) {
								    		v = (0xFF & ((int) yuvData[uvIndex])) - 128;
								    		u = (0xFF & ((int) yuvData[uvIndex + 1])) - 128;
								    		uvIndex = uvIndex + 2;
								    	}
								    	y = 1192 * y;
								    	r = (y + (1634 * v));
								    	g = (y - (833 * v) - (400 * u));
								    	b = (y + (2066 * u));
								    	// Channels are clamped to 0..262143, which is 18 bits. The
								    	// shifts by 6, 2 and 10 move the top eight bits into the
								    	// red, green and blue bytes, so 262143 gives 0xFF in each.
								    	r = (r < 0) ? 0 : ((r > 262143) ? 262143 : r);
								    	g = (g < 0) ? 0 : ((g > 262143) ? 262143 : g);
								    	b = (b < 0) ? 0 : ((b > 262143) ? 262143 : b);
								    	pixels[row * width + col] = 0xFF000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
									}
								}
							}
		        			tempBitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
					    }
					    // A supplied bitmap is used directly, or copied at width x height in
					    // grayscale mode. When both inputs are set, the bitmap replaces the YUV
					    // result.
					    if (bitmap != null) {
					    	if (grayscale)
					    		tempBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
					    	else
					    		tempBitmap = bitmap;
					    }
					}
					// Scaling only shrinks, never enlarges, and truncates to whole pixels.
					// Rotation is applied after scaling.
					if (tempBitmap != null) {
				        // 3. scale coded frame
						if (scale < 1) {
					        tempBitmap = Bitmap.createScaledBitmap(tempBitmap, (int) ((double) width * scale), (int) ((double) height * scale), true);
						}
						int rotationDegrees;
						// The screen rotation is added to the camera orientation while an alarm is
						// pending, and subtracted otherwise.
						if (AppSettings.isAlarmPending)
							rotationDegrees = AppSettings.cameraOrientation + BabyPhone.screenRotation;
						else
						    rotationDegrees = AppSettings.cameraOrientation + (-1)*BabyPhone.screenRotation;
						if (rotationDegrees != 0) {
					        Matrix matrix = new Matrix();
						    matrix.setRotate(rotationDegrees);
	                        tempBitmap = Bitmap.createBitmap(tempBitmap, 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight(), matrix, true);
					    }
				        // 4. compress as jpeg
				        ByteArrayOutputStream stream = new ByteArrayOutputStream();
				        tempBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream);
				        final byte [] bytes = stream.toByteArray();
				        
			            // The running check, the send and the switch back to busy happen under the
			            // monitor, so shutdown cannot slip in between them.
			            synchronized (this) {	        	
			    			// 5. send data to the other app
			            	if (running) {
				    			transmitter.sendPacket(bytes);
								yuvData = null;
								busy = true;
			            	}
			            }
					}
				}
				// 6. wait for new message
	            synchronized (this) {
	        		// busy was set by the send above or by the streamer's constructor. The
	        		// streamer clears it and notifies when a new frame is ready, and shutdown
	        		// clears it to release this wait.
	        		while (running && busy) {
	        			this.wait();
		        	}
	            }
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
	}

}
