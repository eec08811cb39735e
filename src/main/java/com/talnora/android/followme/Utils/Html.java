/*
 * Turns plain text into HTML with links. Linkify finds the link spans, and the text is then
 * rebuilt as escaped plain runs alternating with anchors.
 */
package com.talnora.android.followme.Utils;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import java.util.Arrays;
import java.util.Comparator;

public class Html {

	/**
	 * The text escaped for HTML, line breaks as &lt;br/&gt;, web addresses and the kinds of
	 * linkMask (Linkify flags: e-mail addresses, phone numbers, map addresses) as links.
	 */
	public static String convertPlainTextToHtml(Context ctx, String text, int linkMask) {
		// Null text gives an empty string.
		if (text == null) {
			return "";
		}
		final SpannableString spannable = new SpannableString(text);
		Linkify.addLinks(spannable, linkMask | Linkify.WEB_URLS);
		URLSpan[] links = spannable.getSpans(0, spannable.length(), URLSpan.class);
		// The spans are sorted by start so the walk below moves forward through the text in one
		// pass.
		Arrays.sort(links, new Comparator<URLSpan>() {
			@Override
			public int compare(URLSpan a, URLSpan b) {
				return spannable.getSpanStart(a) - spannable.getSpanStart(b);
			}
		});

		StringBuilder html = new StringBuilder();
		int position = 0;
		// The text before each link and the link's own text are escaped. The href is the span's
		// URL, which can differ from the visible text.
		for (URLSpan link : links) {
			int start = spannable.getSpanStart(link);
			int end = spannable.getSpanEnd(link);
			html.append(escape(text.substring(position, start)));
			html.append("<a href=\"").append(TextUtils.htmlEncode(link.getURL())).append("\">");
			html.append(escape(text.substring(start, end))).append("</a>");
			position = end;
		}
		html.append(escape(text.substring(position)));
		return html.toString();
	}

	private static String escape(String text) {
		// \r\n is folded first so it yields one <br/>. For example, "a\r\nb" becomes "a<br/>b".
		return TextUtils.htmlEncode(text).replace("\r\n", "\n").replace("\n", "<br/>");
	}
}
