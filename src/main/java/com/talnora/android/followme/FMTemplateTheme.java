/*
 * Turns theme template text from SyncEngine into a Template after substituting {name} placeholders
 * in one regex pass. Lookup falls back from the named template to the default and then to empty
 * text. A template that fails to parse is replaced by an empty one, so callers always get a
 * Template. Placeholders resolve in a fixed order: SERVERID, then theme variables, then theme
 * resources, the last as a local file URI or as the resource's own URL.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.talnora.android.followme.DataTypes.ThemeVariable;
import com.talnora.android.followme.Template.Template;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Templates of the synced theme, by template name and caption context, with the theme's variables
 * and resources filled in.
 */
public class FMTemplateTheme {

	private static final String TAG = "FMTemplateTheme";
	/**
	 * A placeholder is a brace pair around one or more characters that are neither whitespace nor
	 * braces, so CSS such as { color: red } is never matched.
	 */
	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([^{}\\s]+)\\}");

	/**
	 * The default (detail) template.
	 */
	public static Template getTemplate(Context ctx, String captionContext) {
		return getTemplate(ctx, captionContext, null, null);
	}

	public static Template getTemplate(Context ctx, String captionContext, String templateName, String serverId) {
		return getTemplate(ctx, captionContext, templateName, serverId, true);
	}

	/**
	 * A theme without the named template gives its default template; one without templates an
	 * empty one. localResources false points theme resources at their URLs, for HTML that leaves the
	 * device (e-mail).
	 */
	public static Template getTemplate(Context ctx, String captionContext, String templateName, String serverId, boolean localResources) {
		String html = SyncEngine.getThemeTemplate(ctx, templateName, captionContext);
		// Only a named lookup falls back; a null name already asks for the default.
		if (html == null && templateName != null) {
			Log.w(TAG, "The theme has no template " + templateName + ", using its default");
			html = SyncEngine.getThemeTemplate(ctx, null, captionContext);
		}
		if (html == null) {
			Log.w(TAG, "The theme has no templates");
			html = "";
		}
		try {
			return new Template(new StringReader(replace(ctx, html, serverId, localResources)));
		} catch (IOException e) {
			Log.e(TAG, "Broken template " + templateName, e);
			try {
				// The IOException declared for parsing the empty text is turned into an unchecked
				// exception, since this method declares none.
				return new Template(new StringReader(""));
			} catch (IOException never) {
				throw new IllegalStateException(never);
			}
		}
	}

	/**
	 * Each {name} that names a theme variable becomes its value, one that names a theme resource the
	 * resource's file on the device (its URL until a sync stored it), and {SERVERID} the serverId
	 * when one is given. Anything else in braces stays.
	 */
	public static String replaceResourceAndVariables(Context ctx, String html, String serverId) {
		return replace(ctx, html, serverId, true);
	}

	private static String replace(Context ctx, String html, String serverId, boolean localResources) {
		// Text without a brace skips loading the variables and the show document.
		if (html == null || html.indexOf('{') < 0) {
			return html;
		}
		Map<String, ThemeVariable> variables = SyncEngine.getThemeVariables(ctx);
		JSONObject document = SyncEngine.getShowDocument(ctx, true);
		JSONObject theme = document == null ? null : document.optJSONObject("theme");
		JSONObject resources = theme == null ? null : theme.optJSONObject("resources");

		Matcher matcher = PLACEHOLDER.matcher(html);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(1);
			String value = null;
			// SERVERID is replaced only when a serverId is given; otherwise it is looked up among
			// the variables and resources like any other name.
			if (serverId != null && "SERVERID".equals(name)) {
				value = serverId;
			} else if (variables.containsKey(name)) {
				value = variables.get(name).value;
			} else if (resources != null && resources.has(name)) {
				value = resourceUrl(ctx, name, resources.optString(name), localResources);
			}
			// quoteReplacement keeps $ and backslashes in values literal; an unresolved match is
			// written back as its original text, braces included.
			matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
		}
		matcher.appendTail(out);
		return out.toString();
	}

	private static String resourceUrl(Context ctx, String name, String url, boolean localResources) {
		String abbreviation = SyncEngine.abbreviation(ctx);
		// With localResources false, or with no show chosen, the resource's remote URL is used.
		if (localResources && abbreviation != null) {
			// The local copy is looked for in the theme folder of the show's directory, under the
			// resource's name.
			File file = new File(new File(SyncEngine.showDirectory(ctx, abbreviation), "theme"), name);
			if (file.isFile()) {
				return Uri.fromFile(file).toString();
			}
		}
		return url;
	}
}
