package aldadex.wab.cache;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import aldadex.wab.me.FontRenderer;

import unnamed.Client;
import unnamed.DatagramSession;
import unnamed.DocumentSession;
import unnamed.Node;
import unnamed.PacketBuffer;
import unnamed.ResourceManager;
import unnamed.Table;
import unnamed.Widget;

/**
 * A page of a column WidgetGroup holding a checkbox ToggleItem, a 2x2 TableGrid and a
 * ScrollPanel, sent as the widget records a server sends (kind 9, type 2), built by
 * ResourceManager.loadTile and MainCanvas.createScreen, shown, laid out and painted on the
 * 176x220 canvas and driven with key presses.
 */
public class WidgetPageTest {

	/** The client MIDlet without its connection thread: the test brings the services up. */
	public static class Midlet extends CBaseMidlet {
		static Midlet started;

		public Midlet() {
			started = this;
		}

		public void startApp() {
		}
	}

	static final int DOC = 5;
	static final int THEME = 100, GROUP = 1, TOGGLE = 2, GRID = 3, PANEL = 4;

	static MainCanvas canvas;

	@BeforeClass
	public static void startServices() throws Exception {
		org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
				Midlet.class.getName() });
		Midlet.started.initUi();
		Midlet.started.transport = new DatagramSession(64, 64, true);
		Method initServices = CBaseMidlet.class.getDeclaredMethod("initServices", new Class[0]);
		initServices.setAccessible(true);
		assertEquals(Boolean.TRUE, initServices.invoke(Midlet.started, new Object[0]));
		canvas = MainCanvas.instance;
	}

	// ---- the wire encoding Table reads: header 0x37, u16 size, kind, type, u16 count; fields
	// (wire type << 4 | key >> 8), key & 0xff, value; little endian.

	static Object[] f(int key, Object value) {
		return new Object[] { new Integer(key), value };
	}

	static void writeShort(ByteArrayOutputStream out, int v) {
		out.write(v & 0xff);
		out.write((v >> 8) & 0xff);
	}

	static void writeFields(ByteArrayOutputStream out, Object[] fields) {
		for (int i = 0; i < fields.length; i++) {
			Object[] field = (Object[]) fields[i];
			int key = ((Integer) field[0]).intValue();
			Object value = field[1];
			int wire = value instanceof Integer ? 4 : value instanceof String ? 1 : value instanceof byte[] ? 7 : 10;
			out.write(wire << 4 | key >> 8);
			out.write(key & 0xff);
			if (value instanceof Integer) {
				int v = ((Integer) value).intValue();
				writeShort(out, v);
				writeShort(out, v >> 16);
			} else if (value instanceof String) {
				byte[] b = ((String) value).getBytes();
				writeShort(out, b.length);
				out.write(b, 0, b.length);
			} else if (value instanceof byte[]) {
				byte[] b = (byte[]) value;
				writeShort(out, b.length);
				out.write(b, 0, b.length);
			} else {
				Object[] nested = (Object[]) value;
				writeShort(out, nested.length);
				writeFields(out, nested);
			}
		}
	}

	static byte[] message(int kind, int type, Object[] fields) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		writeFields(body, fields);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x37);
		writeShort(out, body.size() + 7);
		out.write(kind);
		out.write(type);
		writeShort(out, fields.length);
		byte[] b = body.toByteArray();
		out.write(b, 0, b.length);
		return out.toByteArray();
	}

	static Table table(Object[] fields) {
		byte[] bytes = message(0, 0, fields);
		PacketBuffer buf = new PacketBuffer(0);
		buf.parseHeader(bytes, 0, bytes.length);
		Table table = new Table(16);
		table.parse(buf, buf.extraLength);
		return table;
	}

	/** A widget record as the server sends it: ResourceManager stores it under (207, 250). */
	static void sendRecord(int id, Object[] fields) {
		Object[] all = new Object[fields.length + 2];
		all[0] = f(207, new Integer(DOC));
		all[1] = f(250, new Integer(id));
		System.arraycopy(fields, 0, all, 2, fields.length);
		Client.instance.dispatch(new PacketBuffer(0), message(ResourceManager.instance.getKind(), 2, all), new Table(16), (short) 0);
	}

	/** A direct colour pair: key 11 the text colour, key 12 the background colour. */
	static Object[] colours(int text, int background) {
		return new Object[] { f(11, new Integer(2)), f(13, new Integer(text)), f(12, new Integer(2)), f(13, new Integer(background)) };
	}

	static Object[] cat(Object[] a, Object[] b) {
		Object[] all = new Object[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	/** A content cell of type 1 (text), as MainCanvas.readCursor reads it. */
	static Object[] text(String s) {
		return new Object[] { f(253, new Integer(1)), f(254, s) };
	}

	static void sendPage() {
		// The theme: slot 0 a font, slot 1 the grid's frame set (state 0 plain, 1 highlighted).
		sendRecord(THEME, new Object[] { f(3, new Integer(4)), f(19, new Integer(2)),
				f(20, new Object[] { f(21, new Integer(0)), f(22, new Integer(3)), f(30, new byte[] { 0 }) }),
				f(20, new Object[] { f(21, new Integer(1)), f(22, new Integer(4)),
						f(1, new Integer(0)), f(2, cat(colours(0x000000, 0xFFFFFF), new Object[] { f(14, new Integer(0)) })),
						f(1, new Integer(1)), f(2, cat(colours(0xFFFFFF, 0x0000FF), new Object[] { f(14, new Integer(0)) })) }) });
		// The column group: children weigh 0, 0 and 1, so the panel takes what is left.
		sendRecord(GROUP, new Object[] { f(3, new Integer(1)), f(40, new Integer(1)), f(54, new Integer(1)),
				f(52, new Integer(0)), f(52, new Integer(0)), f(52, new Integer(1)) });
		// The checkbox: frames for states 0 to 3 (2 and 3 make it checkable), focusable (82).
		Object[] toggle = new Object[] { f(3, new Integer(0)), f(82, new Integer(1)) };
		for (int state = 0; state < 4; state++) {
			toggle = cat(toggle, new Object[] { f(1, new Integer(state)), f(2, cat(colours(state % 2 == 1 ? 0xFFFFFF : 0, 0x808080),
					new Object[] { f(40, new Integer(8)), f(14, new Integer(0)), f(15, new Integer(0)), f(61, new Integer(2)), f(62, new Integer(2)) })) });
		}
		sendRecord(TOGGLE, toggle);
		// The 2x2 grid: frame set 1 of the theme, columns 20 to 50 % wide, 2 pixel gaps, no bars.
		sendRecord(GRID, cat(colours(0, 0xFFFFFF), new Object[] { f(3, new Integer(1)), f(40, new Integer(7)), f(97, new Integer(1)),
				f(90, new Integer(20)), f(91, new Integer(50)), f(53, new Integer(2)), f(83, new Integer(0)), f(84, new Integer(0)) }));
		sendRecord(PANEL, new Object[] { f(3, new Integer(0)),
				f(2, cat(colours(0, 0xFFFFFF), new Object[] { f(40, new Integer(4)), f(14, new Integer(0)) })) });
	}

	/** The page instance: the group's theme (6) and its three children (21). */
	static Table pageInstance() {
		Object[] grid = new Object[] { f(250, new Integer(GRID)), f(70, new Integer(2)), f(71, new Integer(2)) };
		String[] cells = { "a1", "b1", "a2", "b2" };
		for (int i = 0; i < cells.length; i++) {
			grid = cat(grid, cat(text(cells[i]), new Object[] { f(26, new Integer(0)) }));
		}
		return table(new Object[] { f(250, new Integer(GROUP)), f(6, new Integer(THEME)),
				f(21, cat(new Object[] { f(250, new Integer(TOGGLE)) }, text("Remember me"))),
				f(21, grid),
				f(21, cat(new Object[] { f(250, new Integer(PANEL)) }, text("A read-only text long enough to wrap over several lines of the panel."))) });
	}

	static void paint(Image screen) throws InterruptedException {
		EventThread.paint(canvas, screen.getGraphics());
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	static void press(final int gameAction) throws InterruptedException {
		EventThread.run(new Runnable() {
			public void run() {
				canvas.keyPressed(canvas.getKeyCode(gameAction));
			}
		});
	}

	@Test
	public void pageIsBuiltLaidOutFocusedAndPainted() throws Exception {
		sendPage();
		DocumentSession.instance.documentId = DOC;
		Widget page = ResourceManager.instance.loadTile(DOC, GROUP, pageInstance());
		assertTrue(page instanceof WidgetGroup);
		WidgetGroup group = (WidgetGroup) page;
		assertEquals(3, group.childCount);
		ToggleItem toggle = (ToggleItem) group.children[0];
		TableGrid grid = (TableGrid) group.children[1];
		ScrollPanel panel = (ScrollPanel) group.children[2];

		canvas.showScreen(group);
		canvas.connectionState = 2;
		Image screen = Image.createImage(176, 220);
		paint(screen);

		// Layout: the column fills the canvas, children stacked in order, the panel takes the rest.
		assertEquals(176, canvas.getWidth());
		assertEquals(220, canvas.getHeight());
		assertEquals(176, toggle.maxWidth);
		assertEquals(0, toggle.positionY);
		assertTrue(toggle.maxHeight > 0);
		assertEquals(toggle.maxHeight, grid.positionY);
		assertTrue(grid.maxHeight > 0);
		assertEquals(176, grid.maxWidth);
		assertEquals(toggle.maxHeight + grid.maxHeight, panel.positionY);
		assertEquals(220 - toggle.maxHeight - grid.maxHeight, panel.maxHeight);

		// Focus starts on the checkbox; FIRE checks it.
		assertTrue(toggle.isActive());
		assertFalse(toggle.isLocked());
		press(Canvas.FIRE);
		assertTrue(toggle.isLocked());

		// DOWN moves to the grid, whose selected cell (row 1) is highlighted; DOWN moves the
		// highlight to row 2; the next DOWN leaves the grid for the panel.
		int row1 = grid.positionY + 1;
		int row2 = grid.positionY + grid.maxHeight - 2;
		press(Canvas.DOWN);
		assertFalse(toggle.isActive());
		assertTrue(grid.isActive());
		paint(screen);
		assertEquals(0x0000FF, rgb(screen, 1, row1));
		assertEquals(0xFFFFFF, rgb(screen, 1, row2));
		press(Canvas.DOWN);
		assertTrue(grid.isActive());
		paint(screen);
		assertEquals(0xFFFFFF, rgb(screen, 1, row1));
		assertEquals(0x0000FF, rgb(screen, 1, row2));
		press(Canvas.DOWN);
		assertFalse(grid.isActive());
		assertTrue(panel.isActive());
		paint(screen);
		assertEquals(0xFFFFFF, rgb(screen, 1, row2));
	}

	/** One visible line of wrapped text: FontRenderer.drawLines draws it as the first row of all. */
	@Test
	public void oneVisibleLineOfWrappedTextIsItsFirstLine() throws Exception {
		FontRenderer renderer = new FontRenderer(Font.getDefaultFont(), 1, 2, 2);
		TextEditor editor = new TextEditor();
		editor.text = "first line second line".toCharArray();
		renderer.wrapLines(editor, renderer.textWidth(editor.text, 0, 11));
		assertTrue(editor.lineCount > 1);
		Image one = Image.createImage(176, renderer.getLineHeight());
		Image both = Image.createImage(176, renderer.getLineHeight());
		renderer.drawLines(one.getGraphics(), editor, 0, 1, 0, 0, false);
		renderer.drawLines(both.getGraphics(), editor, 0, editor.lineCount, 0, 0, false);
		int[] a = new int[176 * renderer.getLineHeight()];
		int[] b = new int[a.length];
		one.getRGB(a, 0, 176, 0, 0, 176, renderer.getLineHeight());
		both.getRGB(b, 0, 176, 0, 0, 176, renderer.getLineHeight());
		assertArrayEquals(b, a);
	}

	static final int ROW = 61, WIDE_GRID = 62, PLAIN_GRID = 63;

	/** The column group built from its instance, shown and painted once. */
	static WidgetGroup show(Table instance) throws InterruptedException {
		DocumentSession.instance.documentId = DOC;
		WidgetGroup group = (WidgetGroup) ResourceManager.instance.loadTile(DOC, GROUP, instance);
		canvas.showScreen(group);
		canvas.connectionState = 2;
		paint(Image.createImage(176, 220));
		return group;
	}

	/** The page's column group holding only the child instance given. */
	static WidgetGroup showChild(Object[] child) throws InterruptedException {
		return show(table(new Object[] { f(250, new Integer(GROUP)), f(6, new Integer(THEME)), f(21, child) }));
	}

	@Test
	public void aChangeReportedByTheGroupItselfKeepsItsFocus() throws Exception {
		sendPage();
		WidgetGroup group = show(pageInstance());
		// As MainCanvas reports a popup that closed itself: the argument is no child of the group.
		group.propagateChange(group);
		press(Canvas.DOWN);
		assertTrue(group.children[1].isActive());
	}

	@Test
	public void aHorizontalGroupWithoutAColumnCountHasFourColumns() throws Exception {
		sendPage();
		sendRecord(ROW, new Object[] { f(3, new Integer(1)), f(40, new Integer(2)), f(54, new Integer(2)), f(53, new Integer(2)) });
		Object[] toggle = cat(new Object[] { f(250, new Integer(TOGGLE)) }, text("Remember me"));
		WidgetGroup group = showChild(new Object[] { f(250, new Integer(ROW)), f(21, toggle), f(21, toggle) });
		assertEquals((176 - 3 * 2) / 4, ((ScrollableGroup) group.children[0]).children[0].maxWidth);
	}

	@Test
	public void aTableOfElevenEqualColumnsShrinksToTheWidth() throws Exception {
		sendPage();
		// Filling the width (86), eleven columns of at least 20 % are too wide and all shrink alike.
		sendRecord(WIDE_GRID, cat(colours(0, 0xFFFFFF), new Object[] { f(3, new Integer(1)), f(40, new Integer(7)), f(97, new Integer(1)),
				f(90, new Integer(20)), f(91, new Integer(50)), f(86, new Integer(1)), f(83, new Integer(0)), f(84, new Integer(0)) }));
		Object[] grid = new Object[] { f(250, new Integer(WIDE_GRID)), f(70, new Integer(1)), f(71, new Integer(11)) };
		for (int i = 0; i < 11; i++) {
			grid = cat(grid, cat(text("x"), new Object[] { f(26, new Integer(0)) }));
		}
		assertEquals(176, showChild(grid).children[0].maxWidth);
	}

	@Test
	public void aTableWithoutAFrameSetShowsItsCells() throws Exception {
		sendPage();
		// No frame set for the table (97), and none for its cell (26 is 0).
		sendRecord(PLAIN_GRID, cat(colours(0, 0xFFFFFF), new Object[] { f(3, new Integer(1)), f(40, new Integer(7)),
				f(83, new Integer(0)), f(84, new Integer(0)) }));
		Widget grid = showChild(cat(new Object[] { f(250, new Integer(PLAIN_GRID)), f(70, new Integer(1)), f(71, new Integer(1)) },
				cat(text("a1"), new Object[] { f(26, new Integer(0)) }))).children[0];
		assertTrue(grid.maxHeight > 0);
	}

	@Test
	public void aMarqueeRestartsBehindItsGapInAWideBox() throws Exception {
		final TextEditor cell = new TextEditor();
		final char[] chars = "A marquee".toCharArray();
		int textWidth = canvas.titleFont.textWidth(chars, 0, chars.length);
		cell.setRenderer(new Node(), new Node(2, 0), canvas.titleFont);
		cell.setItem(new Node(1, chars), -1);
		// Flag 1 scrolls the text in the 10 pixels between paddings as wide as the text, so the
		// restarted text ends inside the box.
		cell.layout(2 * textWidth + 10, 0, 1, 1, textWidth, textWidth, 0, 0, -1, -1, -1);
		cell.arrange();
		final Graphics g = Image.createImage(176, 220).getGraphics();
		for (int i = 0; i < textWidth; i++) {
			EventThread.run(new Runnable() {
				public void run() {
					cell.paint(g, 0, 0, true);
				}
			});
		}
	}

	/** An editable cell (type 8) in the given input mode on a host holding text. */
	static TextEditor field(String text, int mode) {
		TextEditor field = new TextEditor();
		field.host = new WidgetGroup();
		field.host.text = text.toCharArray();
		field.setItem(new Node(8, mode), -1);
		return field;
	}

	@Test
	public void aNumericFieldWithNoCharacterLimitTakesADigit() {
		TextEditor field = field("12", 2);
		field.setRenderer(new Node(), new Node(), canvas.titleFont);
		// A limit of 0 characters (the 9th argument), which layout takes for no limit.
		field.layout(0, 0, 1, 0, 0, 0, 0, 0, 0, -1, -1);
		field.handleKey(9, 0);
		assertEquals("121", new String(field.host.text));
	}

	@Test
	public void aReusedMultiTapFieldErasesFromItsOwnText() {
		TextEditor field = field("", 6);
		field.handleKey(20, 0);
		// Back in the item pool and handed out again (MainCanvas.obtainItem) for a field with text.
		field.release();
		field.host = new WidgetGroup();
		field.host.text = "abc".toCharArray();
		field.setItem(new Node(8, 6), -1);
		field.handleKey(20, 0);
		assertEquals("ab", new String(field.host.text));
	}

	@Test
	public void aPooledLoopingColourPastItsLastStepIsReleased() {
		FrameSequence looping = new FrameSequence(new int[] { 0, 100 }, new int[] { 0x000000, 0xFFFFFF }, 2, true);
		ColorInterpolator colour = ColorInterpolator.obtain(looping);
		ColorInterpolator.updateAll();
		ColorInterpolator.updateAll();
		// Released before the update that takes it past its last step; that update frees its slot.
		ColorInterpolator.release(colour);
		ColorInterpolator.updateAll();
		assertSame(colour, ColorInterpolator.obtain(looping));
	}

	@Test
	public void aPooledLoopingColourTakesOneStepPerUpdate() {
		FrameSequence looping = new FrameSequence(new int[] { 0, 100 }, new int[] { 0x000000, 0xFFFFFF }, 10, true);
		ColorInterpolator read = ColorInterpolator.obtain(looping);
		ColorInterpolator unread = ColorInterpolator.obtain(looping);
		read.getColor();
		ColorInterpolator.updateAll();
		assertEquals(unread.getColor(), read.getColor());
	}
}
