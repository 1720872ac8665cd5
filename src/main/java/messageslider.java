/*
 * Runs a message slider applet that shows each "text"N parameter as a pre-rendered panel and
 * slides the next panel over the current one. init reads every parameter and draws a normal and a
 * hover image per message through typer, then run loops forever, waiting each message's delay and
 * moving offsets step by step. update composites the outgoing and incoming images at those offsets
 * into displayImage, which paint copies. The mouse handlers map the pointer to a message with
 * updatePosition, which drives the hover colour, status text, cursor and link-following. The ready
 * flag keeps every handler idle until init finishes.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.StringTokenizer;

public class messageslider extends Applet implements Runnable 
{
 String target_frame = "";
 String info = "";

 Thread runner;
 String custom_effects,effects,regcode,currentText = "";
 String hAlign[],vAlign[],links[],statusMessages[];
 Image normalImages[],hoverImages[],offscreenImage,displayImage;
 Graphics offscreenGraphics, textGraphics, displayGraphics;
 /**
  * i is also the message index that typer reads, so callers set it before calling typer. state
  * stays 0 or becomes 1 in init, and becomes 2 once run starts.
  */
 int i,j,state,lastHovered = -1,count,width,height,current = 1;
 int step = 2,offsetX,edgeX,edgeY,offsetY,hovered,effectCount;
 int effect = 3,effectIndex = 1,customEffectIds[],inside,stepPeriod,mouseX,mouseY;
 boolean moving = false,registered = false,ready = false;
 URL url;
 int delays[],xoffset[],yoffset[],hasLink[],lineCounts[],maxAscent[],maxDescent[],textY[],ysize[],yspace[];
 StringTokenizer paramTokens,listTokens;
 FontMetrics fm[];
 Font fonts[];
 Color bgColors[],textColors[],borderColors[],hoverColors[];
 String texts[];
 Image textImage;
 Frame f;
 Container cn;

 // *************************************

 public void init() 
 {
  width = -1;
  height = -1;
  ready = false;
  offsetX = 0;
  offsetY = 0;

  // *********************************************
  // this section search for applet parameters

  i = 1;
  // Counts consecutive "text"N parameters from 1. With text1 to text3 present, the lookup of text4
  // returns null, i drops back to 3 and count becomes 3. Numbering stops at the first gap.
  do
  {
   currentText = getParameter("text"+ i);
   if (currentText==null)
   {
    i=i-1;
    if (i<0) i=0;
    break;
   }
   i=i+1;
  }
  while (true);

  // *********************************************
  // creating arrays based on the number of messages to display

  count=i;
  // Arrays are sized count+1 and indexed 1..count. Slot 0 keeps defaults, so hasLink[0] is 0 and a
  // hovered value of 0 never counts as a link.
  bgColors = new Color[count+1];
  textColors = new Color[count+1];
  borderColors = new Color[count+1];
  hoverColors = new Color[count+1];
  texts = new String[count+1];
  hAlign = new String[count+1];
  vAlign = new String[count+1];
  links = new String[count+1];
  statusMessages = new String[count+1];
  yspace = new int [count+1];
  xoffset = new int [count+1];
  yoffset = new int [count+1];
  hasLink = new int [count+1];
  fonts = new Font[count+1];
  lineCounts = new int [count+1];
  ysize = new int [count+1];
  textY = new int [count+1];
  maxAscent = new int [count+1];
  maxDescent = new int [count+1];
  fm = new FontMetrics[count+1];
  normalImages = new Image[count+1];
  hoverImages = new Image[count+1];
  delays = new int [count+1];

  String s1 ="";
  String sizeParam = "";

  //****************************************************
  // info parameter test
  info = getParameter("info");

  // A missing or different info value sets state 1, which makes typer draw an error text instead
  // of each message.
  if (info != null) 
  { 
   if (!info.equals("Applet by Example Author,applets.example"))
   {
    state=1;
   }
  }
  else
  {
   state=1;
  }

  // obtaining each message parameters from the html page
  for (i=1;i<=count;i++)
  {
   texts[i] = getParameter("text"+ i);
   links[i] = getParameter("link"+ i);
   statusMessages[i] = getParameter("status_bar_msg"+ i);
   s1 = getParameter("font"+ i);
   // The font parameter holds four comma-separated values: font name, style number, point size and
   // the extra pixel gap between lines. Too few tokens throws here.
   paramTokens = new StringTokenizer(s1, ",");
   fonts[i] = new Font(paramTokens.nextToken(),Integer.parseInt(paramTokens.nextToken()),Integer.parseInt(paramTokens.nextToken()));
   yspace[i] = Integer.parseInt(paramTokens.nextToken());
   
   fm[i] = getFontMetrics(fonts[i]);
  
   s1 = getParameter("color"+ i);
   paramTokens = new StringTokenizer(s1, ",");
   // Colours are hex RGB, such as ff0000, in the order background, text, hover text and border. A
   // token that does not parse gets white for the background and black for the others.
   bgColors[i] = new Color( parseIntOr(paramTokens.nextToken(),16,0xffffff) );
   textColors[i] = new Color( parseIntOr(paramTokens.nextToken(),16,0) );
   hoverColors[i] = new Color( parseIntOr(paramTokens.nextToken(),16,0) );
   borderColors[i] = new Color( parseIntOr(paramTokens.nextToken(),16,0) );
   s1 = getParameter("text_align_valign"+ i);
   if (s1==null) s1="center,center";
   if (s1.equals("")) s1="center,center";
   paramTokens = new StringTokenizer(s1, ",");
   hAlign[i] = paramTokens.nextToken();
   vAlign[i] = paramTokens.nextToken();
   s1 = getParameter("offset" + i);
   if (s1==null) s1="0,0";
   if (s1.equals("")) s1="0,0";
   paramTokens = new StringTokenizer(s1, ",");
   xoffset[i] = parseIntOr(paramTokens.nextToken(), 10, 0);
   yoffset[i] = parseIntOr(paramTokens.nextToken(), 10, 0);
   delays[i] = parseIntOr(getParameter("delay" + i), 10, 2000);
   if (links[i] == null)
   {
    hasLink[i] = 0;
   }
   else
   {
    hasLink[i] = 1;
    // An empty or single-space link counts as no link, so the message never shows the hover colour
    // or the hand cursor.
    if (links[i].equals("") || links[i].equals(" ") )
    {
     hasLink[i] = 0;
    }
   }
  } 

  for (i=1;i<=count;i++)
  {
   // A '#' splits a message into lines. Three lines with ascent 12, descent 3 and yspace 2 give
   // ysize 3*15 + 2*2 = 49 pixels.
   listTokens = new StringTokenizer(texts[i], "#");
   lineCounts[i] = listTokens.countTokens();
   maxAscent[i] = fm[i].getAscent();
   maxDescent[i] = fm[i].getDescent();
   ysize[i] = lineCounts[i]*(maxAscent[i] + maxDescent[i]) + (lineCounts[i]-1) * yspace[i];
  }

  show();
  
  boolean found_custwidth = true;
  sizeParam = getParameter("applet_width");
  // Custom size is used only when both applet_width and applet_height are non-blank. A value that
  // does not parse falls back to the applet's own size.
  if (sizeParam == null || sizeParam.trim().equals("")) found_custwidth = false;
  sizeParam = getParameter("applet_height");
  if (sizeParam == null || sizeParam.trim().equals("")) found_custwidth = false;
  try
  {
   if (found_custwidth)
    {
     width = Integer.parseInt(getParameter("applet_width"),10);
     height = Integer.parseInt(getParameter("applet_height"),10);
    }
   else
    {
     width = size().width;
     height = size().height;
    }
  }
  catch(Exception e) 
  {
   width = size().width;
   height = size().height;
  }
  
  textImage = createImage(width,height);
  
  textGraphics = textImage.getGraphics();

  displayImage = createImage(width,height);
  displayGraphics = displayImage.getGraphics();

  // pre-render a normal and a hover image for each message
  for (i=1;i<=count;i++)
  {
   // Each message is drawn twice into the shared textImage and copied out: once in the text colour
   // and once in the hover colour. The border is drawn over the edges each time. Only the text
   // colour differs between the two images.
   textGraphics.setFont(fonts[i]);
   textGraphics.setColor(bgColors[i]);
   textGraphics.fillRect(0,0,width,height);
   textGraphics.setColor(textColors[i]);
   typer();
   textGraphics.setColor(borderColors[i]);
   textGraphics.drawRect(0,0,width-1,height-1);

   normalImages[i] = createImage(width,height);
   Graphics normalGraphics = normalImages[i].getGraphics();
   normalGraphics.drawImage(textImage, 0, 0, null);

   textGraphics.setColor(bgColors[i]);
   textGraphics.fillRect(0,0,width,height);
   textGraphics.setColor(hoverColors[i]);
   typer();
   textGraphics.setColor(borderColors[i]);
   textGraphics.drawRect(0,0,width-1,height-1);

   hoverImages[i] = createImage(width,height);
   Graphics hoverGraphics = hoverImages[i].getGraphics();
   hoverGraphics.drawImage(textImage, 0, 0, null);

   hoverGraphics.dispose();
   normalGraphics.dispose();
  }

  textGraphics.dispose();

  // obtaining slide effect settings
  s1 = getParameter("step_period");
  // stepPeriod is the pause in ms between slide steps and step is the pixels moved per step. Both
  // default to 20.
  stepPeriod = parseIntOr(s1, 10, 20);  
  s1 = getParameter("step");
  step = parseIntOr(s1, 10, 20);

  customEffectIds = new int[100];
  
  effects = getParameter("effects");
  if (effects==null) effects="random";
  if (effects.equals("random")==false && effects.equals("custom")==false) effects="random";
  if(effects.equals("custom"))
  {
   custom_effects = getParameter("custom_effects");
   // A missing or empty list is read as "3": every slide comes in from the top.
   if (custom_effects == null || custom_effects.equals("")) custom_effects = "3";
   i = 1;
   listTokens = new StringTokenizer(custom_effects, ",");
   // Each comma-separated id picks a slide direction for successive transitions. A token that does
   // not parse becomes 3. effectCount ends as the number of ids read.
   while (listTokens.hasMoreTokens())
   {
    try
    {
     customEffectIds[i] = Integer.parseInt(listTokens.nextToken());
    }
    catch(Exception e)
    {
     customEffectIds[i] = 3;
    }
    i = i+1;
   }
   effectCount = i-1;
  }
  
  regcode = getParameter("regcode");
  if (regcode != null)
  {
   if (regcode.equals("REGCODE_PLACEHOLDER_1") || regcode.equals("REGCODE_PLACEHOLDER_2")) 
   {
    registered = true;
   }
  }
  
  // obtaining the target frame parameter
  target_frame = getParameter("target_frame");
  
  // Creating an offscreen buffer

  
  System.gc();
  
  offscreenImage = createImage(width,height);
  offscreenGraphics = offscreenImage.getGraphics();
  offscreenGraphics.clipRect(0, 0, width, height);

  // The first message is shown before the thread starts, and clipping keeps later drawing inside
  // the applet area.
  displayGraphics.drawImage(normalImages[1],0,0,null);
  
  displayGraphics.clipRect(0, 0, width, height);
  current = 1;
  effect =2;
  cn=getParent();
  // Walks up the container chain to the enclosing Frame, whose cursor setFrameCursor changes.
  do 
  {
   if (cn instanceof Frame) 
   {
    break;
   } 
   cn = cn.getParent();
  } while (true);
  
  f = (Frame)cn;
  

  ready = true;
 }

 //-----------------------------------------------------------------

 public void typer() 
 {
  // Positions and draws every line of message i with the current colour. textY[i] is reset on each
  // call, so normal and hover drawings come out identical apart from colour.
  textY[i] = yoffset[i];

  if (vAlign[i] != null)
  {
   // Vertical alignment applies only when the text block is shorter than the applet. Otherwise the
   // text starts at yoffset. With height 100, yoffset 10 and ysize 49, center gives (90-49)/2+10 =
   // 30, while bottom gives 51 and ignores yoffset.
   if (ysize[i] < height)
   {
    if (vAlign[i].equals("center") )
    {
     textY[i] = ((height - yoffset[i])-ysize[i])/2+yoffset[i];
    }

    if (vAlign[i].equals("bottom") )
    {
     textY[i] = height - ysize[i];
    }
   }
  }

  String line = "";
  listTokens = new StringTokenizer(texts[i], "#");

  for (j=1;j<=lineCounts[i];j++)
  {
   int lineX = xoffset[i];
   line = listTokens.nextToken();

   // textY holds the top of the line, so adding the ascent gives the baseline drawString needs.
   textY[i] = textY[i] + maxAscent[i];

   if (hAlign[i] != null)
   {
    int lineWidth = fm[i].stringWidth(line);

    // Centering a line that fits keeps the offset: width 200, xoffset 0 and line width 120 give x
    // = 40. A wider line is centered on the full width, and "right" ignores xoffset in both cases.
    if (lineWidth <= width)
    {

     if (hAlign[i].equals("center") )
      {
       lineX = ((width - xoffset[i])-lineWidth)/2+xoffset[i];
      }
    }
    else
    {

     if (hAlign[i].equals("center") )
      {
       lineX = (width-lineWidth)/2;
      }
    }

    if (hAlign[i].equals("right") )
    {
     lineX = width - lineWidth;
    }
   }

   if (state == 1)
    {
     textGraphics.drawString("info parameter error!", lineX, textY[i]);
    }
   else
    {
     textGraphics.drawString(line, lineX, textY[i]);
    }

   // Moves past the descent plus the configured gap, so the next line's top matches the ysize
   // computation.
   textY[i] = textY[i] + maxDescent[i] + yspace[i];
  }
 }

 //************************************************************

 public int parseIntOr(String s, int radix, int defInt)
  {
   int val = 0;
   try
    {
     // Any exception, including a null string, yields defInt, so a missing parameter simply takes
     // the default.
     val = Integer.parseInt(s, radix);
    }
   catch(Exception e)
    {
     val = defInt;
    }

   return val;
  }

 //------------------------------------------------------------

 public void updateStatus()
  {
   if (ready ==false) return;
   if (inside==1)
   {
    // Without a matching regcode a fixed notice replaces the message's own status text. The cursor
    // still follows whether the hovered message has a link.
    if (!registered)
    {
    showStatus("  Unregistered MessageSlider Java applet. http://applets.example/");
    }
    else if(statusMessages[hovered] != null)
    {
    showStatus(statusMessages[hovered]);
    }
   if (hasLink[hovered] == 0)
    {
    setFrameCursor(Frame.DEFAULT_CURSOR);
    }
   else
    {
    setFrameCursor(Frame.HAND_CURSOR);
    }
   }
  }

 //************************************

 public void setFrameCursor(int c)
  {
   f.setCursor(c);
  }

 //************************************

 public boolean mouseMove(Event e, int x, int y)
 {
  if (ready == false) return true;
  if (state == 2)
  {
  inside=1;
  mouseX=x;
  mouseY=y;
  updatePosition();
  updateStatus();
  // Repaints only when the pointer crosses to another message, so the hover image switches without
  // redrawing on every move.
  if (lastHovered!=hovered)
   {
    lastHovered = hovered;
    repaint();
   }
  }

  return true;
 }

 //-------------------------------------------

 public void updatePosition()
  {
   if (ready==false) return;
   // Decides whether the pointer is over the incoming message (current) or the outgoing one
   // (current-1, or count when current is 1). For effects 1 and 3 the new image lies before edgeX
   // or edgeY. For effects 2 and 4 it starts at offsetX or offsetY. When a slide ends the offsets
   // are 0, so every point maps to current.
   switch (effect)
   {
    case 1:
     {
      if (mouseX < edgeX)
      {
       hovered = current;
      }
      else
      {
       if (current >= 2)
       {
        hovered = current-1;
       }
       else if (current == 1)
       {
        hovered = count;
       }
      }

      break;
     }

    case 2:
     {
      if (offsetX <= mouseX)
      {
       hovered = current;
      }
      else
      {
       if (current >= 2)
       {
        hovered = current-1;
       }
       else if (current == 1)
       {
        hovered = count;
       }
      }
      break;
     }

    case 3:
     {
      if (mouseY < edgeY)
      {
       hovered = current;
      }
      else
      {
       if (current >= 2)
       {
        hovered = current-1;
       }
       else if (current == 1)
       {
        hovered = count;
       }
      }

      break;
     }

    case 4:
     {
      if (offsetY <= mouseY)
      {
       hovered = current;
      }
      else
      {
       if (current >= 2)
       {
        hovered = current-1;
       }
       else if (current == 1)
       {
        hovered = count;
       }
      }
      break;
     }
   }
   return;
  }

 //************************************************************

 public boolean mouseEnter(Event e, int x, int y) 
 {
  if (ready==false) return true;
  if (state == 2)
  {
  inside=1;
  repaint();
  }
  return true;
 }

 //************************************************************

 public boolean mouseExit(Event e, int x, int y) 
 {
  if (ready==false) return true;
  inside=0;
  // Clears the status text and cursor, and repaints so a hovered message returns to its normal
  // colour.
  showStatus("");
  setFrameCursor(Frame.DEFAULT_CURSOR);
  repaint();
  return true;
 }
 //************************************************************

 public boolean mouseUp(Event e, int x, int y) 
 {
  if (ready==false) return true;
  // A click follows the link of the message under the pointer, as the hover colour does.
  if( hasLink[hovered] == 0 ) return true;
  try
   {
    if( links[hovered].startsWith("http://") )
     {
      url = new URL(links[hovered]);
     }
    else
     {
      url = new URL(getCodeBase(), links[hovered]);
     }
   }
  catch (Exception urlerr) 
  {
   return true;
  }
  getAppletContext().showDocument(url, target_frame);
 
  return true;
 }
 //************************************************************

public void update(Graphics g) 
 {
  if (ready==false) return;
  // Draws the outgoing message at the edge position and then the incoming one at the offsets, on
  // top of it. The hover image is used only for a linked message that is inside and hovered. The
  // frame is built offscreen and copied into displayImage, so paint always shows a complete frame.
  if ( state==2)
  {
   if (current >= 2)
    {
     if (hasLink[current-1]==1 && inside == 1 && hovered == current-1)
      {
       offscreenGraphics.drawImage(hoverImages[current-1], edgeX, edgeY, null);
      }
     else
     {
      offscreenGraphics.drawImage(normalImages[current-1], edgeX, edgeY, null);
     }
    }
   else
    {
     if (hasLink[count]==1&& inside == 1 && hovered == count)
      {
       offscreenGraphics.drawImage(hoverImages[count], edgeX, edgeY, null);
      }
     else
     {
      offscreenGraphics.drawImage(normalImages[count], edgeX, edgeY, null);
     }
    }

   if (hasLink[current]==1&& inside == 1 && hovered == current)
    {
     offscreenGraphics.drawImage(hoverImages[current], offsetX, offsetY, null);
    }
    else
    {
     offscreenGraphics.drawImage(normalImages[current], offsetX, offsetY, null);
    }

  displayGraphics.drawImage(offscreenImage, 0, 0, null);
  }
 paint(g);
 }

 //************************************************************

 public void paint(Graphics g) 
 {
  if (ready==false) return;
  g.drawImage(displayImage, 0, 0, this);
 }
 //************************************************************

 public void start() 
 {
  // A new Thread is created when none exists or the previous one has ended, because a Thread
  // cannot be started twice.
  if (runner == null) 
  {
   runner = new Thread(this);
  } 
  else if (!runner.isAlive()) 
  {
   runner = new Thread(this);
  }
 
  runner.start();
 }
 //************************************************************

 public void stop() 
 {
  if (runner != null) 
  {
   runner.stop();
   runner = null;
  }
 }
 //************************************************************

 public void destroy() 
 {
  runner = null;
 }
 //************************************************************

 public void run()
 {
  offsetX = 0;
  offsetY = 0;
  current = 1;

  effectIndex = 0;
  // Setting state 2 here enables mouse handling and compositing only after init has rendered every
  // image.
  state = 2;
  repaint();

  while(true) 
  {
   try 
   {
    // delays[current] is how long message current stays fully shown before the next slide, 2000 ms
    // by default.
    Thread.sleep(delays[current]);
   } 
   catch (InterruptedException e) 
   {
   }
   
   if (effects.equals("random"))
   {
    // Math.random()*4+1 lies in [1,5), so the cast gives 1 to 4. The clamp keeps 4 as the upper
    // bound.
    effect = (int) (Math.random() * 4 + 1);
    if (effect > 4) effect = 4;
   }
   
   if(effects.equals("custom"))
   {
    // effectIndex starts at 0 in run, so the first slide uses customEffectIds[1] and the list then
    // repeats in order.
    effectIndex = effectIndex + 1;
    if (effectIndex > effectCount)
    {
     effectIndex = 1;
    }
    effect = customEffectIds[effectIndex];
   }

   current = current + 1;
   if (current > count)
   {
    current = 1;
   }

   // Each effect starts the new image a full panel away: 1 from the left, 2 from the right, 3 from
   // above and 4 from below. The vertical effects start one step closer.
   switch (effect)
   {
    case 1:
     {
      offsetX = -1*width;
      offsetY =0;
      break;
     }

    case 2:
     {
      offsetX = width;
      offsetY =0;
      break;
     }
 
    case 3:
    {
     offsetX = 0;
     offsetY = -1*height+step;
     break;
    }

    case 4:
    {
     offsetX = 0;
     offsetY = height-step;
     break;
    }
   }

   moving = true;

   do
   {
    updatePosition();
    updateStatus();
    
    try 
    {
     Thread.sleep(stepPeriod);
    } 
    catch (InterruptedException e) 
    {

    }
   
   
   // Moves the new image by step toward 0 and clamps it there to end the slide. The edge is the
   // old image's position, one panel width or height away. With width 200 and step 20, effect 1
   // goes -180, -160 and so on, reaching 0 after 10 steps.
   switch (effect)
   {
    case 1:
     {
      offsetX = offsetX + step;
      if (offsetX >= 0)
      {
      offsetX = 0;
      moving = false;
      }

      edgeX = offsetX + width;
      edgeY = 0;
      break;
     }

    case 2:
     {
      offsetX = offsetX - step;
      if (offsetX <= 0)
      {
      offsetX = 0;
      moving = false;
      }

      edgeX = offsetX - width;
      edgeY = 0;
      break;
     }

    case 3:
     {
      offsetY = offsetY + step;

      if (offsetY >= 0)
      {
      offsetY = 0;
      moving = false;
      }

      edgeY = offsetY + height;
      edgeX = 0;
      break;
     }

    case 4:
     {
      offsetY = offsetY - step;
      if (offsetY <= 0)
      {
      offsetY = 0;
      moving = false;
      }

      edgeY = offsetY - height;
      edgeX = 0;
      break;
     }
   }

   repaint();
   } 
   while (moving);
  }
 }
}
