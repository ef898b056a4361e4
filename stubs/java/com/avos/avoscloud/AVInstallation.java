// Stands in for the AVOS Cloud (LeanCloud) SDK's push installation (com.avos.avoscloud.AVInstallation):
// one installation per process with a generated id; put() sets a key's value, saving calls back at
// once without error.
package com.avos.avoscloud;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class AVInstallation {

	private static AVInstallation current;

	private final String installationId = UUID.randomUUID().toString().replace("-", "");
	private final Map<String, Object> values = new HashMap<String, Object>();

	public static synchronized AVInstallation getCurrentInstallation() {
		if (current == null) {
			current = new AVInstallation();
		}
		return current;
	}

	public String getInstallationId() {
		return installationId;
	}

	public synchronized void put(String key, Object value) {
		values.put(key, value);
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	/**
	 * Nothing is sent anywhere, unlike the SDK, which saves the installation to its server in the
	 * background.
	 */
	public void saveInBackground(SaveCallback callback) {
		if (callback != null) {
			callback.done(null);
		}
	}
}
