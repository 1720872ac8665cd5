/*
 * Drives messageslider applets as a browser host would and checks their images, timing, mouse
 * handling and parameter fallbacks. open answers getParameter from a name/value map built by page.
 * It records showStatus and showDocument calls into lists shared by every applet in a test. It
 * then puts the applet in a 200x60 Frame and calls init. Tests either read the applet's fields
 * right after init, or call start and poll fields such as current, state and effect from the test
 * thread through waitFor and watch. close stops each applet and disposes each frame that open
 * registered.
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import static org.junit.Assert.*;

/**
 * Plays the host's part: hands in the params, records showStatus and showDocument, holds the
 * applet in a Frame and calls what the host calls.
 */
public class messagesliderTest
{
 /**
  * Filled by the proxy handler of every applet opened in the test, which is why the click test
  * clears documents between calls.
  */
 List<String> statuses = new ArrayList<>(), documents = new ArrayList<>();
 List<messageslider> applets = new ArrayList<>();
 List<Frame> frames = new ArrayList<>();

 /**
  * Returns a flat name, value, name, value array with 1-based message suffixes. Because open puts
  * these into a HashMap in order, an entry in extra replaces the default of the same name: page(2,
  * "text1", "Ab#Cd") gives text1 the value Ab#Cd, not M1.
  */
 String[] page(int messages, String... extra)
 {
  List<String> p = new ArrayList<>(List.of("info", "Applet by Example Author,applets.example"));
  for (int n = 1; n <= messages; n++)
  {
   // As the show test checks, the four colours are background, text, hover text and border.
   Collections.addAll(p, "text" + n, "M" + n, "font" + n, "SansSerif,0,12,0", "color" + n, "000080,ffffff,ff0000,00ff00");
  }
  Collections.addAll(p, extra);
  return p.toArray(new String[0]);
 }

 /**
  * params must have even length. A null value is stored, so getParameter returns null just as for
  * a missing name.
  */
 messageslider open(String... params) throws Exception
 {
  Map<String,String> p = new HashMap<>();
  for (int k = 0; k < params.length; k += 2) p.put(params[k], params[k+1]);
  URL base = new URL("file:/base/");
  // One proxy serves as both stub and context: getAppletContext returns the proxy itself, so
  // status and document calls reach the same lists. Methods returning boolean get false, since
  // returning null for a primitive return type would throw on unboxing.
  Object host = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class, AppletContext.class}, (proxy, m, args) ->
  {
   switch (m.getName())
   {
    case "getParameter": return p.get(args[0]);
    case "getCodeBase": return base;
    case "getAppletContext": return proxy;
    case "showStatus": statuses.add((String)args[0]); return null;
    // Stored as "url target"; a missing target prints as null.
    case "showDocument": documents.add(args[0] + " " + args[1]); return null;
    default: return m.getReturnType() == boolean.class ? false : null;
   }
  });
  messageslider a = new messageslider();
  a.setStub((AppletStub)host);
  // The null layout keeps the bounds set below. addNotify makes the frame displayable without
  // showing it, before init runs; with 200x60 bounds the default image size is 200x60.
  Frame f = new Frame();
  frames.add(f);
  f.setLayout(null);
  f.add(a);
  a.setBounds(0, 0, 200, 60);
  f.addNotify();
  a.init();
  applets.add(a);
  return a;
 }

 @After
 public void close()
 {
  for (messageslider a : applets) a.stop();
  for (Frame f : frames) f.dispose();
 }

 /**
  * Polls up to 500 times at 10 ms, about five seconds, then asserts once more so a timeout fails
  * the test.
  */
 static void waitFor(BooleanSupplier c) throws InterruptedException
 {
  for (int t = 0; t < 500 && !c.getAsBoolean(); t++) Thread.sleep(10);
  assertTrue(c.getAsBoolean());
 }

 // the box around every pixel of one colour, or null
 static Rectangle box(Image i, int rgb)
 {
  BufferedImage b = (BufferedImage)i;
  Rectangle r = null;
  for (int y = 0; y < b.getHeight(); y++)
  {
   for (int x = 0; x < b.getWidth(); x++)
   {
    // The alpha byte is masked off so rgb is compared as plain 0xRRGGBB.
    if ((b.getRGB(x, y) & 0xffffff) != rgb) continue;
    if (r == null) r = new Rectangle(x, y, 1, 1);
    else r.add(new Rectangle(x, y, 1, 1));
   }
  }
  return r;
 }

 static int[] pixels(Image i)
 {
  BufferedImage b = (BufferedImage)i;
  // Row-major ARGB values, used to compare two images pixel by pixel.
  return b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth());
 }

 // "current effect" at each change of message
 static String watch(messageslider a, int changes) throws InterruptedException
 {
  // last starts at 1 because a run begins on message 1, so only moves away from it count. Each
  // change adds "current effect". Polling every 2 ms can miss a change shorter than that. After
  // five seconds fewer pairs are returned and the caller's string check fails.
  String seen = "";
  int last = 1;
  long end = System.currentTimeMillis() + 5000;
  while (changes > 0 && System.currentTimeMillis() < end)
  {
   if (a.current != last)
   {
    last = a.current;
    seen += " " + last + " " + a.effect;
    changes--;
   }
   Thread.sleep(2);
  }
  return seen.trim();
 }

 @Test
 public void show_drawsEveryLineInItsColoursAndPlace() throws Exception
 {
  messageslider a = open(page(2, "text1", "Ab#Cd", "text_align_valign2", "left,top", "offset2", "10,5"));
  BufferedImage normal = (BufferedImage)a.normalImages[1];
  // A one-pixel border in the fourth colour, then the background in the first.
  assertEquals(0x00ff00, normal.getRGB(0, 0) & 0xffffff);
  assertEquals(0x000080, normal.getRGB(1, 1) & 0xffffff);
  Rectangle text = box(normal, 0xffffff);
  // The hover image draws the same text box in the third colour, with no text-coloured pixels
  // left.
  assertEquals(text, box(a.hoverImages[1], 0xff0000));
  assertNull(box(a.hoverImages[1], 0xffffff));
  // '#' splits the text into two lines, so the box is taller than one line.
  assertTrue(text.height > a.fm[1].getHeight());
  // Centred: left and right margins match within 2 pixels, top and bottom within 4.
  assertEquals(200 - text.x - text.width, text.x, 2);
  assertEquals(60 - text.y - text.height, text.y, 4);
  Rectangle topLeft = box(a.normalImages[2], 0xffffff);
  // Left, top with offset 10,5; x allows for glyph side bearing.
  assertTrue(topLeft.x >= 10 && topLeft.x <= 12);
  assertTrue(topLeft.y >= 5 && topLeft.y < 5 + a.maxAscent[2]);
 }

 @Test
 public void slide_bringsMessagesInOrderAfterTheirDelaysWithTheCustomEffects() throws Exception
 {
  messageslider a = open(page(3, "delay1", "300", "delay2", "50", "delay3", "50", "step", "500", "step_period", "5", "effects", "custom", "custom_effects", "4,1"));
  long t0 = System.currentTimeMillis();
  a.start();
  // Messages 2, 3, 1, 2 arrive with custom effects 4, 1, 4, 1, so the list repeats.
  assertEquals("2 4 3 1 1 4 2 1", watch(a, 4));
  assertTrue(System.currentTimeMillis() - t0 >= 700);
 }

 @Test
 public void slide_withoutCustomList_comesFromTheTopAndKeepsCycling() throws Exception
 {
  messageslider a = open(page(2, "delay1", "50", "delay2", "50", "step", "500", "step_period", "5", "effects", "custom"));
  a.start();
  // Without custom_effects every change uses effect 3.
  assertEquals("2 3 1 3 2 3", watch(a, 3));
  assertEquals(3, open(page(1, "effects", "custom", "custom_effects", "")).customEffectIds[1]);
 }

 @Test
 public void hover_overALinkedMessage_showsHoverImageHandAndNotice() throws Exception
 {
  // delay1 of 60000 keeps message 1 standing while the pointer is moved.
  messageslider a = open(page(1, "link1", "x.html", "status_bar_msg1", "go", "delay1", "60000"));
  a.start();
  waitFor(() -> a.state == 2);
  a.mouseMove(null, 50, 30);
  BufferedImage shown = new BufferedImage(200, 60, BufferedImage.TYPE_INT_RGB);
  a.update(shown.getGraphics());
  assertNotNull(box(shown, 0xff0000));
  assertEquals(Cursor.HAND_CURSOR, frames.get(0).getCursor().getType());
  // The status shows this fixed notice instead of status_bar_msg1.
  assertEquals("  Unregistered MessageSlider Java applet. http://applets.example/", statuses.get(statuses.size()-1));
  // x 250 lies outside the 200-pixel width, so this counts as leaving the applet.
  a.mouseExit(null, 250, 30);
  assertEquals("", statuses.get(statuses.size()-1));
  assertEquals(Cursor.DEFAULT_CURSOR, frames.get(0).getCursor().getType());
 }

 List<String> click(String link) throws Exception
 {
  messageslider a = open(page(1, "link1", link, "target_frame", "_top", "delay1", "60000"));
  a.start();
  waitFor(() -> a.state == 2);
  a.mouseMove(null, 50, 30);
  a.mouseUp(null, 50, 30);
  return documents;
 }

 @Test
 public void click_opensAbsoluteAsGivenAndRelativeAgainstTheCodeBase() throws Exception
 {
  // Absolute links pass unchanged and relative ones resolve against file:/base/. Blank and null
  // links record nothing; the last call needs no clear because nothing was added.
  assertEquals("[http://example.com/a.html _top]", click("http://example.com/a.html").toString());
  documents.clear();
  assertEquals("[file:/base/b.html _top]", click("b.html").toString());
  documents.clear();
  assertEquals("[]", click(" ").toString());
  assertEquals("[]", click(null).toString());
 }

 @Test
 public void click_duringASlide_followsTheMessageUnderThePointer() throws Exception
 {
  // step 1 with step_period 50 makes the slide slow enough to click during it. No target_frame is
  // given, so the target is recorded as null.
  messageslider a = open(page(2, "link1", "one.html", "link2", "two.html", "delay1", "50", "effects", "custom", "custom_effects", "1", "step", "1", "step_period", "50"));
  a.start();
  waitFor(() -> a.current == 2 && a.edgeX > 20);
  // By the expected result, x 190 still hits message 1 while x 5 hits the incoming message 2.
  a.mouseMove(null, 190, 30);
  a.mouseUp(null, 190, 30);
  a.mouseMove(null, 5, 30);
  a.mouseUp(null, 5, 30);
  assertEquals("[file:/base/one.html null, file:/base/two.html null]", documents.toString());
 }

 @Test
 public void creditLine_wrongOrMissing_drawsTheErrorTextOnEveryLine() throws Exception
 {
  // left-aligned, since a centred line is placed by the width of the text it replaces
  int[] error = pixels(open(page(1, "text1", "info parameter error!#info parameter error!", "text_align_valign1", "left,top")).normalImages[1]);
  // Both a wrong and a missing info value must give exactly the pixels of the error text.
  assertArrayEquals(error, pixels(open(page(1, "text1", "Hi#there", "text_align_valign1", "left,top", "info", "wrong")).normalImages[1]));
  assertArrayEquals(error, pixels(open(page(1, "text1", "Hi#there", "text_align_valign1", "left,top", "info", null)).normalImages[1]));
 }

 @Test
 public void size_setOnlyByBothNumericParams() throws Exception
 {
  // Only two numeric values resize the images; otherwise the 200-pixel bounds apply.
  Image both = open(page(1, "applet_width", "100", "applet_height", "30")).normalImages[1];
  assertEquals("100x30", both.getWidth(null) + "x" + both.getHeight(null));
  assertEquals(200, open(page(1, "applet_width", "100")).normalImages[1].getWidth(null));
  assertEquals(200, open(page(1, "applet_width", "100", "applet_height", "x")).normalImages[1].getWidth(null));
 }

 @Test
 public void stopEndsTheThread_startBeginsAgainFromMessageOne() throws Exception
 {
  // delay2 of 60000 keeps message 2 showing, so returning to 1 can only come from restarting.
  messageslider a = open(page(2, "delay1", "300", "delay2", "60000", "step", "500", "step_period", "5"));
  a.start();
  Thread first = a.runner;
  waitFor(() -> a.current == 2);
  a.stop();
  // The thread must end within two seconds of stop.
  first.join(2000);
  assertFalse(first.isAlive());
  a.start();
  waitFor(() -> a.current == 1);
 }

 @Test
 public void messageParams_fallBackWhenMissingOrBad() throws Exception
 {
  // Expected fallbacks: delay 2000 ms, white background, black text and border, bad offset parts
  // 0, empty alignment center, and step 20 for "fast" and for the missing step_period.
  messageslider a = open(page(2, "delay1", "soon", "color1", "zz,yy,ff0000,qq", "offset1", "x,7", "text_align_valign1", "", "step", "fast"));
  assertEquals(2000, a.delays[1]);
  assertEquals(Color.white, a.bgColors[1]);
  assertEquals(Color.black, a.textColors[1]);
  assertEquals(Color.black, a.borderColors[1]);
  assertEquals("0 7 0 0", a.xoffset[1] + " " + a.yoffset[1] + " " + a.xoffset[2] + " " + a.yoffset[2]);
  assertEquals("center center center center", a.hAlign[1] + " " + a.vAlign[1] + " " + a.hAlign[2] + " " + a.vAlign[2]);
  assertEquals(20, a.step);
  assertEquals(20, a.stepPeriod);
 }

 @Test
 public void effectParams_badIdBecomesThree_unknownModeBecomesRandom() throws Exception
 {
  // "2,x" gives two entries, with x replaced by 3; an unknown mode becomes random.
  messageslider a = open(page(1, "effects", "custom", "custom_effects", "2,x"));
  assertEquals(2, a.effectCount);
  assertEquals(2, a.customEffectIds[1]);
  assertEquals(3, a.customEffectIds[2]);
  assertEquals("random", open(page(1, "effects", "zigzag")).effects);
 }
}
