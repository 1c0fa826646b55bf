/*
 * Checks an installed engine package against the payload manifest and delivery config, and holds
 * helpers for version text, signing digests and a stored diagnostic log. checkCompatibility reads
 * each requirement from the manifest first and the config second, then tests package name, version
 * code, platform and contract, capabilities and bridge activity in that order. It returns the
 * first failing status, or OK. recordDiagnostic keeps the newest 32 events as a JSON array in
 * private SharedPreferences, with links, paths and long hex strings scrubbed from the text.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.BaseBundle;
import android.os.Build;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class EngineCompatibility {
	/**
	 * The first failing test decides the status; every result after the null check carries the
	 * real installed and required version codes.
	 */
	public static CompatResult checkCompatibility(PackageInfo info, JSONObject payloadManifest, JSONObject config) {
		if (info == null || info.applicationInfo == null) {
			return new CompatResult(IncompatibilityReasons.PACKAGE_MISMATCH, 0L, 0L, "missing package");
		} else {
			// An empty or absent enginePackageName counts as a mismatch, as does any other package
			// name.
			String expectedPackage = optStringValue(payloadManifest, config, "enginePackageName");
			if (expectedPackage.length() != 0 && expectedPackage.equals(info.packageName)) {
				long actualVersion;
				// getLongVersionCode exists only from API 28; older releases use the int
				// versionCode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					actualVersion = info.getLongVersionCode();
				} else {
					actualVersion = info.versionCode;
				}
				long minimumVersionCode = optLongValue(payloadManifest, config, "engineMinimumVersionCode", 0L);
				// engineMinimumVersionCode wins when it is positive; otherwise engineVersionCode
				// is the floor, and a floor of 0 skips the version test. Example: a minimum of 0,
				// engineVersionCode 120 and installed code 118 give VERSION_OUTDATED with 118 and
				// 120.
				long requiredVersion = minimumVersionCode <= 0L ? optLongValue(payloadManifest, config, "engineVersionCode", 0L) : minimumVersionCode;
				if (requiredVersion > 0L && actualVersion < requiredVersion) {
					return new CompatResult(IncompatibilityReasons.VERSION_OUTDATED, actualVersion, requiredVersion, info.versionName);
				} else {
					// The contract defaults to 1 when neither source has the key; the cast to int
					// truncates larger values.
					int requiredContract = (int)optLongValue(payloadManifest, config, "engineContractVersion", 1L);
					String requiredPlatform = optStringValue(payloadManifest, config, "platformID");
					BaseBundle meta = info.applicationInfo.metaData;
					// Missing metadata gives an empty platform and contract 0.
					String actualPlatform = meta == null ? "" : Objects.toString(meta.get("mobsik.platformID"), "");
					int actualContract;
					if (meta != null) {
						Object value = meta.get("mobsik.engineContractVersion");
						if (value instanceof Number) {
							actualContract = ((Number)value).intValue();
						} else {
							try {
								// A value that does not parse, including an absent one read as "",
								// counts as contract 0.
								actualContract = Integer.parseInt(value == null ? "" : String.valueOf(value));
							} catch (NumberFormatException e) {
								actualContract = 0;
							}
						}
					} else {
						actualContract = 0;
					}
					// Contract 2 or above is strict: the platform must be named and equal, and the
					// engine contract must reach the requirement. Below 2, an engine that declares
					// no contract (0) or no platform (empty) passes those tests.
					if (requiredContract >= 2) {
						if (requiredPlatform.length() == 0 || !requiredPlatform.equals(actualPlatform)) {
							return new CompatResult(IncompatibilityReasons.PLATFORM_MISMATCH, actualVersion, requiredVersion, actualPlatform);
						}
						if (actualContract < requiredContract) {
							return new CompatResult(IncompatibilityReasons.CONTRACT_OUTDATED, actualVersion, requiredVersion, String.valueOf(actualContract));
						}
					} else {
						if (actualContract > 0 && actualContract < requiredContract) {
							return new CompatResult(IncompatibilityReasons.CONTRACT_OUTDATED, actualVersion, requiredVersion, String.valueOf(actualContract));
						}
						if (requiredPlatform.length() > 0 && actualPlatform.length() > 0 && !requiredPlatform.equals(actualPlatform)) {
							return new CompatResult(IncompatibilityReasons.PLATFORM_MISMATCH, actualVersion, requiredVersion, actualPlatform);
						}
					}
					Object capabilitiesValue = meta == null ? null : meta.get("mobsik.engineCapabilities");
					Set<String> actualCaps = new LinkedHashSet<>();
					if (capabilitiesValue != null) {
						// Capabilities are a comma list; for example " a, b ,,c" yields a, b and
						// c, with blanks dropped.
						String[] items = String.valueOf(capabilitiesValue).split(",");
						for (String rawItem : items) {
							String item = rawItem.trim();
							if (item.length() > 0) {
								actualCaps.add(item);
							}
						}
					}
					// The manifest array is used whenever it exists, even if empty; the config
					// array is read only when the manifest has no array under that key.
					JSONArray requiredCaps = payloadManifest == null ? null : payloadManifest.optJSONArray("requiredCoreCapabilities");
					if (requiredCaps == null && config != null) {
						requiredCaps = config.optJSONArray("requiredCoreCapabilities");
					}
					if (requiredCaps == null) {
						requiredCaps = new JSONArray();
					}
					for (int index = 0; index < requiredCaps.length(); ++index) {
						String requiredCapability = requiredCaps.optString(index, "").trim();
						// Blank required entries are skipped, and the first missing capability
						// becomes the detail.
						if (requiredCapability.length() != 0 && !actualCaps.contains(requiredCapability)) {
							return new CompatResult(IncompatibilityReasons.CAPABILITY_MISSING, actualVersion, requiredVersion, requiredCapability);
						}
					}
					String requiredBridge = optStringValue(payloadManifest, config, "engineBridgeActivity");
					String requiredPermission = optStringValue(payloadManifest, config, "engineSignaturePermission");
					// When neither a bridge nor a permission is configured, the bridge test is
					// skipped.
					if (requiredBridge.length() == 0 && requiredPermission.length() == 0) {
						return new CompatResult(IncompatibilityReasons.OK, actualVersion, requiredVersion, "");
					} else {
						// The bridge activity must be exported and guarded by the expected permission.
						ActivityInfo[] activities = info.activities;
						if (activities != null) {
							for (ActivityInfo activity : activities) {
								// The first activity with the required name decides: if it is not
								// exported or its permission differs, the loop stops and
								// BRIDGE_MISMATCH follows.
								if (requiredBridge.equals(activity.name)) {
									if (!activity.exported || !requiredPermission.equals(activity.permission)) {
										break;
									}
									return new CompatResult(IncompatibilityReasons.OK, actualVersion, requiredVersion, "");
								}
							}
						}
						return new CompatResult(IncompatibilityReasons.BRIDGE_MISMATCH, actualVersion, requiredVersion, requiredBridge);
					}
				}
			} else {
				// The version codes are still computed here so that the mismatch result reports
				// them together with the installed package name.
				long actualVersion;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					actualVersion = info.getLongVersionCode();
				} else {
					actualVersion = info.versionCode;
				}
				long minimumVersionCode = optLongValue(payloadManifest, config, "engineMinimumVersionCode", 0L);
				long requiredVersion = minimumVersionCode <= 0L ? optLongValue(payloadManifest, config, "engineVersionCode", 0L) : minimumVersionCode;
				return new CompatResult(IncompatibilityReasons.PACKAGE_MISMATCH, actualVersion, requiredVersion, info.packageName);
			}
		}
	}

	/**
	 * A key present in first wins even when its value cannot be read as a number; optLong then
	 * returns fallback and second is not consulted.
	 */
	public static long optLongValue(JSONObject first, JSONObject second, String key, long fallback) {
		if (first != null && first.has(key)) {
			return first.optLong(key, fallback);
		} else {
			return second != null && second.has(key) ? second.optLong(key, fallback) : fallback;
		}
	}

	/**
	 * Hashes only the first signer certificate with SHA-256. From API 28 it takes the current
	 * signers of multi-signer packages and the certificate history otherwise, falling back to the
	 * legacy signatures array; having no signatures throws SecurityException.
	 */
	public static byte[] signatureDigest(PackageInfo info) throws NoSuchAlgorithmException {
		Signature[] signatures;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
			if (info.signingInfo.hasMultipleSigners()) {
				signatures = info.signingInfo.getApkContentsSigners();
			} else {
				signatures = info.signingInfo.getSigningCertificateHistory();
			}
			if (signatures == null || signatures.length <= 0) {
				signatures = info.signatures;
			}
		} else {
			signatures = info.signatures;
		}
		if (signatures != null && signatures.length != 0) {
			return MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
		} else {
			throw new SecurityException("missing signature");
		}
	}

	/**
	 * Unlike optLongValue, a blank or whitespace-only value in first falls through to second; the
	 * result is trimmed and never null.
	 */
	public static String optStringValue(JSONObject first, JSONObject second, String key) {
		String value = first == null ? "" : first.optString(key, "").trim();
		if (value.length() == 0 && second != null) {
			value = second.optString(key, "").trim();
		}
		return value;
	}

	/**
	 * Example: versionName "2.1" with code 40 gives "2.1 (40)"; a null versionName prints
	 * "unknown".
	 */
	public static String describeVersion(PackageInfo info) {
		if (info == null) {
			return "unknown";
		} else {
			long version;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				version = info.getLongVersionCode();
			} else {
				version = info.versionCode;
			}
			return (info.versionName != null ? info.versionName : "unknown") + " (" + version + ")";
		}
	}

	/**
	 * synchronized makes the read, append and write of the event list one step for callers of this
	 * method. Any failure is dropped, so diagnostics never throw.
	 */
	public static synchronized void recordDiagnostic(Context context, String stage, Throwable error) {
		try {
			final SharedPreferences prefs = context.getSharedPreferences("mobsik_diagnostics", Context.MODE_PRIVATE);
			JSONArray events = new JSONArray(prefs.getString("events_v1", "[]"));
			JSONObject event = new JSONObject();
			SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			date.setTimeZone(TimeZone.getTimeZone("UTC"));
			event.put("time", date.format(new Date())).put("stage", sanitizeMessage(stage));
			if (error != null) {
				event.put("error", describeThrowable(error));
			}
			events.put(event);
			// The oldest events are removed first until at most 32 remain.
			while (events.length() > 32) {
				events.remove(0);
			}
			// apply writes to disk asynchronously, but the in-memory preferences already hold the
			// new list for the next call.
			prefs.edit().putString("events_v1", events.toString()).apply();
		} catch (Throwable ignored) {
		}
	}

	public static String sanitizeMessage(String value) {
		if (value == null) {
			return "";
		}
		// Order matters: http and content URIs are replaced before the path rule, which would
		// otherwise match their "//host/..." part. The path rule takes a slash not preceded by a
		// letter or digit plus the following text that has no spaces or colons, and hex runs of 32
		// or more characters are hidden.
		return value.replaceAll("(?i)https?://\\S+", "<link hidden>").replaceAll("(?i)content://\\S+", "content://<hidden>").replaceAll("(?<![A-Za-z0-9])/(?:[^\\s:]+/)*[^\\s:]*", "<path hidden>").replaceAll("(?i)\\b[0-9a-f]{32,}\\b", "<hash hidden>").trim();
	}

	public static String describeThrowable(Throwable error) {
		StringBuilder text = new StringBuilder();
		Throwable current = error;
		int depth = 0;
		// At most three throwables from the cause chain are written, with at most 14 frames each.
		while (current != null && depth < 3) {
			if (depth > 0) {
				text.append("\nCaused by: ");
			}
			text.append(current.getClass().getSimpleName());
			if (current.getMessage() != null && current.getMessage().length() > 0) {
				text.append(": ").append(sanitizeMessage(current.getMessage()));
			}
			StackTraceElement[] elements = current.getStackTrace();
			for (int i = 0; i < Math.min(elements.length, 14); ++i) {
				StackTraceElement element = elements[i];
				text.append("\n    at ").append(element.getClassName()).append('.').append(element.getMethodName());
				if (element.getFileName() != null) {
					text.append('(').append(element.getFileName()).append(':').append(element.getLineNumber()).append(')');
				}
			}
			// A throwable that is its own cause ends the loop, and the depth limit also stops
			// longer cycles.
			current = current.getCause() == current ? null : current.getCause();
			++depth;
		}
		return text.toString();
	}
}
