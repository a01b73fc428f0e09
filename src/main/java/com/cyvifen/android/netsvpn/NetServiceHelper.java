package com.cyvifen.android.netsvpn;

import config.AppConfig;
import config.PrefKeys;

import logging.AppLogger;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.cyvifen.android.apps.AppsDetector;
import com.cyvifen.android.network.NetworkChecker;
import com.cyvifen.android.screens.NeedToDoRebootAfterVpnRevoke;
import com.cyvifen.android.utils.Utils;

import con.netspark.mobile.R;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class NetServiceHelper {
	public static NetServiceHelper instance;

	public static NsVpnService vpnService;
	static Thread netThread;
	private ByteBuffer readBuffer;

	public Handler handler;
	public String serverAddress;

	public static long nowSeconds;
	
	private static volatile boolean restartRequested;

	private TunnelManager tunnelManager;
	private static Long nextProbeTime = 0l;
	
	public VpnTunnel mainTunnel;
	VpnTunnel mainServerTunnel;
	VpnTunnel backupTunnel;
	private VpnTunnel standbyTunnel;


	static long allTestStartTime = -1;
	private static String activeMainAddress = "";
	private static String activeBackupAddress = "";
	private static long configChangeTime = -1;

	static String currentServerAddress = "";
	static String mainAddress4 = "";
	static String mainAddress6 = "";
	static String backupAddress4 = "";
	static String backupAddress6 = "";
	static int dataCounter = 0;
	private static long lastVpnRequestTime = 0;

	static long lastAddressChangeTime = 0;
	private static int errorCount = 0;
	private static int errorBackoff = 0;
	private static long firstErrorTime = 0;
	private static long lastErrorTime = 0;
	private long lastReauthTime = 0;
	private long lastConfigureTime = 0;

	private long switchBackTime;
	private long backupDeadline;

	static int localPort = 8000;

	private static long lastNotificationTime = 0;
	private static boolean restrictionNotified = false;
	public static long retryDelay = 50;
	static long lastPacketTime = 0;
	static boolean switchedVpn = false;
	private static volatile int trialsCounter = 0;
	public static boolean forceRebootMode = false;
	public static long forceRebootStartTime = 0;
	public static long activateForceRebootCounter = 0;
	public static long forceRebootSince = 0;
	private static volatile long lastProbeTime = 0;
	private static int backoffSeconds = 58;
	private static long lastReadTime = 0;
	public static final byte[] configureAddressBytes = new byte[]{10, 0, 0, 6};
	static final ClientInfo clientInfo = new ClientInfo();

	static class ClientInfo {
		volatile String code = "";
	}

	private NetServiceHelper(NsVpnService vpnService) {
		NetServiceHelper.vpnService = vpnService;
		if (netThread != null && netThread.isAlive())
			return;

		handler = new Handler(vpnService);
		interruptNetThread();
		netThread = new Thread(vpnService, "Net");
		netThread.start();
	}
	
	private void checkBug442() {
		try {
			long timeFromLastPacket = timeSinceLastPacket();
			stopForceRebootMode(timeFromLastPacket);
			if (!shouldTestBug442(timeFromLastPacket)) {
				return;
			}
			if (timeFromLastPacket > 1000L * 60l * 7l + 30000L	&& (lastProbeTime + 1000L * 60l * 2l > SystemClock.elapsedRealtime())) {
				activateForceReboot(timeFromLastPacket);
			} else {
				stopForceRebootMode(timeFromLastPacket);
			}
			if (timeFromLastPacket > 1000L * 60l * 5l) {
				startBug442Test(timeFromLastPacket);
			} else {
				AppLogger.debug("NetServiceHelper", "not testing actively if bug 442 for now. sec from last packet="+timeFromLastPacket);
			}
		} catch (Exception e) {
		}
	}
	
	 private static synchronized void startBug442Test(final long timeFromLastPacket) {
		Thread realTest = new Thread() {
			@Override
			public synchronized void run() {
				try {
					for (int i = 0; i < 2; i++) {
						trialsCounter++;
						AppLogger.debug("NetServiceHelper", "testing if bug 442-sending packets. TrialsCounter-" + trialsCounter + ", msec from last packet=" + timeSinceLastPacket());
						try {
							new Socket(ServerClient.ServerHost.getAddress(), 80).close();
						} catch (Exception e) {
						}
						SystemClock.sleep(2000L);
						if (!stopForceRebootMode(timeSinceLastPacket())) {
							break;
						}
					}
					lastProbeTime = SystemClock.elapsedRealtime();
				} catch (Exception e) {
				}
			}
		};
		realTest.start();
	 }

	private void applyConfigure(String callArgument) {
		int mtu = 0;
		String ip4 = null;
		String ip6 = null;
		AppLogger.debug("NetServiceHelper", "validating conf with params "
				+ callArgument);
		if (AppConfig.isEnabled(PrefKeys.FIXED_TUNNEL_CONFIG)) {
			String[] items = callArgument.split(" ");
			serverAddress = items[0];
			ip4 = AppConfig.getInstance().getString(PrefKeys.FIXED_TUNNEL_IP4);
			ip6 = AppConfig.getInstance().getString(PrefKeys.FIXED_TUNNEL_IP6);
			mtu = 1400;
		} else {
			String[] items = callArgument.split(" ");
			for (String i : items) {
				i = i.trim();
				if (i.length() == 0)
					continue;
				String[] entry = i.split(",");
				try {
					switch (entry[0]) {
					case "a":
						ip4 = entry[1];
						break;
					case "6":
						ip6 = entry[1];
						break;
					case "m":
						mtu = Integer.parseInt(entry[1]);
						break;
					}
				} catch (Exception e) {
					AppLogger.debug("NetServiceHelper",
							"wrong 'configure' packet");
					return;
				}
			}
		}

		mainTunnel.setLocalAddresses(ip4, ip6);
		NsVpnService.setReconfigureNeeded(true);
		if (mtu != 0)
			mainTunnel.setMtu(mtu);
		vpnService.setStatus(0);
	}

	private static void cleanSavedVpnsAndIps() {
		try {
			AppLogger.info(
					"NetServiceHelper",
					"cleanSavedVpnsAndIps cleaning all");
			saveAddresses("", "", "", "", "");
			VpnTunnel.saveIp4("");
			VpnTunnel.saveIp6("");
		} catch (Throwable e) {
			AppLogger.info(
					"NetServiceHelper",
					"On 'cleanSavedVpnsAndIps' " + e);
		}
	}

	public static NetServiceHelper getInstance(NsVpnService vpnService) {
		if (instance == null)
			instance = new NetServiceHelper(vpnService);
		return instance;
	}

	public static JSONObject buildStatusJson()
			throws JSONException {
		JSONObject root = new JSONObject();

		JSONObject vpnServer = new JSONObject();
		{
			root.put("vpn_server", vpnServer);
			vpnServer.put("CurrentServerAddress", currentServerAddress);
			vpnServer.put("mainAddress", activeMainAddress);
			vpnServer.put("bacAddress", activeBackupAddress);
			vpnServer.put("MainAddress4", mainAddress4);
			vpnServer.put("MainAddress6", mainAddress6);
			vpnServer.put("BackupAddress4", backupAddress4);
			vpnServer.put("BackupAddress6", backupAddress6);
		}

		JSONObject ipVersion = new JSONObject();
		{
			root.put("ip_version", ipVersion);
			ipVersion.put("isV6", IpVersionChecker.isV6());
			ipVersion.put("lastCheckResult",
					IpVersionChecker.getLastCheckResult(false));
		}

		root.put("active_tunnel", instance.mainTunnel == instance.mainServerTunnel ? "Main" : "Backup");
		root.put("elapseRealTime", SystemClock.elapsedRealtime());
		root.put("main_tunnel", instance.mainServerTunnel.toJson());
		root.put("backup_tunnel", instance.backupTunnel.toJson());
		root.put("counters", VpnTunnel.getCounters());
		return root;
	}

	private Thread createVpnAddressThread() {
		return new Thread() {
			@Override
			public synchronized void run() {
				try {
					String ipString;
					AppLogger.debug("NetServiceHelper",
							"trying to get vpn address from primary");
					ipString = requestVpnAddresses("0");
					if (ipString.equals("register")) {
						if (CyviFenApplication.AppFeatures.isRegistrationAllowed()) {
							AppLogger.debug(
									"NetServiceHelper",
									"got register command from primary");
							CyviFenApplication.setRegistrationNeeded(Boolean.TRUE, true);
							NsVpnService.setReconfigureNeeded(true);
							requestRestart(4);
							return;
						}
					} else if (isValidAddress(ipString)) {
						dealVpnsData(ipString);
						return;
					} else {
						AppLogger.debug("NetServiceHelper",
								"got unknown response from primary server: "
										+ ipString);
					}
					return;
				} catch (Exception e) {
					return;
				}
			}
		};
	}

	public static void loadSavedAddresses() {
		setCurrentAddress(
				PrefsStore.getString(
						"CurrentServerAddress",
						""), false, false);
		mainAddress4 = PrefsStore.getString(
				"MainServerAddress", "");
		backupAddress4 = PrefsStore.getString(
				"BackupServerAddress", "");
		mainAddress6 = PrefsStore.getString(
				"MainServerAddress6", "");
		backupAddress6 = PrefsStore.getString(
				"BackupServerAddress6", "");
	}

	synchronized static void refreshAddresses(boolean isV6) {
		String newMainServerAddress = isV6 ? mainAddress6 : mainAddress4;
		String newBackupServerAddress = isV6 ? backupAddress6 : backupAddress4;
		if (newMainServerAddress.equals(activeMainAddress)
				&& newBackupServerAddress.equals(activeBackupAddress)) {
			return;
		}
		activeMainAddress = newMainServerAddress;
		activeBackupAddress = newBackupServerAddress;
		setCurrentAddress(currentServerAddress.equals(activeBackupAddress) ? activeBackupAddress : activeMainAddress, true, false);
		configChangeTime = SystemClock.elapsedRealtime();
		AppLogger.debug("NetServiceHelper", "refreshAddresses(isV6:" + isV6 + ") change addresses (" + currentServerAddress + "," + newMainServerAddress + "," + newBackupServerAddress + (instance == null ? " - " + "NSH not initialed" : instance.mainTunnel == null ? " - " + "ActiveTunnel is null" : ", lastReadException: " + instance.mainTunnel.lastError + ", lastWriteException:" + instance.mainTunnel.lastWriteError + ")"));
		if (isV6 && (vpnService == null || !vpnService.skipIpCheck)) {
			IpVersionChecker.getInstance().startCheck();
		}
	}

	public static void checkVpnAddressConflict() {
		if (com.cyvifen.android.tcp_direct.TcpDirectMode.isEnabled()
				|| !CyviFenApplication.AppState.isEnabled()) {
			return;
		}
		Iterator<?> iterator = vpnService.getAddresses().iterator();
		do {
			if (!iterator.hasNext()) {
				return;
			}
		} while (!iterator.next().equals("10.0.0.6"));
		NsVpnCenter.addressConflictTime = SystemClock.elapsedRealtime();
		NetServiceHelper.requestRestart(18);
	}

	private static void saveAddresses(String currentServerAddress, String mainAddress4, String mainAddress6, String backupAddress4, String backupAddress6) {
		PrefsStore.getInstance().putString(
				"CurrentServerAddress", currentServerAddress)
				.putString("MainServerAddress", mainAddress4)
				.putString("MainServerAddress6", mainAddress6)
				.putString("BackupServerAddress", backupAddress4)
				.putString("BackupServerAddress6", backupAddress6);
	}

	private void setActiveTunnel(VpnTunnel activeTunnel) {
		this.mainTunnel = activeTunnel;
		AppLogger.getInstance().onTunnelChanged();
	}

	private static synchronized void setCurrentAddress(String currentServerAddress, boolean save, boolean clearLastIp) {
		NetServiceHelper.currentServerAddress = currentServerAddress;
		if (save) {
			PrefsStore.getInstance().putString(
					"CurrentServerAddress", NetServiceHelper.currentServerAddress);
            if (clearLastIp) {
                PrefsStore.getInstance().putString("MyIpInVpnSubnet", "");
                PrefsStore.getInstance().putString("MyIp6InVpnSubnet", "");
            }
		}
	}

	public static void requestRestart(int from) {
		AppLogger.info("NetServiceHelper",
				"setRestartFromBeginingNeeded called - from: " + from);
		restartRequested = true;
	}
	
	private static synchronized void activateForceReboot(long timeFromLastPacket) {
		if (forceRebootMode) {
			return;
		}
		forceRebootMode = true;
		activateForceRebootCounter++;
		long now = SystemClock.elapsedRealtime();
		forceRebootSince = now;
		if (forceRebootStartTime == 0) {
			forceRebootStartTime = now;
		}
		AppLogger.warn("NetServiceHelper", "442 bug: activating force reboot mode : TimeFromLastPacket(msec)-" + timeFromLastPacket + ":ActivateForceRebootCounter-" + activateForceRebootCounter);
	}

	private static synchronized long timeSinceLastPacket() {
		long now = SystemClock.elapsedRealtime();
		long timeFromLastPacket = now - lastPacketTime;
		if ((timeFromLastPacket < 0) || (timeFromLastPacket == now)) {
			return 0;
		}
		return timeFromLastPacket;
	}
	
	private static synchronized boolean shouldTestBug442(long timeFromLastPacket) {
		long now = SystemClock.elapsedRealtime();
		boolean keyguardLocked;
		try {
			KeyguardManager mgr = (KeyguardManager) CyviFenApplication.appContext.getSystemService(Context.KEYGUARD_SERVICE);
			if (mgr != null) {
				keyguardLocked = mgr.inKeyguardRestrictedInputMode();
			} else {
				keyguardLocked = false;
			}
		} catch (Exception e) {
			keyguardLocked = false;
		}
		if ((AppsDetector.isInteractive && !keyguardLocked && CyviFenApplication.AppFeatures.isProtectionActive() && NetworkChecker.isConnected() && NsVpnService.tunDescriptor != null && (trialsCounter <= 200))) {
			if (now >= 1000 * 60l * 5l && (CyviFenApplication.AppState.getStartTime() + 1000L * 60l * 5l <= now) && timeFromLastPacket >= 1000L * 60l * 5l) {
				return true;
			} else {
				AppLogger.debug("NetServiceHelper", "not testing 442 bug because not needed.");
				return false;
			}
		}
		resetBug442(now);
		AppLogger.debug("NetServiceHelper", "not testing 442 bug because not needed. zeroize params");
		return false;
	}

	private static synchronized boolean stopForceRebootMode(long timeFromLastPacket) {
		if (timeFromLastPacket < 1000L * 60l * 7l + 30000L) {
			if (forceRebootMode) {
				AppLogger.warn("NetServiceHelper","stopping force reboot mode. 442 report duration msec:" + (SystemClock.elapsedRealtime() - forceRebootSince) + ",times=" + activateForceRebootCounter);
				forceRebootSince = 0;
			}
			forceRebootMode = false;
		}
		return forceRebootMode;
	}

	private void closeTunnels() {
		try {
			if (mainTunnel != null)
				mainTunnel.closeChannel();
			if (standbyTunnel != null)
				standbyTunnel.closeChannel();
			TunnelManager.getInstance().stopTest();
		} catch (Throwable e) {
		}
	}

	private void onDealDisconnected() {
		try {
			AppLogger.debug("NetServiceHelper",
					"on deal disconnected");
			NsVpnService.closeConnections();
			long timestamp = SystemClock.elapsedRealtime();
			retryDelay = 50L;
			while (!NetworkChecker.isConnected()) {
				boolean hasBackgroundDataRestriction = NetworkChecker.hasBackgroundDataRestriction();
				if (!CyviFenApplication.monitorMode || hasBackgroundDataRestriction) {
					vpnService.notifyNoNetwork(true);
				}
				if (hasBackgroundDataRestriction && AppsDetector.isInteractive
						&& SystemClock.elapsedRealtime() > 120000L) {
					showBackgroundDataRestriction();
				}

				sleepMillis(retryDelay);
				if (retryDelay < 60000L)
					retryDelay *= 2;

				try {
					long now = SystemClock.elapsedRealtime();
					if (timestamp + 10000L >= now)
						continue;
					// drain packets that piled up on the interface while offline
					try {
						byte[] buffer = new byte[1500];
						int counter = 0;
						while (NsVpnService.tunInput.read(buffer) > 0) {
							counter++;
						}

						if (counter > 0)
							AppLogger.debug("NetServiceHelper",
									"clear " + counter
											+ " interface packets while sleeping ");
					} catch (Exception e) {
					}

					timestamp = now;
				} catch (Exception e) {
					continue;
				}
			}

			NsVpnService.closeConnections();
			AppLogger.debug("NetServiceHelper",
					"out of deal disconnected");
		} catch (Exception e) {
		}
	}

	private void adjustBackoff() {
		if (lastReadTime + 60 < nowSeconds) {
			backoffSeconds += 10;
			if (backoffSeconds > 58)
				backoffSeconds = 58;
		} else {
			backoffSeconds -= 30;
			if (backoffSeconds < 10)
				backoffSeconds = 10;
		}
	}

	private static synchronized void dealVpnsData(String ipString) {
		try {
			JSONObject root = new JSONObject(ipString);

			String newMainAddress4 = root.optString("main_ip4", "");
			String newMainAddress6 = root.optString("main_ip6", "");
			String newBackupAddress4 = root.optString("bac_ip4", newMainAddress4);
			String newBackupAddress6 = root.optString("bac_ip6", newMainAddress6);


			boolean reconnectRequired = !(currentServerAddress.equals(newMainAddress4) || currentServerAddress.equals(newMainAddress6));
			mainAddress4 = newMainAddress4;
			mainAddress6 = newMainAddress6;
			backupAddress4 = newBackupAddress4;
			backupAddress6 = newBackupAddress6;
			refreshAddresses(IpVersionChecker.isV6());
			saveAddresses(currentServerAddress, mainAddress4, mainAddress6, backupAddress4, backupAddress6);
			lastAddressChangeTime = 0;
			AppLogger.debug("NetServiceHelper",
					"got new vpn addresses: " + ipString);

			IpVersionChecker.getInstance().notifyState(2);
			if (reconnectRequired) {
				NsVpnService.setReconfigureNeeded(true);
				requestRestart(5);
				interruptNetThread();
			}
		} catch (Exception e) {
			AppLogger.warn("NetServiceHelper", "on DealVpnsData " + e);
		}
	}

	private void stopSelfThread() {
		AppLogger.debug("NetServiceHelper",
				"stopping vpnservice self thread");
		NsVpnService.setReconfigureNeeded(true);
		NsVpnService.closeConnections();
		closeTunnels();
	}

	public static void showNotification(String args) {
		String[] split = args.split("\u0002");
		if (split.length < 6)
			return;
		String subject = split[0];
		String message = split[1];
		String notificationId = split[2];
		String date = split[3];
		String pageUrl = split[4];
		String action = split[5];
		Intent intent = null;

		ContextWrapper context = vpnService;
		if (context == null)
			context = CyviFenApplication.appContext;
		switch (action) {
		case "in_app_next_page":
			int startParamsPos = pageUrl.indexOf('?');
			String startParams = startParamsPos >= 0 ? pageUrl.substring(startParamsPos) : pageUrl;
			intent = WebSite.newIntent(context, 0, startParams, false);
			break;
		case "default":
			intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(pageUrl));
			break;
		case "webview":
			intent = WebSite.newIntentNoLogin(context, 0, true);
			intent.putExtra(WebSite.class + ".url", pageUrl);
			break;
		default:
			return;

		}
		try {
			UserNotification.show(context, subject,
					message, notificationId, date, intent);

		} catch (Throwable e) {
		}
	}

	private void startVpnServerCheck() {
		ServerClient
				.setNetThread(netThread);

		getVpnServer();
	}

	static boolean isHomeRouter() {
		return NsVpnService.homeRouterMode;
	}

	private static synchronized String requestVpnAddresses(String extraData) {
		ServerClient.SendTask task;
		String result;
		try {
			task = new ServerClient.SendTask(
					"get_vpn").setData(extraData);

			ServerClient.send(task);

			if (task.succeeded) {
				result = task.response.get("data");
                if (result.length() > 0) {
                    AppLogger.debug("NetServiceHelper", "got vpn addresses via regular request");
                    return result;
                }
			}
		} catch (Exception e) {
		}
		return "";
	}

	private synchronized void getVpnServer() {
		try {
			loadSavedAddresses();
			refreshAddresses(IpVersionChecker.isV6());
			allVpnsFailed();
			boolean needVpnRequest = needVpnServerRequest();
			if (!needVpnRequest) {
				AppLogger
						.info("NetServiceHelper",
								"GetVpnServer no need to ask server for vpns");
				return;
			}

			Thread getVpnsThread = createVpnAddressThread();

			lastVpnRequestTime = SystemClock.elapsedRealtime() + 30000L;

			if (currentServerAddress.length() == 0
					|| ActivityTimer.isRecentlyActive(300)) {
				AppLogger
						.debug("NetServiceHelper",
								"running on this thread when getting vpn addresses");
				getVpnsThread.run();
			} else {
				getVpnsThread.start();
			}
		} catch (Exception e) {
			AppLogger.info("NetServiceHelper",
					"GetVpnServer " + e);
		}
	}

	private static synchronized void resetBug442(long timestamp) {
		lastProbeTime = 0;
		lastPacketTime = timestamp;
	}

	public static void interruptNetThread() {
		try {
			if (netThread == null)
				return;
			Thread.State state = netThread.getState();
			if (state == Thread.State.TIMED_WAITING
					|| state == Thread.State.WAITING) {
				netThread.interrupt();
				AppLogger.debug("NetServiceHelper",
						"interrupting net thread : is " + state
								+ " state");
			}
		} catch (Exception e) {
		}
	}

	private boolean needVpnServerRequest() {
        long now = SystemClock.elapsedRealtime();
        return lastVpnRequestTime < now
                && (currentServerAddress.isEmpty() || mainAddress4.isEmpty() || backupAddress4.isEmpty()
						|| mainAddress6.isEmpty() || backupAddress6.isEmpty() || now < 300000L
						|| lastAddressChangeTime + 10800000L > now
						|| ActivityTimer.isRecentlyActive(300));
	}

	private boolean allVpnsFailed() {
		try {
			if (AppsDetector.isInteractive && mainTunnel != null
					&& standbyTunnel != null
					&& mainTunnel.lastReadTime + 600L < nowSeconds
					&& standbyTunnel.lastReadTime + 600L < nowSeconds
					&& mainTunnel.packetsWithoutAnswer > 100
					&& standbyTunnel.packetsWithoutAnswer > 10
					&& NetworkChecker.isConnected()
					&& SystemClock.uptimeMillis() > 600000L) {

                ActivityTimer.markActivity();
                AppLogger.debug("NetServiceHelper", "testing for all vpns failure-got failure");
                return true;
            }
		} catch (Exception e) {
            return false;
        }
		return false;
	}

	private static boolean isValidAddress(String address) {
		try {
            return address != null && (address.contains(".") || address.contains(":"));
		} catch (Exception e) {
			return false;
		}
	}

	private void showRebootNotification() {
		try {
			Intent intent = new Intent(
					CyviFenApplication.appContext.getApplicationContext(),
					NeedToDoRebootAfterVpnRevoke.class).setFlags(
					Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(
					"EXTRA_MESSAGE_STRING",
					String.format(
							CyviFenApplication.appContext.getResources().getString(
									R.string.background_data_restriction),
							CyviFenApplication.AppInfo.getAppName()));
			Utils.startActivity(
					CyviFenApplication.appContext,
					intent);

		} catch (Throwable e) {
		}

	}

	private synchronized void showBackgroundDataRestriction() {
		try {
			if (!restrictionNotified) {
				restrictionNotified = true;
				showRebootNotification();
			} else {
				long now = SystemClock.elapsedRealtime();
				if (now - lastNotificationTime > 0) {
					lastNotificationTime = now + 10000;
					handler.sendEmptyMessage(
							R.string.background_data_restriction);
				}
			}
		} catch (Throwable e) {
		}
	}

	private void runReadLoop() {
		if (mainTunnel.serverHost.length() == 0) {
			AppLogger.debug("NetServiceHelper",
					"no host to start loop with. returning ");
			SystemClock.sleep(1000L);
			requestRestart(7);
			return;
		}
		AppLogger.debug("NetServiceHelper",
				"starting vpn server loop with server "
						+ mainTunnel.serverHost);
		try {
			Thread.interrupted();
		} catch (Exception e1) {

		}
		NsVpnService.readLoopStarted = true;
		int loops = 0;
		float elapsedSeconds = 0.0f;
		while (Survive.allowed) {
			try {
				int length;
				if (loops++ % 100 == 0)
					updateSeconds();

				// stays true when nothing was handled in this pass, so the loop sleeps below
				boolean idle;
				if (isHomeRouter()) {
					Boolean isRouter = vpnService.getRouterState();
					if (isRouter == null) {
						requestRestart(8);
						return;
					}
					if (isRouter) {
						lastPacketTime = nowSeconds * 1000l;
						idle = false;
					} else {
						idle = true;
					}
				} else {
					idle = true;
				}
				readBuffer.clear();
				length = mainTunnel.readPacket(readBuffer);

				if (length > 0) {
					if (nowSeconds <= switchBackTime) {
						standbyTunnel.clearTestPending();
					}

					if (readBuffer.get(0) == 1) {
						VpnTunnel.bytesOfProtocol += length;
						String message = new String(readBuffer.array(), 1,
								--length);
						if (NsVpnClient.isDebugEnabled()) {
							String details;
							if (configChangeTime > 0) {
								long now = SystemClock.elapsedRealtime();
								long delta1 = now - configChangeTime;
								configChangeTime = -1;
								String addition = "(cahnge IPV - restartVpn: "
										+ delta1 + " ms";
								if (allTestStartTime > 0) {
									long delta2 = now - allTestStartTime;
									addition += ", allTest: " + delta2;
									allTestStartTime = -1;
								}

								details = addition + ")";
							} else {
								details = message;
							}
							AppLogger.debug("NetServiceHelper",
									"got packet from " + mainTunnel.serverHost
											+ ":" + mainTunnel.serverPort
											+ " - " + details);
						}

						if (message.startsWith("stat ")) {
							mainTunnel.updateVpnStat(message.substring(5).trim());
						} else {
							if (message.startsWith("blck ")) {
								vpnService.onBlocked(message.substring(5));
							} else if (message.equals("recg ")) {
								if (lastReadTime < nowSeconds) {
									mainTunnel.sendRecognition();
									lastReadTime = nowSeconds;
								}
							} else if (message.startsWith("noti ")) {
								showNotification(message.substring(5));
							} else if (message.startsWith("cmds ")) {
								CyviFenApplication.commandHandler.handleCommands(message.substring(5));
							} else if (message.startsWith("configure ")) {
								AppLogger.debug("NetServiceHelper","got configure packet from " + mainTunnel.serverHost + ":" + message);
								if (lastConfigureTime + 2000l < SystemClock.elapsedRealtime()) {
									lastConfigureTime = SystemClock.elapsedRealtime();
									applyConfigure(message.substring(9)
											.trim());
								}
							} else if (message.equals("register ")) {
								AppLogger.debug(
										"NetServiceHelper",
										"got 'register' packet from vpn server");
								CyviFenApplication.setRegistrationNeeded(
										Boolean.valueOf(true), true);
								NsVpnService.setReconfigureNeeded(true);
								requestRestart(9);
								return;
							} else if (message.equals("reauth ")) {
								AppLogger.debug("NetServiceHelper",
										"got reauth packet from "
												+ mainTunnel.serverHost);
								if (lastReauthTime + 3000l < SystemClock
										.uptimeMillis()) {
									lastReauthTime = SystemClock.uptimeMillis();
									mainTunnel.sendConnect();
								}
							} else if (message.equals("stop ")) {
								mainTunnel.handleStop(false);
								AppLogger.debug("NetServiceHelper",
										"got message STOP from my vpn "
												+ mainTunnel.serverHost);
								return;
							} else if (message.startsWith("notRimon")) {
								cleanSavedVpnsAndIps();
								requestRestart(10);
								return;
							}
						}
					} else {
						if (isHomeRouter() && !vpnService.forwardPacket(readBuffer, length)) {
							requestRestart(11);
							return;
						}
					}

					readBuffer.clear();
					idle = false;
				} else if (length < 0) {
					AppLogger.debug("NetServiceHelper", "got length below zero when reading from tunnel "
							+ mainTunnel.serverHost + ",exception: " + mainTunnel.lastError);
				}

				if (mainTunnel.isDisconnected()
						|| standbyTunnel.isDisconnected()) {
					requestRestart(12);
					AppLogger.debug("NetServiceHelper",
							"connection state failure - aborting");
					return;
				}
				if (standbyTunnel.isAwaitingAnswer()) {
					readBuffer.clear();
					length = standbyTunnel.readPacket(readBuffer);
					if (length > 0) {
						String message = new String(readBuffer.array(), 0,
								length);
						if (message.startsWith("\u0001stat ")) {
							standbyTunnel.updateVpnStat(message.substring(6)
									.trim());
							if (standbyTunnel.signalQuality() == 100) {
								AppLogger
										.debug("NetServiceHelper",
												"got second tunnel 100 percents");
								return;
							}
						} else if (message.equals("\u0001stop ")) {
							standbyTunnel.handleStop(false);
						}
					}
				}

				if (mainTunnel.isAwaitingAnswer()
						&& standbyTunnel.isBlockOver()
						&& nowSeconds > mainTunnel.getLastPingSeconds() + 3) {
					IpVersionChecker.getInstance().notifyState(4);
					mainTunnel.sendPing(isHomeRouter() ? "1" : "0");
					standbyTunnel.sendTest(standbyTunnel
							.isAwaitingAnswer());
					if (tunnelManager.checkStatus()) {
						tunnelManager
								.switchPort(mainTunnel.serverPort);
						requestRestart(13);
						return;
					}
				} else {
					if (nowSeconds > mainTunnel.getLastPingSeconds()
							+ backoffSeconds) {
						mainTunnel.sendPing(isHomeRouter() ? "1" : "0");
					}

					if (nowSeconds > switchBackTime
							&& standbyTunnel.isBlockOver()
							&& nowSeconds > standbyTunnel
									.getLastTestSeconds() + 3) {
						standbyTunnel
								.sendTest(standbyTunnel.isAwaitingAnswer());
					}

					if (mainTunnel.serverPort != 8000) {
						if (tunnelManager.checkStatusAt(nowSeconds)) {
							tunnelManager
									.switchPort(mainTunnel.serverPort);
							requestRestart(14);
							return;
						}
					}
				}

				if (mainTunnel.getVpnStat() == 0) {
					AppLogger.debug("NetServiceHelper",
							"active tunnel stopped");
					return;
				}

				if (idle) {
					long main = 30;
					updateSeconds();
					if (nextProbeTime < nowSeconds) {
						nextProbeTime = nowSeconds + 30;
						vpnService.onTick();
						Survive.updateAliveTime(SystemClock
								.elapsedRealtime());
						adjustBackoff();

						if (nowSeconds > backupDeadline
								|| allVpnsFailed()) {
							if (nowSeconds > backupDeadline) {
								AppLogger.debug("NetServiceHelper",
										"going to next vpn");
							} else {
								AppLogger.debug("NetServiceHelper",
										"all vpns failure");
							}
							NsVpnService.setReconfigureNeeded(true);
							requestRestart(15);
							switchedVpn = true;
							return;
						}

						if (CyviFenApplication.monitorMode) {
							checkBug442();
						}
					}

					// the longer the tunnel has been idle, the longer each sleep
					if (AppsDetector.isInteractive) {
						if (elapsedSeconds < 0.05f) {
							main = 5;
						} else if (elapsedSeconds < 0.5f) {
							main = 10;
						} else if (elapsedSeconds >= 1.0f) {
							if (elapsedSeconds < 10.0f) {
								main = 70;
							} else if (elapsedSeconds < 30.0f) {
								main = 100;
							} else {
								main = 150;
							}
						}
					} else if (elapsedSeconds >= 1.0f) {
						if (elapsedSeconds < 10.0f) {
							main = 200;
						} else {
							main = 10000;
						}
					}

					sleepMillis(main);
					elapsedSeconds += main / 1000.0f;
				} else {
					elapsedSeconds = 0.0f;
				}
			} catch (Throwable e) {
				AppLogger.error("NetServiceHelper", "at end of ReadLoop", e, -1);
				SystemClock.sleep(200L);
			} finally {
				try {
					if (mainTunnel.getVpnStat() == 0)
						ActivityTimer.markActivity();
				} catch (Exception e) {
				}

				if (restartRequested) {
					AppLogger.debug("NetServiceHelper",
							"restart from the beginning needed");
					return;
				}
			}
		}

		try {
			if (mainTunnel.getVpnStat() == 0)
				ActivityTimer.markActivity();
		} catch (Exception e) {
		}

		if (restartRequested) {
			AppLogger.debug("NetServiceHelper",
					"restart from the beginning needed");
		}

	}

	private static void updateSeconds() {
		nowSeconds = SystemClock.elapsedRealtime() / 1000;
	}

	public static void fetchVpnAddresses(String reason) {
		try {

			String ip = requestVpnAddresses(reason);
			if (isValidAddress(ip))
				dealVpnsData(ip);
		} catch (Throwable e) {
		}
	}

	private void sleepMillis(long millisToSleep) {
		try {
			Thread.sleep(millisToSleep);
		} catch (InterruptedException e) {
			Thread.interrupted();
		}
	}

	private void switchVpnServer() {
		AppLogger.debug("NetServiceHelper",
				"switching vpn server");
		standbyTunnel.clearTestPending();
		if (mainTunnel.equals(mainServerTunnel)) {
			setCurrentAddress(activeBackupAddress, true, true);
			setActiveTunnel(backupTunnel);
			standbyTunnel = mainServerTunnel;
			switchBackTime = nowSeconds + 60 * 10
					+ new Random().nextInt(100);
			if (nowSeconds + 60 * 30 < backupDeadline)
				backupDeadline = nowSeconds + 60 * 30;
			AppLogger.warn("NetServiceHelper",
					"switching to backup vpn server " + activeBackupAddress);
		} else {
			setCurrentAddress(activeMainAddress, true, true);
			setActiveTunnel(mainServerTunnel);
			standbyTunnel = backupTunnel;
			switchBackTime = Long.MAX_VALUE;
			AppLogger.warn("NetServiceHelper",
					"switching to main vpn server " + activeMainAddress);
		}

		NsVpnService.closeConnections();
		mainTunnel.reconnect();
		standbyTunnel.reconnect();
		mainTunnel.resetVpnStat();
		switchedVpn = true;
		lastAddressChangeTime = SystemClock.elapsedRealtime();
	}

	public String getCurrentServerHost() {
		try {
			return mainTunnel.serverHost;
		} catch (Exception e) {
			return "0.0.0.0";
		}
	}

	public String getCurrentTunnelAddress() {
		try {
			return mainTunnel.getMyIp4();
		} catch (Exception e) {
			return "0.0.0.0";
		}
	}

	public void reset() {
		interruptNetThread();
		netThread = null;
		handler = null;
		instance = null;
	}

	public synchronized void runMainLoop() {
		TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
		try {
			AppLogger.info("NetServiceHelper",
					"on netServiceHelper run function");
			NsVpnService.setReconfigureNeeded(true);
			readBuffer = ByteBuffer.allocate(3000);
			NsVpnService.setShutdown(false);
			tunnelManager = TunnelManager.getInstance();
		} catch (Throwable e1) {
		}
		while (true) {
			try {
				while (Survive.allowed || NsVpnService.isRestartPending()) {
					AppLogger.debug("NetServiceHelper",
							"starting main loop");
					restartRequested = false;
					updateSeconds();
					vpnService.setConnected(false);
					onDealDisconnected();

					if (!com.cyvifen.android.tcp_direct.TcpDirectMode.isEnabled()) {
						startVpnServerCheck();
						localPort = tunnelManager
								.getCachedPort(NetworkChecker.getInstance()
										.getNetworkId());
						tunnelManager.stopTest();
						setActiveTunnel(new VpnTunnel(
								currentServerAddress, localPort));
						if (currentServerAddress.equals(activeMainAddress)) {
							mainServerTunnel = mainTunnel;
							standbyTunnel = backupTunnel = new VpnTunnel(
									activeBackupAddress, localPort);
							backupDeadline = nowSeconds + 60 * 60 * 24;
							switchBackTime = Long.MAX_VALUE;
						} else {
							backupTunnel = mainTunnel;
							standbyTunnel = mainServerTunnel = new VpnTunnel(
									activeMainAddress, localPort);
							backupDeadline = nowSeconds + 60 * 30;
							switchBackTime = nowSeconds + 60 * 10
									+ new Random().nextInt(100);

						}

						IpVersionChecker.getInstance().notifyState(3);

						while (true) {
							try {
								updateSeconds();
								vpnService.setStatus(0);
								runReadLoop();
								tunnelManager.stopTest();
								if (restartRequested) {
									AppLogger.debug("NetServiceHelper",
											"restarting from beginning");
									break;
								}

								if ((mainTunnel.getVpnStat() == 0 || standbyTunnel
										.signalQuality() == 100)
										&& standbyTunnel.isBlockOver()) {
									switchVpnServer();
								}
							} catch (Exception e) {
								AppLogger.error("NetServiceHelper",
										"in run loop - after ReadLoop", e, -1);
							} finally {
								// runs after every pass: backs off and stops the vpn on repeated quick exits
								long now = SystemClock.elapsedRealtime();
								errorCount++;
								if (errorCount == 1)
									firstErrorTime = now;
								sleepMillis(errorBackoff + 1);
								if (lastErrorTime + 10000 > now)
									errorBackoff += 100;
								else
									errorBackoff = 0;
								if (errorCount == 10
										&& firstErrorTime + 60000 > now) {
									ActivityTimer.markActivity();
								} else if (errorCount > 20) {
									errorCount = errorBackoff = 0;
									// 20 exits within 2 minutes: stop the vpn
									if (firstErrorTime + 120000 > now)
									{
										AppLogger
												.debug("NetServiceHelper",
														"error: 20 times out of read loop during less than 2 minutes");
										stopSelfThread();
										return;
									}
								}
								lastErrorTime = now;

								if (netThread != Thread.currentThread()
										|| (!Survive.allowed && !NsVpnService
												.isRestartPending())) {
									AppLogger
											.debug("NetServiceHelper",
													"finish vpn service: "
															+ (!Survive.allowed ? "not allowed to continue vpn service"
																	: "there is a new thread waiting to start"));
									stopSelfThread();
									return;
								}
							}
						}
					} else {
						if (!isHomeRouter()) {
							return;
						}
						AppLogger
								.info("NetServiceHelper",
										"nsvpnservice running as home router");
						vpnService.setStatus(2);
						do {
							readBuffer.clear();
							try {
								int length = NsVpnService.tunInput.read(readBuffer
										.array());
								if (length > 0) {
									try {
										readBuffer.position(0);
										readBuffer.limit(length);
										NsVpnService.tunOutput.write(
														readBuffer.array(), 0,
														length);
									} catch (Exception e) {
									}
								}
							} catch (Throwable e) {
								requestRestart(6);
								break;
							}
						} while (!NetServiceHelper.restartRequested);
					}
					NsVpnService.closeConnections();
					closeTunnels();
				}
				AppLogger
						.info("NetServiceHelper",
								"on NetServiceHelper, run: stopping netService Helper ");
				com.cyvifen.android.custom_rom.manufacturers.lg.LgRomHelper
						.setVpnRunning(
								false);
				return;
			} catch (Throwable e) {
				try {
					String disconnectMessage = e.getMessage();

					AppLogger
							.debug("NetServiceHelper",
									disconnectMessage == null ? "VpnService main catch without message"
											: "VpnService main catch: "
													+ disconnectMessage);
					AppLogger.error("NetServiceHelper", "at end of RunLoop", e, -1);
				} catch (Throwable e1) {
				}
				SystemClock.sleep(1000L);
			}
		}
	}

	static abstract class ActivityTimer {
		private static long lastActivityTime;

		static synchronized void markActivity() {
			lastActivityTime = SystemClock.elapsedRealtime();
		}

		static boolean isRecentlyActive(int thresholdSeconds) {
			return lastActivityTime + 1000L * thresholdSeconds > SystemClock
					.elapsedRealtime();
		}
	}
}
