// Stands in for the AVOS Cloud (LeanCloud) SDK's com.avos.avoscloud.SaveCallback.
package com.avos.avoscloud;

public abstract class SaveCallback {

	public abstract void done(AVException e);
}
