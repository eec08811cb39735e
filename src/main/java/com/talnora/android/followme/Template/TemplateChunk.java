/*
 * A piece of a template that appends its output, given the assigned variables.
 */
package com.talnora.android.followme.Template;

import java.util.Map;

public abstract class TemplateChunk {

  public abstract void renderWithVariables(Map<String, String> assigns, StringBuilder appendTo);

}
