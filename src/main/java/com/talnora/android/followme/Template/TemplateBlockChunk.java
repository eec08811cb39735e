/*
 * Holds one block's chunks in order, with its nested blocks also kept apart, and the text of its
 * copies parsed so far, which stands for the block in its parent's output.
 */
package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateBlockChunk extends TemplateChunk {

  private List<TemplateChunk> chunks = new ArrayList<TemplateChunk>();
  private List<TemplateBlockChunk> children = new ArrayList<TemplateBlockChunk>();
  /**
   * Grows by one copy per parse; only the parent's parse empties it. E.g. row parsed twice, then
   * list once: list holds both rows and row is empty again.
   */
  private StringBuilder parsedOutput = new StringBuilder();

  public void addChunk(TemplateChunk chunk) {
    chunks.add(chunk);
    if (chunk instanceof TemplateBlockChunk) {
      children.add((TemplateBlockChunk) chunk);
    }
  }

  // Appends one rendered copy of this block, with what its child blocks have parsed so far, and
  // then clears the children so their next copies start empty.
  public void parse(Map<String, String> assigns) {
    renderContents(assigns, parsedOutput);
    for (TemplateBlockChunk child : children) {
      child.parsedOutput.setLength(0);
    }
  }

  public void renderContents(Map<String, String> assigns, StringBuilder appendTo) {
    for (TemplateChunk chunk : chunks) {
      chunk.renderWithVariables(assigns, appendTo);
    }
  }

  // Inside its parent a block stands for the copies parsed so far.
  @Override
  public void renderWithVariables(Map<String, String> assigns, StringBuilder appendTo) {
    appendTo.append(parsedOutput);
  }

}
