// Stands in for the EaseMob (环信) chat SDK 2.x com.easemob.chat.ImageMessageBody: a picture message's
// content, the file name (nothing is uploaded).
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends MessageBody {

	private final String fileName;

	public ImageMessageBody(File file) {
		fileName = file.getName();
	}

	public String getFileName() {
		return fileName;
	}
}
