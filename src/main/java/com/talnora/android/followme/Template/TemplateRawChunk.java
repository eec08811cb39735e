package com.talnora.android.followme.Template;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TemplateRawChunk extends TemplateChunk {

  private String[] chunks;
  private List<String[]> chunkParts;

  public TemplateRawChunk(String rawChunkContents) {

    // chunks[0] is the text before the first "{". Each later piece is split on "}", so parts[0] is
    // the variable name. For example, "a{X}b" gives chunks ["a","X}b"] and parts ["X","b"], which
    // renders as a + value of X + b.
    this.chunks = rawChunkContents.split("\\{", -1);
    chunkParts = new ArrayList<String[]>();

    for (String s : chunks) {
      chunkParts.add(s.split("\\}", -1));
    }

  }

  @Override
  public void renderWithVariables(Map<String, String> assigns, StringBuilder appendTo) {

    appendTo.append(chunks[0]);

    for (int i = 1; i < this.chunks.length; i++) {

      String chunk = chunks[i];
      String[] parts = chunkParts.get(i);

      // If a piece has no "}", it is copied back with its "{" restored.
      if (parts.length == 1) {
        appendTo.append("{").append(chunk);
      }
      else {
        // First part is always a variable
        String variableName = parts[0];

        if (assigns.containsKey(variableName)) {
          appendTo.append(assigns.get(variableName));
        }
        else {
          // If we don't have a variable assignment for this variable
          // name, append the original.
          //
          // It's likely the case that something like this won't always
          // be a "{" followed by a variable name, but since we have
          // to handle it for now, we'll handle it best as follows.
          appendTo.append("{").append(variableName).append("}");
        }

        // Append the remainder of the parts, if any.
        for (int j = 1; j < parts.length; j++) {
          // The split removed the "}" between later parts, so it is put back. For example, "X}b}c"
          // renders as value + "b}c".
          if (j > 1) {
            appendTo.append("}");
          }

          appendTo.append(parts[j]);
        }

      }

    }

  }

}
