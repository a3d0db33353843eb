/*
 * Obtains OAuth2 access tokens for a device by creating and keeping up an account for it on an
 * HTTP auth server. The constructor derives a device key from a MAC address, the android_id or
 * random text. It keeps that key, the server-assigned username and a generated password in a
 * PersistentProperties file, which a static cache shares per baseUrl and clientId. While no token
 * is cached for that pair, getAccessToken asks /user/username for a username and rotates the
 * password through /user/password. It then posts a password grant to /user/oauth2/token and caches
 * the token in a second static map. Each request installs a CredentialAuthenticator, so the client
 * id and secret answer HTTP authentication challenges.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthClient {
	private final static Logger LOGGER = Logger.getLogger(AuthClient.class.getName());
	/**
	 * Maps cacheKey to the last AccessToken; every instance in the process shares it, and
	 * getAccessToken uses it as its lock.
	 */
	private static final Map authCache = new HashMap();
	/**
	 * Maps cacheKey to its PersistentProperties, so instances with the same baseUrl and clientId
	 * share one properties object and therefore one lock in resetPassword.
	 */
	private static final Map storeCache = new HashMap();
	final String clientId;
	final String clientSecret;
	private final String baseUrl;
	private final String cacheKey;
	/**
	 * Holds the entries "key", "username" and "password", plus "newPassword" while a password
	 * change is pending.
	 */
	private final PersistentProperties store;
	private final Context context;

	public AuthClient(Context context, String baseUrl, String clientId, String clientSecret, String storeDir) throws IOException {
		this.baseUrl = baseUrl;
		this.context = context;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		// Before API 14, and only when a context is given, clientId and clientSecret together may
		// not exceed 55 characters; e.g. 30 + 26 = 56 throws. A null part counts as 0.
		if (context != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			int totalLength = 0;
			totalLength += clientId == null ? 0 : clientId.length();
			totalLength += clientSecret == null ? 0 : clientSecret.length();
			if (totalLength > 55)
				throw new IOException("Android version smaller than 14 doesn't support clientId + clientSecret length longer than 55");
		}

		// Instances with equal baseUrl and clientId share the store and the cached token through
		// this key.
		cacheKey = baseUrl + "-" + clientId;
		synchronized (storeCache) {
			if (storeCache.containsKey(cacheKey))
				store = (PersistentProperties) storeCache.get(cacheKey);
			else {
				// The store file is ".<clientId>" inside storeDir; if that file already exists it
				// is loaded here.
				store = new PersistentProperties(new File(storeDir, "." + clientId));
				storeCache.put(cacheKey, store);
			}

			// The key is made once and only set in memory; it reaches disk when a later save()
			// runs, e.g. in getAccessToken.
			if (store.getProperty("key") == null) {
				String key = buildDeviceKey(context, clientId);
				if (LOGGER.isLoggable(java.util.logging.Level.FINE))
					LOGGER.log(java.util.logging.Level.INFO, "No key exists, create one.");

				store.setProperty("key", key);
			}
		}
	}

	/**
	 * Builds the device key from the MAC address of the default route interface,
	 * falling back to the Wi-Fi MAC address, the android_id or a random string.
	 */
	private static String buildDeviceKey(Context context, String clientId) {
		String id = null;
		try {
			// Waits for "ip route show" to exit before reading its output; any failure in this
			// block is swallowed and leaves id null for the fallbacks below.
			Process process = Runtime.getRuntime().exec("ip route show");
			process.waitFor();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("default via")) {
					String interfaceName = line.split(" ")[4];
					for (Enumeration interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements(); ) {
						NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();
						if (networkInterface.getName().equals(interfaceName)) {
							// toHex gives lowercase digits without separators; a null hardware
							// address leaves id null.
							id = toHex(networkInterface.getHardwareAddress());
							break;
						}
					}
					// Only the first default route line is examined.
					break;
				}
			}

			reader.close();
		} catch (SocketException ex) {
		} catch (Exception ex) {
		}

		if ((id == null) && (context != null)) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String mac = wifiManager.getConnectionInfo().getMacAddress();
			if ((mac == null) &&
					(!wifiManager.isWifiEnabled())) {
				// Temporarily enable Wi-Fi for up to about 10 seconds to read its MAC address
				wifiManager.setWifiEnabled(true);
				long startTime = System.currentTimeMillis();
				// Polls every 500 ms until a MAC appears, about 10 s have passed or the thread is
				// interrupted, restoring the interrupt flag before leaving; Wi-Fi is switched off
				// again whether or not a MAC was read.
				do {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException ex) {
						Thread.currentThread().interrupt();
						break;
					}
					mac = wifiManager.getConnectionInfo().getMacAddress();
					if (System.currentTimeMillis() - startTime > 10000L) {
						break;
					}
				}

				while (mac == null);
				wifiManager.setWifiEnabled(false);
			}
			if (mac != null) {
				// Removing the colons gives the same form as toHex, e.g. "aa:bb:cc" becomes
				// "aabbcc".
				id = mac.replaceAll(":", "");
			}

		}

		if (id == null) {
			if (context != null)
				id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			else {
				// With no context the id is 16 random characters, so each call computes a
				// different key.
				id = TextUtils2.randomString(16);
			}

		}

		// The checksum is an MD5 hex nested over id and clientId; the key is URL-safe, unwrapped
		// Base64 of "id:checksum", which getUsername splits back at the first colon.
		String checksum = md5(clientId + ":" + md5(id + ":" + clientId));
		String key = null;

		try {
			// The commons-codec call is used where android.util.Base64 is not available.
			key = Base64.encodeToString((id + ":" + checksum).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
		} catch (NoClassDefFoundError error) {
			key = org.apache.commons.codec.binary.Base64.encodeBase64URLSafeString((id + ":" + checksum).getBytes());
		}
		return key;
	}

	/**
	 * Posts the stored key as a form field and returns the "username" field of the JSON reply. A
	 * 403 returns null, which getAccessToken treats as keeping the current username. A 401 throws
	 * UnauthorizedException, and any other non-200 code throws IOException. Unlike the other
	 * requests, this one sets no User-Agent.
	 */
	private String requestUsername(String key) throws IOException, UnauthorizedException {
		HttpURLConnection conn = (HttpURLConnection) new URL(this.baseUrl + "/user/username").openConnection();
		// Authenticator.setDefault is process-wide; installing a fresh authenticator for each
		// request gives it a new single attempt.
		Authenticator.setDefault(new CredentialAuthenticator(this));

		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
		writer.write("key=");
		writer.write(URLEncoder.encode(key, "utf-8"));
		writer.close();

		String result = null;
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			result = TextUtils2.readAll(conn.getInputStream());
			try {
				JSONObject json = new JSONObject(result);
				result = json.getString("username");
			} catch (JSONException ex) {
				throw new IOException(String.format("Incorrect server response: %s", result), ex);
			}
		} else {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			}

			if (conn.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN) {
				if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
					LOGGER.log(java.util.logging.Level.FINE,
							"Server responses 403, it means the username has already been taken.");
				}

			} else {
				throw new IOException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			}
		}
		return result;
	}

	/**
	 * Sets the account password to randomPassword and returns the password now in force. With
	 * forceReset false, the stored password is sent as the current one, and randomPassword is
	 * saved as "newPassword" before the request. That way, a change the server applied without the
	 * client hearing back can be recovered. With forceReset true, the pending password is tried as
	 * the current one. On 200 the pending entry is removed in memory only; the caller saves.
	 */
	private String changePassword(String randomPassword, boolean forceReset) throws IOException, UnauthorizedException {
		HttpURLConnection conn = (HttpURLConnection) new URL(this.baseUrl + "/user/password").openConnection();
		Authenticator.setDefault(new CredentialAuthenticator(this));
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		applyUserAgent(conn);
		conn.setDoOutput(true);
		StringBuilder builder = new StringBuilder();
		String credentials;
		if (forceReset) {
			// A previous change may have succeeded without being recorded; try the pending password as the current one
			credentials = this.store.getProperty("newPassword", "");
		} else {
			credentials = this.store.getProperty("password", "");
			this.store.setProperty("newPassword", randomPassword);
			this.store.save();
		}

		builder.append("username=").append(URLEncoder.encode(this.store.getProperty("username", ""), "utf-8"));
		builder.append("&password=").append(URLEncoder.encode(credentials, "utf-8"));
		builder.append("&new_password=").append(URLEncoder.encode(randomPassword, "utf-8"));
		conn.getOutputStream().write(builder.toString().getBytes());
		new OutputStreamWriter(conn.getOutputStream()).write(builder.toString());
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			this.store.remove("newPassword");
		} else {
			if (conn.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				throw new UnauthorizedException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			}

			// Only 400 and 403 get past this check; unless a pending password was being tried,
			// they end as UnauthorizedException.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_FORBIDDEN && conn.getResponseCode() != HttpURLConnection.HTTP_BAD_REQUEST) {
				throw new IOException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			}

			if (!forceReset) {
				throw new UnauthorizedException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			}

			// The retry uses forceReset false, so it can recurse at most once. Example: pending
			// "abc" is rejected with 400; the retry sends the stored "password", records
			// randomPassword as pending again and returns it on 200.
			randomPassword = this.changePassword(randomPassword, false);
		}

		return randomPassword;
	}

	/**
	 * Two lowercase, zero-padded hex digits per byte; e.g. {0x0A, 0xFF} gives "0aff". Null input
	 * returns null.
	 */
	private static String toHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		} else {
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < bytes.length; ++i) {
				if ((bytes[i] & 255) < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(bytes[i] & 255));
			}

			return sb.toString();
		}
	}

	/**
	 * Sets User-Agent from the bundled resource's application.name and application.version. When a
	 * context exists, it adds the OS release, package name and version, language and device. An
	 * IOException while reading the resource is logged and leaves the header unset.
	 */
	private void applyUserAgent(HttpURLConnection request) {
		try {
			InputStream stream = this.getClass().getResourceAsStream("/krc.itv.auth.app.properties");
			Properties props = new Properties();
			props.load(stream);
			stream.close();
			String appVersion = String.format("%s/%s", props.getProperty("application.name"), props.getProperty("application.version"));
			String osName = null;
			String osVersion = null;
			String pkgName = null;
			String lang = null;
			String model = null;
			UserAgentBuilder userAgentBuilder;
			if (context != null) {
				osName = "Android";

				try {
					// If package info can't be read, the stack trace is printed and pkgName stays
					// null, which UserAgentBuilder leaves out.
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					pkgName = String.format("%s/%s", packageInfo.packageName, packageInfo.versionName);
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				osVersion = osName + " " + Build.VERSION.RELEASE;
				lang = Locale.getDefault().getLanguage();
				model = Build.MANUFACTURER + " " + Build.DEVICE;

				userAgentBuilder = new UserAgentBuilder(appVersion, osVersion, pkgName, lang, model);
			} else {
				userAgentBuilder = new UserAgentBuilder(appVersion, null, null, null, null);
			}

			String userAgent = userAgentBuilder.build();
			request.setRequestProperty("User-Agent", userAgent);
		} catch (IOException ex) {
			LOGGER.log(java.util.logging.Level.WARNING, ex.getMessage(), ex);
		}

	}

	/**
	 * Hashes the string's platform-default-charset bytes and returns lowercase hex, or null if the
	 * digest fails.
	 */
	private static String md5(String string) {
		String checksum = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes());
			checksum = toHex(digest.digest());
		} catch (Exception ex) {
		}
		return checksum;
	}

	/**
	 * Locks the shared store so instances with the same cacheKey don't interleave password
	 * changes; a leftover "newPassword" from an unfinished change is tried first as the current
	 * password.
	 */
	private String resetPassword() throws IOException, UnauthorizedException {
		synchronized (this.store) {
			String newPassword = TextUtils2.randomString(8);
			return this.changePassword(newPassword, this.store.containsKey("newPassword"));
		}
	}

	/**
	 * Returns the cached token, requesting a new one if none is cached or it is expired. The
	 * authCache lock is held throughout, so all instances in the process take turns here. When no
	 * token is cached for cacheKey, the account is prepared first: the username is looked up if
	 * needed, the password rotated and the store saved. Nothing is cached if a request throws, so
	 * the next call repeats the preparation.
	 */
	public AccessToken getAccessToken() throws IOException, JSONException, UnauthorizedException, InvalidGrantException {
		synchronized (authCache) {
			if (!authCache.containsKey(this.cacheKey)) {
				if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
					LOGGER.log(java.util.logging.Level.INFO, "Create new AuthClient instance");
				}

				String deviceKey = buildDeviceKey(this.context, this.clientId);
				if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
					LOGGER.log(java.util.logging.Level.INFO, "Device auth key computed.");
				}

				// The username is requested when the stored key equals the freshly computed one,
				// or when no username is stored; a null reply keeps any existing username.
				if (this.store.getProperty("key").equals(deviceKey) || !this.store.containsKey("username")) {
					String username = this.requestUsername(this.store.getProperty("key"));
					if (username != null) {
						if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
							LOGGER.log(java.util.logging.Level.INFO, String.format("Username = %s", username));
						}

						this.store.setProperty("username", username);
					}
				}

				// The password is rotated on every preparation, and the save keeps key, username
				// and password across restarts.
				String password = this.resetPassword();
				this.store.setProperty("password", password);
				if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
					LOGGER.log(java.util.logging.Level.INFO, "Reset password");
				}

				this.store.save();
			} else if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
				LOGGER.log(java.util.logging.Level.INFO, "Use existing AuthClient instance");
			}

			AccessToken accessToken = (AccessToken) authCache.get(this.cacheKey);
			boolean needRequest = accessToken == null;
			needRequest |= accessToken != null && accessToken.isExpired();
			if (needRequest) {
				if (accessToken == null && LOGGER.isLoggable(java.util.logging.Level.FINE)) {
					LOGGER.log(java.util.logging.Level.INFO, "Access token is null, renew.");
				}

				if (accessToken != null && accessToken.isExpired() && LOGGER.isLoggable(java.util.logging.Level.FINE)) {
					LOGGER.log(java.util.logging.Level.INFO, "Access token is expired, renew.");
				}

				try {
					accessToken = this.requestToken();
					if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
						LOGGER.log(java.util.logging.Level.INFO, String.format("Access token got: %s", accessToken));
					}
				} catch (InvalidGrantException ex) {
					if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
						LOGGER.log(java.util.logging.Level.INFO, "Incorrect username or password when renewing token.");
					}

					String newPassword = this.resetPassword();
					this.store.setProperty("password", newPassword);
					this.store.save();
					accessToken = this.requestToken();
					if (LOGGER.isLoggable(java.util.logging.Level.FINE)) {
						LOGGER.log(java.util.logging.Level.INFO, String.format("Access token got: %s", accessToken));
					}
				}

				authCache.put(this.cacheKey, accessToken);
			}

			return accessToken;
		}
	}

	/**
	 * Decodes the stored key and returns the text before its first colon, which buildDeviceKey
	 * made the device id. Returns null when no key is stored or the decoded text has no colon.
	 */
	public String getUsername() {
		String key = this.store.getProperty("key");
		if (key == null) {
			return null;
		} else {
			String decodedKey;
			try {
				decodedKey = new String(Base64.decode(key, Base64.DEFAULT));
			} catch (NoClassDefFoundError e) {
				decodedKey = new String(org.apache.commons.codec.binary.Base64.decodeBase64(key));
			}
			String[] parts = decodedKey.split(":");
			return !decodedKey.contains(":") ? null : parts[0];
		}
	}

	/**
	 * Sets the cached token's expiry date to the current time; does nothing when no token is
	 * cached.
	 */
	void touchToken() {
		AccessToken token = (AccessToken) authCache.get(this.cacheKey);
		if (token != null) {
			token.setExpiredDate(new Date());
		}
	}

	/**
	 * Posts an OAuth2 password grant with the stored username and password; if the server
	 * challenges, the installed authenticator supplies the client id and secret. On failure the
	 * body is read from the error stream, so its JSON "error" field can be inspected.
	 */
	final AccessToken requestToken() throws IOException, JSONException, UnauthorizedException, InvalidGrantException {
		HttpURLConnection conn = (HttpURLConnection) new URL(this.baseUrl + "/user/oauth2/token").openConnection();
		Authenticator.setDefault(new CredentialAuthenticator(this));
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		applyUserAgent(conn);
		conn.setDoOutput(true);
		StringBuilder builder = new StringBuilder();
		builder.append("grant_type=password");
		builder.append("&username=").append(URLEncoder.encode(this.store.getProperty("username", ""), "utf-8"));
		builder.append("&password=").append(URLEncoder.encode(this.store.getProperty("password", ""), "utf-8"));
		conn.getOutputStream().write(builder.toString().getBytes());
		String result;
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			result = TextUtils2.readAll(conn.getInputStream());
		} else {
			result = TextUtils2.readAll(conn.getErrorStream());
		}

		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			JSONObject joResult;
			try {
				joResult = new JSONObject(result);
			} catch (JSONException e) {
				throw new IOException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			}

			AccessToken token = new AccessToken(this, joResult.getString("access_token"), null, null);
			if (!joResult.isNull("expires_in")) {
				// expires_in is in seconds; e.g. 3600 sets the expiry 3,600,000 ms after now.
				// Without it, no expiry is set here.
				token.setExpiredDate(new Date(System.currentTimeMillis() + joResult.getInt("expires_in") * 1000));
			}

			if (!joResult.isNull("scope")) {
				token.setScope(joResult.optString("scope"));
			}

			return token;
		} else {
			String error = null;

			try {
				JSONObject json = new JSONObject(result);
				error = json.optString("error");
			} catch (JSONException ignored) {
			}

			// A 400 with error "invalid_grant" raises InvalidGrantException, which getAccessToken
			// answers with a password reset. A 401 or 403 raises UnauthorizedException. Any other
			// code, including a 400 with a different error, raises IOException.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST && "invalid_grant".equals(error)) {
				throw new InvalidGrantException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			} else if (conn.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED && conn.getResponseCode() != HttpURLConnection.HTTP_FORBIDDEN) {
				throw new IOException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			} else {
				throw new UnauthorizedException(String.format("Server response: %s, %s", conn.getResponseCode(),
						conn.getResponseMessage()));
			}
		}
	}
}
