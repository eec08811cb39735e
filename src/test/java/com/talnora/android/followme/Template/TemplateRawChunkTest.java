/*
 * Checks that TemplateRawChunk writes its text into a StringBuilder with {NAME}-style variables
 * replaced from a map. It covers variables in the middle, at the end and back to back. Names
 * missing from the map and braces that do not close a variable are copied unchanged.
 */
package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TemplateRawChunkTest {

  /**
   * Renders one chunk with NAME=Ada and DAY=Monday and returns what it wrote.
   */
  private static String render(String raw) {
    Map<String, String> assigns = new HashMap<String, String>();
    assigns.put("NAME", "Ada");
    assigns.put("DAY", "Monday");
    StringBuilder out = new StringBuilder();
    new TemplateRawChunk(raw).renderWithVariables(assigns, out);
    return out.toString();
  }

  @Test
  public void replacesVariablesInsideAtTheEndAndBackToBack() {
    assertEquals("Hi Ada, see you Monday.", render("Hi {NAME}, see you {DAY}."));
    assertEquals("Hi Ada", render("Hi {NAME}"));
    assertEquals("AdaMonday", render("{NAME}{DAY}"));
  }

  @Test
  public void leavesUnknownVariablesAndStrayBracesAsTheyAre() {
    assertEquals("{OTHER} and Ada", render("{OTHER} and {NAME}"));
    assertEquals("a { b", render("a { b"));
    // In "{NAME}} x}" the first closing brace ends the variable, so the result is "Ada" followed
    // by the rest as plain text.
    assertEquals("Ada} x}", render("{NAME}} x}"));
    assertEquals("end {", render("end {"));
  }
}
