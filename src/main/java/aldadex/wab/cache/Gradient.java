/*
 * Paints multi-stop linear gradients from 24-bit RGB colours. It either draws them line by line or
 * tiles a cached image 40 pixels thick through MainCanvas.tileImage. Stop positions are given in
 * percent and scaled by 1000 in the constructor, so they compare against a position on a 0..100000
 * scale. draw asks getCachedImage for an image keyed by gradient identity and line count. A static
 * table of 16 slots is filled in order and never emptied, so once it is full, sizes not yet cached
 * are drawn directly every time.
 */
package aldadex.wab.cache;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Gradient
{
	private int[] positions;

	public int[] colors;

	/**
	 * When true, the colour varies along x and each line is drawn vertically; otherwise the colour
	 * varies along y.
	 */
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

		for (int i = 0; i < this.positions.length; ++i)
		{
			// The caller's stops array itself is rescaled, so the same array must not be passed to
			// a second constructor.
			this.positions[i] = this.positions[i] * 1000;
		}
	}


	/**
	 * Reuses the given image only when its size already matches, and always redraws the gradient
	 * into it.
	 */
	private Image createBuffer(Image image, int lineCount)
	{
		int width;
		int height;

		if (vertical)
		{
			width = lineCount;
			// The colour is constant across this 40-pixel thickness, so tiling the image fills any
			// extent along that axis.
			height = 40;
		}
		else
		{
			width = 40;
			height = lineCount;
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
		int lineCount = vertical ? width : height;

		int stopIndex = 0;

		// These hold the current stop's channels and the difference to the next stop. At least two
		// colours and two stops are needed.
		int red = (colors[stopIndex] & 0x00FF0000) >> 16;
		int green = (colors[stopIndex] & 0x0000FF00) >> 8;
		int blue = colors[stopIndex] & 0x000000FF;
		int deltaRed = ((colors[stopIndex + 1] & 0x00FF0000) >> 16) - red;
		int deltaGreen = ((colors[stopIndex + 1] & 0x0000FF00) >> 8) - green;
		int deltaBlue = (colors[stopIndex + 1] & 0x000000FF) - blue;

		int position;
		for (int i = 0; i < lineCount; ++i)
		{
			// Position on the 0..100000 scale: lineCount 200 and i 50 give 25000, i.e. 25%.
			position = i * 1000 * 100 / lineCount;

			// Because i stays below lineCount, the position stays below 100000, so a last stop of
			// 100 is never passed. Stops 0, 50, 100 become 0, 50000, 100000, and a position of
			// 60000 advances stopIndex to 1; several stops can be skipped in one pass.
			if (stopIndex < positions.length - 1)
			{
				while (position >= positions[stopIndex + 1])
				{
					++stopIndex;

					red = (colors[stopIndex] & 0x00FF0000) >> 16;
					green = (colors[stopIndex] & 0x0000FF00) >> 8;
					blue = colors[stopIndex] & 0x000000FF;
					deltaRed = ((colors[stopIndex + 1] & 0x00FF0000) >> 16) - red;
					deltaGreen = ((colors[stopIndex + 1] & 0x0000FF00) >> 8) - green;
					deltaBlue = (colors[stopIndex + 1] & 0x000000FF) - blue;
				}
			}

			// The fraction is per mille through the current segment. A position of 60000 between
			// 50000 and 100000 gives 200, so a red delta of 100 adds 20.
			int fraction = (position - positions[stopIndex]) * 1000
					/ (positions[stopIndex + 1] - positions[stopIndex]);

			g.setColor(red + ((deltaRed * fraction) / 1000), green + ((deltaGreen * fraction) / 1000), blue + ((deltaBlue * fraction) / 1000));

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

		// The cache key is the length along the gradient axis, because the other dimension is
		// covered by tiling.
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


	private static Image getCachedImage(Gradient gradient, int lineCount)
	{
		Image result = null;

		// Entries are keyed by gradient identity plus line count and searched newest first.
		for (int i = cacheCount - 1; result == null && i >= 0; --i)
		{
			if (cacheOwners[i] == gradient && cacheSizes[i] == lineCount)
			{
				result = imageCache[i];
			}
		}

		if (result != null)
		{
			return result;
		}

		// When the table is full, null makes draw fall back to drawing the lines directly.
		if (cacheCount >= 16)
		{
			return null;
		}

		cacheOwners[cacheCount] = gradient;
		cacheSizes[cacheCount] = lineCount;

		// The slot index is read before cacheCount++ takes effect, so the owner, size and image
		// all land in the same slot.
		return imageCache[cacheCount] = gradient.createBuffer(imageCache[cacheCount++], lineCount);
	}
}
