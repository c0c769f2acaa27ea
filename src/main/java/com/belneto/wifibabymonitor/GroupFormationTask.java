/*
 * Sets up a Wi-Fi P2P group with this device as group owner and advertises the group's connection
 * details as a DNS-SD local service. run restarts Wi-Fi, waits for P2P, then calls createGroup. On
 * success, a worker thread polls requestGroupInfo until a group appears, reads its network name
 * and passphrase, and checks the connection info. Those values go into a TXT record, the service
 * is added, and peer discovery starts. Results reach the callback only through posts to
 * mainHandler, so onSessionResult runs on that handler's thread.
 */
package com.belneto.wifibabymonitor;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.GroupInfoListener;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

import app.crypto.AddressCodec;
import codec.PayloadCodec;

import com.belneto.wifibabymonitor.P2pServiceDiscovery.SessionParams;

final class GroupFormationTask implements Runnable {
    final P2pServiceDiscovery owner;
    final Handler mainHandler;
    final P2pServiceDiscovery.StatusCallback callback;
    /**
     * Only tested for null: when it is null, a BUSY failure from createGroup leads to removing the
     * group and handing control back to runWithCallback.
     */
    final Handler groupHandler;

    GroupFormationTask(P2pServiceDiscovery owner, Handler mainHandler, P2pServiceDiscovery.StatusCallback callback, Handler groupHandler) {
        this.owner = owner;
        this.mainHandler = mainHandler;
        this.callback = callback;
        this.groupHandler = groupHandler;
    }

    public final void run() {
        // Both calls run in order on the calling thread, so createGroup is issued only after they
        // return.
        P2pServiceDiscovery.restartWifi(owner);
        P2pServiceDiscovery.waitForP2pEnabled(owner);

        owner.p2pManager.createGroup(owner.channel, new ActionListener() {
            @Override
            public final void onSuccess() {
                // Polling sleeps for seconds at a time, so it runs on its own thread rather than
                // inside the createGroup listener callback.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Single-element arrays let the anonymous listeners write results that
                        // this thread then reads, since captured locals must be effectively final.
                        final WifiP2pGroup[] groups = new WifiP2pGroup[1];

                        // poll the group info up to 30 times, two seconds apart
                        for (int i = 0; i < 30; i++) {
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                // ignore
                            }

                            // A fresh flag each attempt, so the wait below ends only when the
                            // listener for this attempt has fired.
                            final boolean[] hasFinished = new boolean[] { false };
                            // Cleared before each request so the break test below sees only the
                            // current attempt's result, not a group left over from an earlier one.
                            groups[0] = null;

                            // The request is issued from a separate thread while this thread polls
                            // the flag every 100 ms.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    owner.p2pManager.requestGroupInfo(owner.channel, new GroupInfoListener() {
                                        @Override
                                        public void onGroupInfoAvailable(WifiP2pGroup ngroup) {
                                            hasFinished[0] = true;
                                            groups[0] = ngroup;
                                        }
                                    });
                                }
                            }).start();

                            while (hasFinished[0] == false) {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // ignore
                                }
                            }

                            // The listener may deliver a null group, and then the outer loop tries
                            // again; after 30 attempts of at least 2 s each, roughly 60 s, group
                            // stays null and failure is reported.
                            if (groups[0] != null) {
                                break;
                            }
                        }

                        WifiP2pGroup group = groups[0];

                        if (group != null) {
                            // Built with true for the success path; the same object is later
                            // filled with the token and handed to the callback.
                            final SessionParams sessionParams = new SessionParams(true);

                            sessionParams.ssid = group.getNetworkName();
                            sessionParams.password = groups[0].getPassphrase();

                            owner.p2pManager.requestConnectionInfo(owner.channel, new ConnectionInfoListener() {
                                @Override
                                public void onConnectionInfoAvailable(WifiP2pInfo info) {
                                    // Advertising proceeds only if a group is formed, this device
                                    // is its owner, and the owner address is known; any other case
                                    // is reported as failure.
                                    if (info == null ||
                                        info.groupFormed == false ||
                                        info.isGroupOwner == false ||
                                        info.groupOwnerAddress == null) {
                                        mainHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                callback.onSessionResult(new SessionParams(false));
                                            }
                                        });

                                        return;
                                    }

                                    // The owner's IP address as a text string, placed in the TXT
                                    // record unencoded under key C.
                                    sessionParams.token = info.groupOwnerAddress.getHostAddress();

                                    Map<String, String> buddy = new HashMap<String, String>();

                                    try {
                                        // Name and passphrase are encoded with the owner's key and
                                        // salt fields after AddressCodec.decode; if any step
                                        // throws, the map keeps only the entries added before the
                                        // failure and registration still goes ahead.
                                        buddy.put("B", PayloadCodec.encode(sessionParams.ssid, AddressCodec.decode(owner.secretKey), AddressCodec.decode(owner.secretSalt)));
                                        buddy.put("A", PayloadCodec.encode(sessionParams.password, AddressCodec.decode(owner.secretKey), AddressCodec.decode(owner.secretSalt)));
                                        buddy.put("C", sessionParams.token);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    // The map becomes the TXT record of a local DNS-SD service
                                    // with fixed instance and service-type names.
                                    WifiP2pDnsSdServiceInfo serviceInfo = WifiP2pDnsSdServiceInfo.newInstance("_wsend", "_wbpm._tcp", buddy);

                                    owner.p2pManager.addLocalService(owner.channel, serviceInfo, new ActionListener() {
                                        @Override
                                        public void onSuccess() {
                                            // Peer discovery starts only after the service is
                                            // registered, and the success result is posted
                                            // afterwards.
                                            new Thread(new PeerDiscoveryTask(owner)).start();

                                            mainHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    callback.onSessionResult(sessionParams);
                                                }
                                            });
                                        }

                                        @Override
                                        public final void onFailure(int code) {
                                            // retry with an empty TXT record
                                            new Thread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The fallback uses the same instance and
                                                    // service-type names; on success the caller still
                                                    // receives the filled sessionParams even though the
                                                    // advertised record carries none of its values.
                                                    owner.p2pManager.addLocalService(owner.channel, WifiP2pDnsSdServiceInfo.newInstance("_wsend", "_wbpm._tcp", new HashMap<String, String>()), new ActionListener() {
                                                        @Override
                                                        public void onSuccess() {
                                                            new Thread(new PeerDiscoveryTask(owner)).start();

                                                            mainHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    callback.onSessionResult(sessionParams);
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public final void onFailure(int code) {
                                                            // Both registration attempts failed, so a
                                                            // SessionParams built with false is reported.
                                                            mainHandler.post(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    callback.onSessionResult(new SessionParams(false));
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }).start();
                                        }
                                    });
                                }
                            });
                        } else {
                            // No group was obtained within the polling attempts.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSessionResult(new SessionParams(false));
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public final void onFailure(int i) {
                // 2 is BUSY: remove the existing group and try again
                if (i == 2 && groupHandler == null) {
                    // The existing group is removed first; only after removal succeeds is
                    // runWithCallback called on a new thread.
                    owner.p2pManager.removeGroup(owner.channel, new ActionListener() {
                        @Override
                        public final void onSuccess() {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    P2pServiceDiscovery.runWithCallback(owner, callback, mainHandler);
                                }
                            }).start();
                        }

                        @Override
                        public final void onFailure(int i) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onSessionResult(new SessionParams(false));
                                }
                            });
                        }
                    });
                } else {
                    // Any other createGroup failure code, or BUSY when groupHandler is set, is
                    // reported at once without a retry.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSessionResult(new SessionParams(false));
                        }
                    });
                }

            }
        });
    }
}
