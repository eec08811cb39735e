/*
 * Renders a survey's page in the web view. The title comes from the surveys table by serverId, or
 * else is the localized "Survey". It fills one section with a title item and, when isLiveSurvey is
 * false, a second item with a "not open" paragraph. Template blocks are parsed innermost first:
 * each parse appends the filled block to its parent, which must then be parsed itself.
 */
package com.talnora.android.followme;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.talnora.android.followme.DataClasses.QueryResults;
import com.talnora.android.followme.Template.Template;

/**
 * The survey that arg "huntSurvey" names (surveys table): its name, and whether it is open.
 */
public class SurveyFragment extends FMTemplateFragment {

	public static final String TAG = "SurveyFragment";
	public static final String CAPTION_CONTEXT = "Surveys";

	public SurveyFragment() {
		fragmentTag = TAG;
	}

	/**
	 * True when the show has the survey and it is live.
	 */
	public static boolean isLiveSurvey(Context context, String surveyId) {
		if (surveyId == null || surveyId.length() == 0) {
			return false;
		}
		QueryResults results = FMDatabase.getDatabase(context).rawQuery("SELECT live FROM surveys WHERE serverId = ?", new String[] { surveyId });
		// Only a live value of exactly 1 counts. A missing row, NULL, 0 or any other value means
		// the survey is not live.
		return results.moveToFirst() && !results.isNull(0) && results.getInt(0) == 1;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String surveyId = getArguments() != null ? getArguments().getString("huntSurvey") : null;
		String name = SyncEngine.localizeString(activity, "Survey");
		// A null id is queried as "", so the query always has a bound argument.
		QueryResults results = FMDatabase.getDatabase(activity).rawQuery("SELECT name FROM surveys WHERE serverId = ?", new String[] { surveyId == null ? "" : surveyId });
		if (results.moveToFirst() && !results.isNull(0)) {
			name = results.getString(0);
		}
		setActionBarTitle(name);
		setTimedAction("Survey");
		setTimedId(surveyId);

		// The template is looked up by caption context and survey id, with no template name.
		Template template = FMTemplateTheme.getTemplate(activity, CAPTION_CONTEXT, null, surveyId);
		template.assign("SECTIONCLASS", "section-header");
		template.assign("SECTIONHEADERCLASS", "header");
		template.assign("TEXT", TextUtils.htmlEncode(name));
		template.parse("main.content.section.item.title");
		template.parse("main.content.section.item");
		if (!isLiveSurvey(activity, surveyId)) {
			// TEXT is assigned again, so the paragraph item gets the notice instead of the title.
			template.assign("TEXT", TextUtils.htmlEncode(SyncEngine.localizeString(activity, "This survey is not open.")));
			template.parse("main.content.section.item.paragraph");
			template.parse("main.content.section.item");
		}
		template.parse("main.content.section");
		template.parse("main.content");
		webView.loadDataWithBaseURL(null, finishParsingTemplate(template), "text/html", "UTF-8", null);
	}
}
