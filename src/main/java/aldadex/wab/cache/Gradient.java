package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Multi-stop linear gradient. Stops are given as percentages and scaled by 1000, so 100 becomes
 * 100000. This matches the position scale used in drawGradient.
 */
public class Gradient
{
	private int[] positions;

	public int[] colors;

	private boolean vertical;

	private static Image[] imageCache;

	private static Gradient[] cacheOwners;

	private static int[] cacheSizes;

	private static int cacheCount;

	static
	{
		imageCache = new Image[16];
		cacheOwners = new Gradient[16];
		cacheSizes = new int[16];
		cacheCount = 0;
	}


	public Gradient(int[] stops, int[] colors, boolean vertical)
	{
		this.vertical = false;

		this.positions = stops;
		this.colors = colors;
		this.vertical = vertical;

		// Scales the caller's array in place. Passing the same array to two gradients scales it
		// twice.
		for (int i = 0; i < this.positions.length; ++i)
		{
			this.positions[i] = this.positions[i] * 1000;
		}
	}


	private Image createBuffer(Image image, int lineWidth)
	{
		int width;
		int height;

		if (vertical)
		{
			width = lineWidth;
			// The cached image is 40 pixels thick across the gradient and is then drawn at the
			// requested size.
			height = 40;
		}
		else
		{
			width = 40;
			height = lineWidth;
		}

		if (image == null || width != image.getWidth() || height != image.getHeight())
		{
			image = Image.createImage(width, height);
		}

		drawGradient(image.getGraphics(), 0, 0, width, height);

		return image;
	}


	private void drawGradient(Graphics g, int x, int y, int width, int height)
	{
		int lineWidth = vertical ? width : height;

		int lineIndex = 0;

		int r = (colors[lineIndex] & 0x00FF0000) >> 16;
		int g_val = (colors[lineIndex] & 0x0000FF00) >> 8;
		int b = colors[lineIndex] & 0x000000FF;
		int dr = ((colors[lineIndex + 1] & 0x00FF0000) >> 16) - r;
		int dg = ((colors[lineIndex + 1] & 0x0000FF00) >> 8) - g_val;
		int db = (colors[lineIndex + 1] & 0x000000FF) - b;

		int position;
		for (int i = 0; i < lineWidth; ++i)
		{
			// Position on the 0..100000 scale: lineWidth 200 and i 50 give 25000, i.e. 25%.
			position = i * 1000 * 100 / lineWidth;

			if (lineIndex < positions.length - 1)
			{
				// Stops must ascend, colors must hold at least as many entries as stops, and the
				// last stop must exceed every position.
				while (position >= positions[lineIndex + 1])
				{
					++lineIndex;

					r = (colors[lineIndex] & 0x00FF0000) >> 16;
					g_val = (colors[lineIndex] & 0x0000FF00) >> 8;
					b = colors[lineIndex] & 0x000000FF;
					dr = ((colors[lineIndex + 1] & 0x00FF0000) >> 16) - r;
					dg = ((colors[lineIndex + 1] & 0x0000FF00) >> 8) - g_val;
					db = (colors[lineIndex + 1] & 0x000000FF) - b;
				}
			}

			// Fraction within the segment, 0..1000. Stops 0 and 50000 at position 25000 give 500,
			// the midpoint colour.
			int alpha = (position - positions[lineIndex]) * 1000
					/ (positions[lineIndex + 1] - positions[lineIndex]);

			g.setColor(r + ((dr * alpha) / 1000), g_val + ((dg * alpha) / 1000), b + ((db * alpha) / 1000));

			if (vertical)
			{
				g.drawLine(x + i, y, x + i, y + height);
			}
			else
			{
				g.drawLine(x, y + i, x + width, y + i);
			}
		}
	}


	public void draw(Graphics g, int x, int y, int width, int height)
	{
		if (width <= 0 || height <= 0)
		{
			return;
		}

		Image image = getCachedImage(this, vertical ? width : height);

		if (image != null)
		{
			MainCanvas.instance.tileImage(g, image, x, y, width, height);
		}
		else
		{
			drawGradient(g, x, y, width, height);
		}
	}


	private static Image getCachedImage(Gradient gradient, int lineWidth)
	{
		Image result = null;

		// Entries are keyed by gradient identity plus line width and searched newest first.
		for (int i = cacheCount - 1; result == null && i >= 0; --i)
		{
			if (cacheOwners[i] == gradient && cacheSizes[i] == lineWidth)
			{
				result = imageCache[i];
			}
		}

		if (result != null)
		{
			return result;
		}

		// Sixteen entries are never evicted. Once the table is full, draw paints the lines
		// directly.
		if (cacheCount >= 16)
		{
			return null;
		}

		cacheOwners[cacheCount] = gradient;
		cacheSizes[cacheCount] = lineWidth;

		// The left-hand index is read before cacheCount++, so the image is stored in the same slot
		// it was created for.
		return imageCache[cacheCount] = gradient.createBuffer(imageCache[cacheCount++], lineWidth);
	}
}
