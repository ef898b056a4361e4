/*
 * Turns emoticon codes in a text into inline images. codes and icons are parallel arrays, and
 * getSmiledText scans the text once per code, wrapping each occurrence in an ImageSpan for the
 * drawable at the same index. The two arrays must keep the same length and order; a mismatch shows
 * the wrong picture or runs past the end of icons. Codes earlier in the array are placed first, so
 * they win where two matches overlap.
 */
package com.example.timemarket.common;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.example.timemarket.R;

/**
 * 表情文字([):]等)转换为表情图片
 */
public class SmileUtils {
	// The i-th code is shown with the i-th drawable (ee_1 ... ee_35).
	private static final String[] codes = {
			"[):]", "[:D]", "[;)]", "[:-o]", "[:p]",
			"[(H)]", "[:@]", "[:s]", "[:$]", "[:(]",
			"[:'(]", "[:|]", "[(a)]", "[8o|]", "[8-|]",
			"[+o(]", "[<o)]", "[|-)]", "[*-)]", "[:-#]",
			"[:-*]", "[^o)]", "[8-)]", "[(|)]", "[(u)]",
			"[(S)]", "[(*)]", "[(#)]", "[(R)]", "[({)]",
			"[(})]", "[(k)]", "[(F)]", "[(W)]", "[(D)]"
	};
	private static final int[] icons = {
			R.drawable.ee_1, R.drawable.ee_2, R.drawable.ee_3, R.drawable.ee_4, R.drawable.ee_5,
			R.drawable.ee_6, R.drawable.ee_7, R.drawable.ee_8, R.drawable.ee_9, R.drawable.ee_10,
			R.drawable.ee_11, R.drawable.ee_12, R.drawable.ee_13, R.drawable.ee_14, R.drawable.ee_15,
			R.drawable.ee_16, R.drawable.ee_17, R.drawable.ee_18, R.drawable.ee_19, R.drawable.ee_20,
			R.drawable.ee_21, R.drawable.ee_22, R.drawable.ee_23, R.drawable.ee_24, R.drawable.ee_25,
			R.drawable.ee_26, R.drawable.ee_27, R.drawable.ee_28, R.drawable.ee_29, R.drawable.ee_30,
			R.drawable.ee_31, R.drawable.ee_32, R.drawable.ee_33, R.drawable.ee_34, R.drawable.ee_35
	};

	public static Spannable getSmiledText(Context context, CharSequence text) {
		// Built on a copy of text, so the caller's object is not changed. Spans it already held
		// come along, and the places they cover are skipped.
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		String str = text.toString();
		for (int i = 0; i < codes.length; i++) {
			int start = str.indexOf(codes[i]);
			while (start != -1) {
				int end = start + codes[i].length();
				// A place already taken by another code is left as it is.
				if (spannable.getSpans(start, end, ImageSpan.class).length == 0) {
					spannable.setSpan(new ImageSpan(context, icons[i]), start, end,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Searching again from the end of the match finds each occurrence once and never
				// inside a match just handled.
				start = str.indexOf(codes[i], end);
			}
		}
		return spannable;
	}
}
