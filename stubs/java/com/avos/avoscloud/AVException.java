// Stands in for the AVOS Cloud (LeanCloud) SDK's com.avos.avoscloud.AVException: the error a
// SaveCallback receives (the stand-in never fails, so callbacks get null).
package com.avos.avoscloud;

public class AVException extends Exception {

	public AVException(String message) {
		super(message);
	}
}
