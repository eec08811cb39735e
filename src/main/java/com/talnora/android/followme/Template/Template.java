/*
 * Splits a template, at marker comments such as <!-- BEGIN: row -->, into a tree of block chunks
 * with the raw text between the markers, and renders blocks by dotted path with the assigned
 * variables. Inner blocks are parsed before their outer block, whose copy takes in their copies so
 * far; out() then renders the text outside all blocks.
 */
package com.talnora.android.followme.Template;

import android.util.Log;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Template {

  private static final String TAG = "Template";
  /**
   * Group 1 is BEGIN or END, group 2 a name of word characters and hyphens; spaces may stand
   * around each part.
   */
  private static final Pattern BLOCK_TAG =
      Pattern.compile("<!--\\s*(BEGIN|END)\\s*:\\s*([\\w-]+)\\s*-->");

  private TemplateBlockChunk root = new TemplateBlockChunk();
  /**
   * Keyed by dotted path, e.g. list.row; a second block with the same path replaces the first
   * here, though both stay in the tree.
   */
  private Map<String, TemplateBlockChunk> blocks = new HashMap<String, TemplateBlockChunk>();
  private Map<String, String> assigns = new HashMap<String, String>();

  public Template(Reader reader) throws IOException {
    StringBuilder text = new StringBuilder();
    try {
      char[] buffer = new char[8192];
      int read;
      while ((read = reader.read(buffer)) != -1) {
        text.append(buffer, 0, read);
      }
    }
    finally {
      // Closed even when reading fails.
      reader.close();
    }

    Deque<TemplateBlockChunk> openBlocks = new ArrayDeque<TemplateBlockChunk>();
    Deque<String> openPaths = new ArrayDeque<String>();
    TemplateBlockChunk current = root;
    String currentPath = "";
    Matcher matcher = BLOCK_TAG.matcher(text);
    int position = 0;

    while (matcher.find()) {
      if (matcher.start() > position) {
        current.addChunk(new TemplateRawChunk(text.substring(position, matcher.start())));
      }
      position = matcher.end();
      String name = matcher.group(2);

      if (matcher.group(1).equals("BEGIN")) {
        TemplateBlockChunk block = new TemplateBlockChunk();
        current.addChunk(block);
        openBlocks.push(current);
        openPaths.push(currentPath);
        current = block;
        // BEGIN: row inside the block list gives the path list.row.
        currentPath = currentPath.length() == 0 ? name : currentPath + "." + name;
        blocks.put(currentPath, block);
      }
      else {
        // An END outside every block always throws, since the empty path matches no name.
        if (!(currentPath.equals(name) || currentPath.endsWith("." + name))) {
          throw new IOException("Unexpected END: " + name + " in block '" + currentPath + "'");
        }
        current = openBlocks.pop();
        currentPath = openPaths.pop();
      }
    }

    if (currentPath.length() > 0) {
      throw new IOException("Block " + currentPath + " has no END");
    }
    // The path is empty here, so the rest belongs to the root.
    if (position < text.length()) {
      root.addChunk(new TemplateRawChunk(text.substring(position)));
    }
  }

  public void assign(String name, String value) {
    assigns.put(name, value != null ? value : "");
  }

  public void parse(String blockPath) {
    TemplateBlockChunk block = blocks.get(blockPath);
    if (block == null) {
      Log.w(TAG, "No block " + blockPath + " in template");
      return;
    }
    block.parse(assigns);
  }

  // The whole text: what lies outside the blocks, with the copies parsed into the top blocks.
  public String out() {
    StringBuilder out = new StringBuilder();
    root.renderContents(assigns, out);
    return out.toString();
  }

}
