// Stands in for fiker's "iphoneDialog" widget (cn.fiker.lib.iphoneDialog.iphoneDialogBuilder):
// a plain AlertDialog.Builder whose setters return this builder, so the callers' chains compile.
package cn.fiker.lib.iphoneDialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class iphoneDialogBuilder extends AlertDialog.Builder {

	public iphoneDialogBuilder(Context context) {
		super(context);
	}

	@Override
	public iphoneDialogBuilder setTitle(CharSequence title) {
		super.setTitle(title);
		return this;
	}

	@Override
	public iphoneDialogBuilder setMessage(CharSequence message) {
		super.setMessage(message);
		return this;
	}

	@Override
	public iphoneDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setPositiveButton(text, listener);
		return this;
	}

	@Override
	public iphoneDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		super.setNegativeButton(text, listener);
		return this;
	}
}
