/*
 * Renders a template's sidebar from the installed theme and checks the HTML and the script that
 * toggles a button. TestShows.install provides four sidebar buttons, two resources, and a template
 * with main, sidebar and sidebar_button blocks. FMTemplateTheme.getTemplate loads that template.
 * TemplateSidebar fills the sidebar_button block once for each supported button that fits the page
 * type. Then tpl.parse("main") writes the page. The sidebar must be parsed before main, because
 * main takes in whatever its inner blocks have rendered so far.
 */
package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

import com.talnora.android.followme.FMTemplateTheme;
import com.talnora.android.followme.TestShows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TemplateSidebarTest {

  /**
   * Builds one entry of the theme's sidebar-buttons array. The icon is derived from the name, and
   * types lists the page types the button appears on.
   */
  private static JSONObject button(String name, String title, String titleToggled, String... types) throws Exception {
    return new JSONObject().put("name", name).put("default-types", new JSONArray(types))
        .put("icon", name + "-icon").put("title", title).put("title_toggled", titleToggled);
  }

  @Test
  public void rendersTheThemesButtonsForItsTemplateAndTogglesOneInThePage() throws Exception {
    Context ctx = RuntimeEnvironment.getApplication();
    TestShows.install(ctx, new JSONObject()
        .put("arrays", new JSONObject().put("defaults", new JSONObject().put("sidebar-buttons", new JSONArray()
            .put(button("toggle_help", "Help", "Hide Help", "exhibitor"))
            .put(button("add_favorite", "Bookmark", "My \"Favourite\"", "exhibitor", "event"))
            .put(button("rate_session", "Rate", "Rated", "event"))
            .put(button("share", "Share", "Share", "exhibitor")))))
        .put("resources", new JSONObject().put("theme.css", "http://127.0.0.1/theme.css").put("logo.png", "http://127.0.0.1/logo.png"))
        .put("templates", new JSONObject().put("", new JSONObject().put("",
            "<!-- BEGIN: main --><link href=\"{theme.css}\"><img src=\"{logo.png}\"><!-- BEGIN: sidebar --><div>"
            + "<!-- BEGIN: sidebar_button --><a id=\"{BTNID}\" class=\"{BTNCLASS}\" href=\"{BTNURL}\">{BTNTEXT}</a><!-- END: sidebar_button -->"
            + "</div><!-- END: sidebar --><!-- END: main -->"))));
    // An empty local theme.css under the show's theme folder makes {theme.css} render as that
    // file's Uri. logo.png has no local file, so it keeps its URL.
    File css = new File(ctx.getFilesDir(), "shows/demo/theme/theme.css");
    css.getParentFile().mkdirs();
    css.createNewFile();
    WebView webView = new WebView(ctx);

    Template tpl = FMTemplateTheme.getTemplate(ctx, null, null, "42");
    TemplateSidebar sidebar = new TemplateSidebar(ctx, tpl, "exhibitor", webView);
    // The output follows this list's order, not the theme's order: add_favorite, share,
    // toggle_help. rate_session is dropped because its only type is "event" and this sidebar is
    // for "exhibitor".
    sidebar.setSupportedButtons(new String[] {"add_favorite", "share", "toggle_help", "rate_session"});
    sidebar.setUrlVariable("SERVERID", "42");
    sidebar.parse("en");
    tpl.parse("main");

    // Action buttons link through the show's url scheme "demo". toggle_help instead gets extra
    // help classes and href "#".
    assertEquals("<link href=\"" + Uri.fromFile(css) + "\"><img src=\"http://127.0.0.1/logo.png\"><div>"
        + "<a id=\"add_favorite\" class=\"sidebar_btn\" href=\"demo://toggleBookmark?exhibitor=42\">Bookmark</a>"
        + "<a id=\"share\" class=\"sidebar_btn\" href=\"demo://share?exhibitor=42\">Share</a>"
        + "<a id=\"toggle_help\" class=\"sidebar_btn sidebar_btn-help js-sidebarbtn-help\" href=\"#\">Help</a>"
        + "</div>", tpl.out());

    // Toggling on sends title_toggled as the label, with its quotes escaped inside the JavaScript
    // string.
    sidebar.toggleButton("add_favorite", true, "en");
    assertEquals("Template.toggleSidebarItem(\"add_favorite\", true, \"My \\\"Favourite\\\"\");",
        shadowOf(webView).getLastEvaluatedJavascript());
  }
}
