/*
 * Template reads BEGIN/END comment blocks. Each parse(path) renders that block with the variables
 * assigned at that moment and appends the result to its parent block; out() returns the rendered
 * main block. A block that is never parsed, like footer here, adds nothing. Braces that are not a
 * variable, such as the script's "{a: 1}", pass through unchanged.
 */
package com.talnora.android.followme.Template;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class TemplateTest {

  @Test
  public void rendersEachParsedCopyWithItsVariablesAndNestedBlocks() throws IOException {
    Template tpl = new Template(new StringReader("<html>"
        + "<!-- BEGIN: main --><h1>{TITLE}</h1><ul>"
        + "<!-- BEGIN: item --><li>{TEXT}<!-- BEGIN: link --> <a href=\"{URL}\">go</a><!-- END: link --></li><!-- END: item -->"
        + "</ul><!-- BEGIN: footer -->{TEXT}<!-- END: footer --><script>var o = {a: 1};</script>"
        + "<!-- END: main --></html>"));

    tpl.assign("TEXT", "one");
    tpl.assign("URL", "fm://one");
    // link is parsed before its item, so it lands only in the first item. The second item is
    // parsed with TEXT "two" and no new link, so it renders without one.
    tpl.parse("main.item.link");
    tpl.parse("main.item");
    tpl.assign("TEXT", "two");
    tpl.parse("main.item");
    tpl.assign("TITLE", "List");
    tpl.parse("main");

    assertEquals("<html><h1>List</h1><ul><li>one <a href=\"fm://one\">go</a></li><li>two</li></ul>"
        + "<script>var o = {a: 1};</script></html>", tpl.out());
  }

  @Test(expected = IOException.class)
  public void rejectsAnEndThatClosesTheWrongBlock() throws IOException {
    // An END that names main while item is still open cannot match, so the constructor throws
    // IOException.
    new Template(new StringReader("<!-- BEGIN: main --><!-- BEGIN: item --><!-- END: main -->"));
  }
}
