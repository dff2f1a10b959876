/*
 * Provides two text widgets that share one font: a scrolling multi-line box and a one-line
 * marquee. For the box, setText or setStyledText stores the text and marks its position unset, and
 * the scroll calls move it a line at a time. paintLines then lays out and wraps the characters
 * each frame and records whether scrolling either way is possible. For the marquee, setMessage
 * starts a message, and each paint call slides it left until finished turns true. getInstance
 * lazily creates one shared panel, though the constructor stays public.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel
{
	private static TextPanel instance;
	public static TextPanel getInstance()
	{
		if (instance==null)
		{
			instance = new TextPanel();
		}
		return instance;		
	}

	public TextPanel()
	{
		// The default line height adds 2 px of spacing; setStyledText uses the bare font height
		// instead.
		lineHeight = font.getHeight()+2;
		width      = 0;
		height     = 0;
		// -500 marks an unset position. The next paintLines replaces it with top, or with top+5
		// when a pointer is drawn.
		y          = -500;
		text        = " ";
		finished   = true;
		color      = 0xFA6615;
	}

	private int  lineHeight;
	private int  width;
	private int  height;
	private int  y;
	public boolean finished;
	private Font font  = Font.getDefaultFont();
	private String text;
	private boolean hasMore = false;			//用于指明是否可以向下滚动
	private boolean canScrollUp = false;
	private int  color;
	private int  length;
	private static byte scrollStep = 1;


	public final void setStyledText(String _text, int c, Font f)
	{
		text = _text;
		length = text.length();
		font = f;
		lineHeight = font.getHeight();
		color = c;
		y = -500;
	}

	public final void setText(String _text)
	{
		text = _text;
		length = text.length();
		y = -500;
	}

	public final void scrollUp()
	{
		if (canScrollUp)
		{
			y += scrollStep*lineHeight;
		}
	}

	public final void scrollDown()
	{
		if (hasMore)
		{
			y -= scrollStep*lineHeight;
			// Moving past -500 resets y to 0.
			if (y < -500)
			{
				y = 0;
			}
		}
	}

	public final void autoScroll()
	{
		y--;
		if (y < -500)
		{
			y = 0;
		}
	}

	/**
	 * Characters on lines above the drawing limit are still laid out but not drawn, which is how
	 * scrolled-off lines disappear. The loop ends once the next line would pass the box bottom.
	 */
	public final void paintLines(Graphics g, int x, int top, int w, int h, boolean needPointer, boolean shouldScroll)
	{
		int saveColor = g.getColor();
		Font saveFont = g.getFont();
		int posX = x;
		int posY;
		int pos  = 0;
		width = w;
		height = h;
		int innerHeight = height;
		//只绘制位于HintLine之下的字符
		int HintLine = top;
		g.setColor(color);
		g.setFont(font);
		if (needPointer)
		{
			if (y==-500)
			{
				y = top+5;
			}
			HintLine += 5;
			innerHeight -= 5;
			if (y < top+5)
			{
				// The up pointer shows once the text start sits above its initial top+5 position,
				// meaning earlier lines are hidden.
				g.fillTriangle(x+width/2, top, x+width/2+3, top+5, x+width/2-3, top+5);				
			}
		}
		else 
		{
			if (y == -500)
			{
				y = top;
			}
		}
		posY = y;
		
		if (y < top)
		{
			canScrollUp = true;
		}
		else
		{
			canScrollUp = false;
		}
	    
		while((posY<(top+innerHeight-lineHeight)))
		{
			if (pos<length)
			{
				char ch = text.charAt(pos);
				if (ch=='\n')
				{
					posX  = x;
					posY += lineHeight;
					pos++;
					continue;
				}
				else if (ch == '\t')
				{
					posX += font.charWidth(' ')*2;
					pos++;
					continue;
				}			
				if (posX+font.charWidth(ch)<(x+width))
				{
					if (posY >= HintLine)
					{
					    g.drawChar(ch, posX, posY, Graphics.TOP | Graphics.LEFT);
					}
					pos++;
					posX += font.charWidth(ch);
				}
				else
				{
					// A character that overflows the width starts a new line only when two more
					// lines still fit. Otherwise layout stops and hasMore ends up true.
					if ((posY+lineHeight*2)<(top+innerHeight)) 
					{
						posY += lineHeight;
						posX = x;
						if (posY >= HintLine)
						{
							g.drawChar(ch, posX, posY, Graphics.TOP | Graphics.LEFT);
						}
						pos++;
						posX += font.charWidth(ch);
					}
					else
					{
						break;
					}
				}
			}
			if (pos==length)
			{
				if (!shouldScroll)
				{
					break;
				}
				else
				{
					pos = 0;
					// With shouldScroll the text repeats after one blank line, so the box fills
					// and hasMore stays true.
					posY += lineHeight<<1;
					posX = x;
				}
			}
		}
		if (pos>=length && !shouldScroll)
		{
			hasMore = false;			
		}
		else
		{
			hasMore = true;
			if (needPointer)
			{
				g.fillTriangle(x+width/2-3, top+height-5, x+width/2+3, top+height-5, x+width/2, top+height);
			}
		}
		g.setColor(saveColor);
		g.setFont(saveFont);
	}

	public final void setMessage(String _message, int times, int backgroundColor, int textColor)
	{
		message = _message;
		maxIter        = times;
		messageLength = font.stringWidth(message);
		marqueeOffset  = 0;
		finished     = false;
		this.backgroundColor = backgroundColor;
		// Text starting with this prefix always draws in green, overriding the given textColor.
		if (message.startsWith("系统信息"))  //系统信息使用绿色
		{
			this.textColor = 0x00FF00;
		}
		else
		{
			this.textColor = textColor;
		}
	}

	public final void paint(Graphics g, int x, int top, int w)
	{
		if (!finished)
		{
		    paint(g, x, top, w, 20);
		}
	}

	private void paint(Graphics g, int _x, int _y, int width, int height)
	{
		int n = message.length();
		int k = font.charWidth(' ');
		int iterCount   = 0;
		int index     = 0;
		// marqueeOffset grows 6 px per paint, so the marquee starts two space widths inside the right edge
		// and moves left 6 px each frame.
		int posX = _x+width-marqueeOffset-2*k;
		int posY = _y+(height-font.getHeight())/2;
		g.setColor(backgroundColor);
		g.fillRect(_x, _y, width, height);
		g.setColor(255,192,0);
		g.drawRect(_x, _y, width, height);
		g.setColor(textColor);
		g.setFont(font);
		// Stops after maxIter repetitions, or once the pen passes maxIter message widths left of
		// the box. Both sides are plain comparisons, so & gives the same result as &&.
		while (iterCount<maxIter&posX>(_x-maxIter*messageLength))
		{
			char ch;
			ch = message.charAt(index);
			if (ch=='\t')
			{
				posX += 2*k;
			}
			else
			{
				if (posX>(_x+width-font.charWidth(ch)))
				{
					break;
				}
				if (posX>_x)
				{
					g.drawChar(ch, posX, posY, Graphics.TOP | Graphics.LEFT);
				}
				posX += font.charWidth(ch);
			}
			// Any last character, a tab too, wraps to the start.
			index++;
			if (index==n)
			{
				posX += 2*k;
				iterCount++;
				index = 0;
			}
		}
		// For example, maxIter 2 and a 60 px message finish once the end position after the loop
		// is at or left of x-120.
		if (posX<=_x-maxIter*messageLength)
		{
			finished = true;
		}
		marqueeOffset += 6;
	}

	private String message;
	private int    maxIter;
	private int    messageLength;
	private int    marqueeOffset;	
	private int    textColor;
	private int    backgroundColor;
	
	
}
