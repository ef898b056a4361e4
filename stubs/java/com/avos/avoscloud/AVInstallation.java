// Stands in for the AVOS Cloud (LeanCloud) SDK's push installation (com.avos.avoscloud.AVInstallation):
// one installation per process with a generated id; add() appends to a key's list, saving calls
// back at once without error.
package com.avos.avoscloud;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AVInstallation {

	private static AVInstallation current;

	private final String installationId = UUID.randomUUID().toString().replace("-", "");
	private final Map<String, List<Object>> values = new HashMap<String, List<Object>>();

	public static synchronized AVInstallation getCurrentInstallation() {
		if (current == null) {
			current = new AVInstallation();
		}
		return current;
	}

	public String getInstallationId() {
		return installationId;
	}

	public synchronized void add(String key, Object value) {
		List<Object> list = values.get(key);
		if (list == null) {
			list = new ArrayList<Object>();
			values.put(key, list);
		}
		list.add(value);
	}

	public void saveInBackground() {
		saveInBackground(null);
	}

	public void saveInBackground(SaveCallback callback) {
		if (callback != null) {
			callback.done(null);
		}
	}
}
