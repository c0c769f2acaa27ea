/*
 * Runs one socket connection to the server or a peer, sending two queues over a framed protocol
 * and reconnecting whenever the link drops. run loops while running is true and, unless
 * standalone, while the SessionThread listener runs. Each pass it reconnects through connectLoop
 * when needed, pings after write silence, answers status acks, then sends one pending text message
 * and one queued packet. Incoming data returns through the ReceiverCallback methods called by the
 * StreamReceiver: they set the ack flags, refresh lastActivityTime, pass text to the listener and
 * trigger reconnects. Other threads fill packets and pending until shutdown nulls both, and the
 * link state is published to AppSettings.settingsMap under statusKey.
 */
package com.torvofen;

import com.belneto.wifibabymonitor.MulticastDeviceDiscovery;

import app.crypto.PipeCipher;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Vector;

/**
 * Diese Klasse dient als Basiklasse für die Threads, die
 * eine Verbindung zum Server aufbauen um Daten (AudioChannel) oder
 * Steuereinheiten auszutauschen.
 */
abstract class ConnectionThread extends Thread implements ReceiverCallback {
	
	StreamReceiver reader;
	StreamWriter writer;
	int portHint;
	SessionThread listener;
	Socket socket;
	ServerSocket serverSocket;
	InputStream inputStream;
	/**
	 * Base timeout in ms: connectLoop sleeps this long between attempts and waits three times as
	 * long (6000 ms) for an outgoing connect.
	 */
	int connectTimeout = 2000;
	/**
	 * Set by onProgress on reader activity and after each successful connect; run reconnects once
	 * this is older than pingTimeout.
	 */
	long lastActivityTime;
	boolean running = true;
	String sessionId;
	String statusKey;
	/**
	 * Set at the end of every connectLoop. While it is still false, repeated connect failures of a
	 * ReceiverConnection end the whole session.
	 */
	boolean finished = false;
	PipeCipher codec = null;
	/**
	 * Host index from the port hints that the current SSL socket reached; onPayload passes it to
	 * the listener with each message.
	 */
	int currentPort = 0;
	/**
	 * Set when the peer sends type byte 2. Queued packets wait for it, while pending text is sent
	 * without it.
	 */
	boolean gotAck;
	/**
	 * Set by type byte 3; run answers it with a single byte 2 and clears it again.
	 */
	boolean gotStatusAck;
	Vector packets;
	Vector pending;
	/**
	 * 0 means variable-size frames with a 4-byte length; any other value is the only size
	 * sendPacket accepts.
	 */
	int packetSize;
	int localPort;
	boolean standalone = false;
	/**
	 * Ms without a write before run sends ping byte 1.
	 */
	long inactivityLimit = 1500;
	long pingTimeout = 8000;
	long lastPingTime = 0;
	long lastStatusTime = 0;
	/**
	 * When true, each enqueue discards whatever is still waiting, so only the newest packet is
	 * sent.
	 */
	boolean dropOldPackets;
	/**
	 * Scratch space for the 4-byte length prefix, reused by each frame. lengthBuffer's default
	 * big-endian order puts the most significant byte first.
	 */
	byte[] lengthBuf;
	ByteBuffer lengthBuffer;
	// A shut-down connection that listened on the same port; connectLoop waits for its thread.
	ConnectionThread previous;
	
	ConnectionThread(int localPort, boolean dropOldPackets, SessionThread listener, int portHint, String sessionId, String statusKey) {
		
		this.localPort = localPort;
		this.dropOldPackets = dropOldPackets;
		packetSize = 0;
		
		this.listener = listener;
		this.portHint = portHint;
		this.sessionId = sessionId;
		this.statusKey = statusKey;
		
		initQueue();
		
		pending = new Vector();
		
		lengthBuf = new byte[4];
		lengthBuffer = ByteBuffer.allocate(4);
		
		standalone = this.listener == null ? true : false;
	}

	@Override
	public void onTypeByte(byte t) {
		// Type bytes reported by the reader: 2 acknowledges the connection, 3 asks for a status
		// ack.
		if (t == 2) {
			gotAck = true;
		}
		if (t == 3) {
			gotStatusAck = true;
		}
	}

	@Override
	public void onProgress() {
		lastActivityTime = System.currentTimeMillis();
	}

	@Override
	public void onPayload(byte[] data) {
		// Payloads are decoded as UTF-8 text and passed on with currentPort; they are dropped once
		// shutdown has cleared listener.
		if (data != null) {
			try {
				if (listener != null) {
					listener.handleServerMessage(this, currentPort,
							new String(data, "UTF-8"));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onEnd() {
		// The reader has stopped, so a reconnect starts unless shutdown already ran. connectLoop
		// is synchronized, so this reconnect and one started by run happen one after the other.
		if (running) {
			connectLoop();
		}
	}

	void shutdown() {
		// Only the first call acts. Emptying and nulling both queues makes later sendPacket and
		// queueStatus calls no-ops, and publishState writes 0 because running is already false.
		if (running) {
			running = false;
			closeStreams();
			
			if(packets != null) {
				packets.removeAllElements();
				packets = null;
			}
			if(pending != null) {
				pending.removeAllElements();
				pending = null;
			}
			
			publishState();
			// to make sure everything is finalized, only after closing the
			// socket we'll set the state to not active:
			listener = null;
		}
	}
	
	final void closeStreams() {
		// Nulling each field is what makes isDisconnected report the link as down, which drives
		// the next reconnect.
		if (reader != null) {
			reader.running = false;
			reader = null;
		}
		if (inputStream != null) {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			inputStream = null;
		}
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			writer = null;
		}
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			serverSocket = null;
		}
	}

	void onTick() {
		// to be overridden by subclasses
	}

	final boolean isDisconnected() {
		boolean result = true;
		try {
			// Any missing part, a closed, half-shut or unconnected socket, or a stopped reader
			// counts as down.
			result = socket == null
					|| writer == null
					|| inputStream == null
					|| reader == null
					|| socket.isClosed()
					|| socket.isInputShutdown()
					|| socket.isOutputShutdown()
					|| !socket.isConnected()
					|| !reader.running;
		} catch (NullPointerException e) {
			// Another thread can null a field between these checks; result then stays true, so the
			// link counts as down.
			e.printStackTrace();
		}
		return result;
	}

	void enqueue(byte[] data) {
		// leave early if packets are not initialized:
		if (packets == null) {
			return;
		}

		synchronized (packets) {
			// If a frame is still waiting when the next one arrives, the older one is discarded,
			// so a live stream sends only the newest of the two.
			if(dropOldPackets) {
				packets.removeAllElements();
			}
			packets.add(data);
		}
	}
	
	byte[] peekPacket() {
		// Throws on an empty queue; run calls it only after queueSize has reported at least one
		// packet.
		return (byte[]) packets.firstElement();
	}
	
	void initQueue() {
		packets = new Vector();
	}

	void removePacket(byte[] b) {
		// Vector removes by equals, which for arrays is identity, so only the exact array that was
		// sent goes. If dropOldPackets replaced it meanwhile, nothing is removed.
		packets.removeElement(b);
	}
	int queueSize() {
		if(packets != null) {
			return packets.size();
		} else {
			return 0;
		}
	}

	final void sendPacket(byte[] data) {
		// With a fixed size set, a packet of any other length is refused before it reaches the
		// queue.
		if (packetSize > 0 && data.length != packetSize) {
			throw new RuntimeException("Transmitter set to fixed package size of "
					+ packetSize
					+ " but current package has size of "
					+ data.length);
		}
		
		enqueue(data);
	}

	final void queueStatus(String status, boolean setpriority, boolean clean, boolean startsWithCheck) {
		if (pending != null) {
			if (clean) {
				// skip duplicates
				synchronized (pending) {
					// The loop runs over a copy, so entries can be removed from pending while
					// iterating.
					Vector<String> pendingCopy = (Vector<String>) pending.clone();

					for (String pendMsg : pendingCopy) {
						// With startsWithCheck, entries sharing the part before the first
						// underscore are removed: queuing "3_a_b" removes "3_x_y" but not "31_x".
						// Without it, only exact duplicates are removed.
						if (startsWithCheck && pendMsg.startsWith(status.split("_")[0]+"_") || !startsWithCheck && pendMsg.equals(status)) {
							pending.removeElement(pendMsg);
						}
					}
				}
			}
			
			if (setpriority) {
				// Putting the message at the front makes it the next one run sends.
				pending.add(0, status);
			} else {
				pending.add(status);
			}
		}
	}

	@Override
	public void run() {
		// Starting the inactivity clock here keeps the ping timeout from firing before the first
		// connect.
		onProgress();
		boolean sendPing = false;

		while(running && (standalone || listener != null && listener.running)) {
			if(isDisconnected()) {
				connectLoop();
			}

			if (running) {

				onTick();

				// After more than 8000 ms without reader activity, the streams are dropped and a
				// reconnect runs; the loop breaks if that reconnect ended with running cleared.
				if ((System.currentTimeMillis() - lastActivityTime) > pingTimeout) {
					closeStreams();
					connectLoop();
					if(!running) {
						break;
					}
				}

				if(writer != null && System.currentTimeMillis() - writer.lastWriteTime > inactivityLimit) {
					sendPing = true;
				}

				// The state is republished every 500 ms, so settingsMap follows changes the
				// callbacks cause.
				if (System.currentTimeMillis() - lastStatusTime > 500) {
					// statuscheck
					publishState();
					lastStatusTime = System.currentTimeMillis();
				}

				try {
					// With nothing to send or answer, the pass sleeps 50 ms instead of spinning.
					if (queueSize() <= 0 && (pending == null || pending.size() <= 0) && !gotStatusAck && !sendPing) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}

					if (sendPing) {
						if (writer != null) {
							writer.write(new byte[]{1});
							writer.flush();
							sendPing = false;
						}
					}
					if (gotStatusAck) {
						if (writer != null) {
							gotStatusAck = false;
							writer.write(new byte[]{2});
							writer.flush();
						}
					}
					
					// At most one pending message goes out per pass; it stays at the front until
					// it is written while connected.
					int pending_size = pending.size();
					if (pending_size > 0 && writer != null) {
						try {
							String data = (String) pending.firstElement();

							byte[] binaryData = data.getBytes("UTF-8");
							if (binaryData != null) {
								////////////////////////////////////////////////////////////////
								
								int code = 100;

								// Text is encrypted and marked 101 only when AppSettings.isStopped
								// is true, the key status is 1 and the message does not start with
								// "!98_"; otherwise it goes as plain code 100.
								if (AppSettings.isStopped && PipeCipher.getKeyStatus() == 1 && !data.startsWith("!98_")) {
									if (codec == null) {
										codec = new PipeCipher(this);
									}
									
									binaryData = codec.encrypt(binaryData);
									code = 101;
								}
								
								////////////////////////////////////////////////////////////////
								
								if (binaryData != null) {
									// Frame layout is code byte, 4-byte length, then data. A
									// 300-byte message becomes 305 bytes starting 100, 0, 0, 1,
									// 44.
									byte[] preamble = new byte[binaryData.length + 5];
									preamble[0] = (byte) code;
	
									// protocol:
									// byte code: stream type
									// 4 bytes
									// Integer: raw data size
									// x bytes: data
									if (packetSize > 0) {
										throw new RuntimeException(
												"Transmitter set to fixed package size that is not currently supported by the server!");
									} else {
										lengthBuffer.clear();
										// putInt at absolute index 0 leaves the position alone,
										// and the second clear rewinds it, so get copies exactly
										// these four bytes.
										lengthBuffer.putInt(0, binaryData.length);
										lengthBuffer.clear();
										lengthBuffer.get(lengthBuf);
										System.arraycopy(lengthBuf, 0, preamble, 1, 4);
									}
									
									System.arraycopy(binaryData, 0, preamble, 5, binaryData.length);
									writer.write(preamble);
									writer.flush();
									
									// package was sent so remove it
									// don't remove it on any disconnect garbage
									if (!isDisconnected()) {
										// If the write left the link down, the message stays
										// queued and is sent again after the reconnect.
										pending.removeElement(data);
									}

								} else {
									try {
										Thread.sleep(50);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								
							}
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					
					int packet_size = queueSize();
					if (packet_size > 0 && writer != null) {
						// Packets need the peer's ack. Until it arrives, byte 3 is sent at most
						// once a second and the packet waits.
						if (gotAck) {
							if (this instanceof ReceiverConnection
									|| this instanceof AudioChannel
									|| this instanceof VideoStreamer) {
								// hold back stream data while the key status is -1
								if (PipeCipher.getKeyStatus() == -1) {
									try {
										Thread.sleep(10);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
									continue;
								}
							}
						} else {
							if (System.currentTimeMillis() - lastPingTime > 1000) {
								writer.write(new byte[]{3});
								writer.flush();
								lastPingTime = System.currentTimeMillis();
							}
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						
						byte[] data = peekPacket();
						if (data != null) {
							
							////////////////////////////////////////////////////////////////
							
							int code = 0;
							byte[] payload = data;
							
							// Stream connections encrypt packets once the key status is 1 and mark
							// them 10; all other packets go as code 0.
							if (PipeCipher.getKeyStatus() == 1 && (this instanceof ReceiverConnection || this instanceof AudioChannel || this instanceof VideoStreamer)) {
								if (codec == null) {
									codec = new PipeCipher(this);
								}
								
								payload = codec.encrypt(data);
								code = 10;
								
							}
							
							////////////////////////////////////////////////////////////////
							
							if (payload != null) {
								byte[] preamble = new byte[payload.length + 5];
								preamble[0] = (byte) code;

								// protocol:
								// byte code: stream type
								// 4 bytes
								// Integer: raw data size
								// x bytes: data

								if (packetSize == 0) {
									lengthBuffer.clear();
									lengthBuffer.putInt(0, payload.length);
									lengthBuffer.clear();
									lengthBuffer.get(lengthBuf);
									System.arraycopy(lengthBuf, 0, preamble, 1, 4);
								}
								System.arraycopy(payload, 0, preamble, 5, payload.length);
								writer.write(preamble);
								writer.flush();

								// package was sent so remove it
								// don't remove it on any disconnect garbage
								if (!isDisconnected()) {
									removePacket(data);
								}

							} else {
								try {
									Thread.sleep(50);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}

						} else {
							try {
								Thread.sleep(50);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure while sending, including a queue that shutdown has nulled, leads
					// to connectLoop, which makes no attempt once running is false.
					connectLoop();
				}
			}
		}
		// Leaving the loop, including because the listener stopped, shuts the connection down and
		// publishes 0.
		shutdown();
	}
	
	
	/**
	 * Synchronized so the run thread and the reader's onEnd never reconnect at the same time.
	 * Returns once connected or once running is cleared.
	 */
	synchronized void connectLoop() {
		// Acks belong to the old link, so the new peer must send them again; sendHandshake also
		// relies on gotAck being false.
		gotAck = false;
		gotStatusAck = false;

		//Reconnect LOOP
		int connectrestartcnt = 0;
		while (running) {

			// sender/receiver discovery by multicast datagram
			if (AppSettings.isStopped && AppSettings.isSender && this instanceof ReceiverConnection) {
				try {
					// loaded by name so the discovery class gets initialized
					Class myclass = Class.forName(MulticastDeviceDiscovery.class.getName());
					Class[] param = {};
					Method m = myclass.getMethod("startDiscovery", param);
					if (m != null) {
						Object[] params = {};
						m.invoke(null, params);
					}
				} catch(ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException ignored) {
				}
			}

			publishState();
			
			// open socket connection:
			if (running && isDisconnected()) {
				
				// Counts attempts in this call; the give-up check in the client path below reads
				// it.
				connectrestartcnt++;
				
				closeStreams();
				
				// The sender in isStopped mode listens for its peer; every other case connects
				// out.
				if (AppSettings.isStopped && AppSettings.isSender) {
					try {
						// Listens for one peer: accept() waits up to 8000 ms, and the server
						// socket is closed after the first accept. A closed listener keeps its port
						// until the thread blocked in its accept() has left it, so the listener
						// of a reconnect binds only once the old connection's thread has ended.
						if (previous != null) {
							previous.join();
							previous = null;
						}
						serverSocket = new ServerSocket(localPort);
						
						serverSocket.setSoTimeout(connectTimeout * 4);
						
						socket = serverSocket.accept();
						
						serverSocket.close();
						serverSocket = null;
					} catch (BindException e) {
						if (AppSettings.isStopped) {
							// port is busy: stop the controllerService and inform user
							AppSettings.stopControllerService(false);
	
							SessionThread.postMessage(
									BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER,
									null, false);
							SessionThread.postMessage(
									BabyPhone.EventType.WIFI_BABY_MONITOR_MESSAGE,
									"ServerSocket-BindException", false);
							
						}
					} catch (SocketTimeoutException e) {
					} catch (IOException | InterruptedException e) {
						e.printStackTrace();
					}
				} else {

					try {
						if (AppSettings.isStopped) {
							// Plain socket to the host for index 99999 on localPort, waiting up to
							// 6000 ms.
							socket = new Socket();
							socket.connect(new InetSocketAddress(
								AppSettings.getServerHost(99999), localPort),
							connectTimeout * 3);
						} else {

							if (AppSettings.sslSocketFactory != null) {
								Vector pHints = new Vector();
								// Hint 0 tries hosts 1, 2 and 3 once each in random order; any
								// other hint tries that host three times.
								if (portHint == 0) {
									for (int p = 1; p <= 3; p++) {
										pHints.add(p);
									}
								} else {
									for (int p = 0; p < 3; p++) {
										pHints.add(portHint);
									}
								}
								Collections.shuffle(pHints);

								// loop all hosts
								for (int hostSeq=0; hostSeq < pHints.size(); hostSeq++) {
									socket = AppSettings.sslSocketFactory.createSocket();

									int port = (Integer) pHints.get(hostSeq);
									String hostname = AppSettings.getServerHost(port);
									try {
										socket.connect(new InetSocketAddress(hostname,
												localPort), connectTimeout * 3);
										// The first host that accepts ends the loop and is
										// remembered in currentPort.
										currentPort = port;
										break;
									} catch (IOException e) {
										socket = null;
										// When all three tries at a fixed hint fail, the listener
										// stops the matching stream. For a ReceiverConnection, it
										// reconnects from scratch while this connection shuts
										// down.
										if (portHint != 0 && hostSeq == pHints.size()-1) {

											if (this instanceof VideoStreamer) {
												if (listener != null) {
													listener.stopVideo(true);
												}
											} else if (this instanceof AudioChannel) {
												if (listener != null) {
													listener.stopAudio(true);
												}
											} else if (this instanceof ReceiverConnection) {
												if (listener != null) {
													listener.reconnect(0);
													shutdown();
												}
											}
										}
									}
								}
							} else {

								BabyPhone.EventType ev = BabyPhone.EventType.CONNECTION_ERROR_SSLSOCKETFACTORY_IS_NULL;

								AppSettings.removePendingMessages(ev);
								SessionThread.postMessage(ev, null, false);
							}
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						if (AppSettings.isStopped) {
							// Gives up only for a ReceiverConnection whose connectLoop has never
							// finished, and only from the sixth attempt on.
							if (this instanceof ReceiverConnection && !finished && connectrestartcnt > 5) {
								// ok so stop the controllerService and inform
								// user:
								AppSettings.stopControllerService(false);
	
								SessionThread.postMessage(
										BabyPhone.EventType.SET_CONTENT_VIEW_PICK_SENDER_RECEIVER,
										null, false);
								SessionThread.postMessage(
										BabyPhone.EventType.WIFI_BABY_MONITOR_MESSAGE,
										"Receiver-Start-Connect-Error", false);
							}
						}
					}
				}
				
				// now try to get the I/O Streams:
				if (socket != null && socket.isConnected()) {
					try {
						inputStream = socket.getInputStream();
						writer = new StreamWriter(socket.getOutputStream());

						// make new socket reader depending on data size:
						reader = new StreamReceiver(inputStream, packetSize, this);

						// The handshake goes to the front of pending, so it is the first text the
						// new peer receives.
						sendHandshake();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
						try {
							if (socket != null) {
								socket.close();
							}
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// A half-set-up socket is closed and dropped, so the next pass starts
						// over.
						socket = null;
					}				
				}
			}
			
			// Wait 2000 ms before the next attempt. A connection that was shut down makes none, so
			// its thread ends at once and a reconnect that waits for it does not wait 2000 ms more.
			if (isDisconnected()) {
				try {
					if (running) {
						Thread.sleep(connectTimeout);
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			} else {
				if (AppSettings.isStopped && AppSettings.isSender && this instanceof ReceiverConnection) {
					try {
						// loaded by name so the discovery class gets initialized
						Class myclass = Class.forName(MulticastDeviceDiscovery.class.getName());
						Class[] param = {};
						Method m = myclass.getMethod("stopDiscovery", param);
						if (m != null) {
							Object[] params = {};
							m.invoke(null, params);
						}
					} catch(ClassNotFoundException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException | SecurityException ignored) {
					}
				}

				// A fresh connection restarts the clock for the ping timeout.
				onProgress();
				break;
			}
		}

		if (!running)
		{
			closeStreams();
		}

		publishState();
		
		finished = true;

		// In isStopped mode no ack is awaited: setting both flags lets packets flow at once and
		// makes run send one byte 2.
		if (AppSettings.isStopped) {
			gotAck = true;
			gotStatusAck = true;
		}
		
	}

	void sendHandshake() {
		// Runs only while the link is unacknowledged. The message "3_<deviceUID>_<sessionId>"
		// replaces any pending message starting with "3_".
		if (sessionId != null && !gotAck) {
			String data = "3_"
					+ AppSettings.deviceUID + "_" + sessionId;
			queueStatus(data, true, true, true);
		}
	}

	final void publishState() {
		
		// publish to our central status map:
		if (statusKey != null) {
			// Published values: 0 stopped, 1 running but disconnected, 2 connected but
			// unacknowledged, 3 acknowledged.
			if (!running) {
				AppSettings.settingsMap.put(statusKey, 0);
			} else {
				if (isDisconnected()) {
					AppSettings.settingsMap.put(statusKey, 1);
				} else if (!gotAck) {
					AppSettings.settingsMap.put(statusKey, 2);
				} else {
					AppSettings.settingsMap.put(statusKey, 3);
				}
			}
		}
	}
}
