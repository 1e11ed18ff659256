package com.mrcrayfish.animationcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnimationCreatorTest
{
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, YELLOW = 0xFFFF00;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private AnimationCreator window;
	private JList<Frame> list;
	private DefaultListModel<Frame> model;
	private PreviewPanel display;

	/**
	 * Lets a task throw checked exceptions and assertion errors so they can be carried back from
	 * the event dispatch thread.
	 */
	private interface EdtTask
	{
		void run() throws Throwable;
	}

	/**
	 * Runs the task on the event dispatch thread and waits for it. The failure is captured and
	 * rethrown as is, so assertion errors reach JUnit unwrapped rather than inside
	 * InvocationTargetException.
	 */
	private void edt(EdtTask task) throws Throwable
	{
		Throwable[] failure = new Throwable[1];
		SwingUtilities.invokeAndWait(() ->
		{
			try
			{
				task.run();
			}
			catch(Throwable e)
			{
				failure[0] = e;
			}
		});
		if(failure[0] != null)
			throw failure[0];
	}

	@Before
	@SuppressWarnings("unchecked")
	public void open() throws Throwable
	{
		edt(() ->
		{
			window = new AnimationCreator();
			list = find(JList.class, c -> true);
			model = (DefaultListModel<Frame>) list.getModel();
			display = find(PreviewPanel.class, c -> true);
		});
	}

	@After
	public void close() throws Throwable
	{
		edt(() -> window.dispose());
	}

	/**
	 * Breadth-first search of the content pane only, returning the first match. Fails the test if
	 * nothing matches.
	 */
	private <T extends Component> T find(Class<T> type, Predicate<T> match)
	{
		List<Component> todo = new ArrayList<Component>(Arrays.asList(window.getContentPane().getComponents()));
		while(!todo.isEmpty())
		{
			Component c = todo.remove(0);
			if(type.isInstance(c) && match.test(type.cast(c)))
				return type.cast(c);
			if(c instanceof Container)
				todo.addAll(Arrays.asList(((Container) c).getComponents()));
		}
		throw new AssertionError("no " + type.getSimpleName() + " found");
	}

	private void click(String label)
	{
		// Matches either the visible text or the tooltip, so buttons without text can be found by
		// their tooltip.
		find(AbstractButton.class, b -> label.equals(b.getText()) || label.equals(b.getToolTipText())).doClick();
	}

	/**
	 * Must be called off the event dispatch thread. The click is posted with invokeLater because
	 * the modal chooser dialog blocks until closed. This method then polls every 50 ms for a
	 * showing dialog and assumes its first content component is the chooser. It loops forever if
	 * no dialog appears.
	 */
	private void choose(File... files) throws Throwable
	{
		SwingUtilities.invokeLater(() -> click("Load Images"));
		JFileChooser chooser = null;
		while(chooser == null)
		{
			Thread.sleep(50);
			for(Window w : Window.getWindows())
				if(w instanceof JDialog && w.isShowing())
					chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
		}
		JFileChooser open = chooser;
		edt(() ->
		{
			open.setSelectedFiles(files);
			open.approveSelection();
		});
	}

	private File notAnImage(String name) throws Throwable
	{
		File file = folder.newFile(name);
		Files.write(file.toPath(), "not an image file".getBytes());
		return file;
	}

	private static BufferedImage image(int rgb, int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, width, height);
		return image;
	}

	/**
	 * Fills the model directly at size 16, bypassing the file chooser.
	 */
	private void load(int... colours)
	{
		for(int rgb : colours)
			model.addElement(new Frame(image(rgb, 16, 16)));
		display.update(model, 16);
	}

	private int colour(int index)
	{
		// getRGB includes the alpha byte, so it is masked off to compare with the plain RGB
		// constants.
		return model.get(index).getSource().getRGB(0, 0) & 0xFFFFFF;
	}

	private int previewColour()
	{
		BufferedImage image = new BufferedImage(display.getWidth(), display.getHeight(), BufferedImage.TYPE_INT_RGB);
		display.paint(image.getGraphics());
		return image.getRGB(74, 70) & 0xFFFFFF;
	}

	private boolean asksRepaint(String label)
	{
		RepaintManager manager = RepaintManager.currentManager(display);
		// Cleared first so that any dirty region found afterwards was requested by the click.
		manager.markCompletelyClean(display);
		click(label);
		return !manager.getDirtyRegion(display).isEmpty();
	}

	private BufferedImage export() throws Throwable
	{
		File file = new File(folder.getRoot(), "anim.png");
		window.exportImage(model, file);
		return ImageIO.read(file);
	}

	private List<String> meta() throws Throwable
	{
		File file = new File(folder.getRoot(), "anim.png.mcmeta");
		window.exportMeta(file);
		return Files.readAllLines(file.toPath());
	}

	@Test
	public void startShowsFiveSizesWith16xSelected() throws Throwable
	{
		edt(() ->
		{
			assertTrue(window.isVisible());
			for(String title : new String[] { "32x", "64x", "128x", "Custom" })
				assertFalse(find(JRadioButton.class, b -> b.getText().equals(title)).isSelected());
			assertTrue(find(JRadioButton.class, b -> b.getText().equals("16x")).isSelected());
		});
	}

	@Test
	public void loadPngGivesOneSquareFrame() throws Throwable
	{
		File png = folder.newFile("red.png");
		ImageIO.write(image(RED, 32, 48), "png", png);
		// The unreadable file comes first and must be skipped. The 32x48 PNG must yield one 32x32
		// frame.
		choose(notAnImage("bad.png"), png);
		edt(() ->
		{
			assertEquals(1, model.getSize());
			assertEquals(32, model.get(0).getSource().getWidth());
			assertEquals(32, model.get(0).getSource().getHeight());
			assertEquals(RED, colour(0));
		});
	}

	@Test
	public void loadGifGivesEachImageInOrder() throws Throwable
	{
		File gif = folder.newFile("anim.gif");
		ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
		try(ImageOutputStream out = ImageIO.createImageOutputStream(gif))
		{
			writer.setOutput(out);
			writer.prepareWriteSequence(null);
			for(int rgb : new int[] { RED, GREEN, BLUE })
				writer.writeToSequence(new IIOImage(image(rgb, 16, 16), null, null), null);
			writer.endWriteSequence();
		}
		// Invalid, empty and missing files must all be skipped without stopping the load of the
		// valid GIF.
		choose(notAnImage("bad.gif"), folder.newFile("empty.gif"), new File(folder.getRoot(), "missing.gif"), gif);
		edt(() ->
		{
			assertEquals(3, model.getSize());
			assertEquals(Arrays.asList(RED, GREEN, BLUE), Arrays.asList(colour(0), colour(1), colour(2)));
		});
	}

	@Test
	public void shiftMovesTheSelectedFrameButNotPastAnEnd() throws Throwable
	{
		edt(() ->
		{
			load(RED, GREEN, BLUE);
			list.setSelectedIndex(1);
			// The selection follows the moved frame. Shifting past either end leaves the order
			// unchanged.
			click("Shift frame up");
			assertEquals(Arrays.asList(GREEN, RED, BLUE), Arrays.asList(colour(0), colour(1), colour(2)));
			assertEquals(0, list.getSelectedIndex());
			click("Shift frame up");
			assertEquals(GREEN, colour(0));
			click("Shift frame down");
			assertEquals(Arrays.asList(RED, GREEN, BLUE), Arrays.asList(colour(0), colour(1), colour(2)));
			list.setSelectedIndex(2);
			click("Shift frame down");
			assertEquals(BLUE, colour(2));
			assertEquals(2, list.getSelectedIndex());
		});
	}

	@Test
	public void deleteRemovesOnlyTheSelectedFrame() throws Throwable
	{
		edt(() ->
		{
			load(RED, GREEN);
			// With nothing selected, delete must not remove anything.
			click("Delete frame");
			assertEquals(2, model.getSize());
			list.setSelectedIndex(0);
			click("Delete frame");
			assertEquals(1, model.getSize());
			assertEquals(GREEN, colour(0));
		});
	}

	@Test
	public void sizeButtonsAndCustomFieldSetTheExportSize() throws Throwable
	{
		edt(() ->
		{
			load(RED);
			click("32x");
			assertEquals(32, export().getWidth());
			click("Custom");
			JTextField field = find(JTextField.class, JTextField::isEditable);
			assertTrue(field.isEnabled());
			for(String text : new String[] { "20", "" })
			{
				field.setText(text);
				// Enter is fed straight to the listeners so it takes effect synchronously. Empty
				// text must revert the export size to 16.
				KeyEvent enter = new KeyEvent(field, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n');
				for(KeyListener listener : field.getKeyListeners())
					listener.keyPressed(enter);
				assertEquals(text.isEmpty() ? 16 : 20, export().getHeight());
			}
		});
	}

	@Test
	public void exportWritesAStripInListOrderAndItsMeta() throws Throwable
	{
		edt(() ->
		{
			load(RED, GREEN);
			BufferedImage strip = export();
			// One frame per 16-pixel row block: 2 frames give 16x32. The samples at y=8 and y=24
			// are the centres of frames 0 and 1.
			assertEquals(16, strip.getWidth());
			assertEquals(32, strip.getHeight());
			assertEquals(RED, strip.getRGB(8, 8) & 0xFFFFFF);
			assertEquals(GREEN, strip.getRGB(8, 24) & 0xFFFFFF);
			assertEquals(Arrays.asList("{", "  \"animation\": {", "    \"frametime\": 1", "  }", "}"), meta());
		});
	}

	@Test
	public void speedButtonsSetTheExportedFrametime() throws Throwable
	{
		edt(() ->
		{
			// Starting at 1, + + - gives 2. Decreasing must stop at 1.
			click("+");
			click("+");
			click("-");
			assertEquals("    \"frametime\": 2", meta().get(2));
			click("-");
			click("-");
			assertEquals("    \"frametime\": 1", meta().get(2));
		});
	}

	@Test
	public void deletingWhilePlayingDrawsAFrameStillInTheList() throws Throwable
	{
		edt(() ->
		{
			load(RED, GREEN, BLUE, YELLOW);
			click("Play");
			for(int i = 0; i < 3; i++)
				previewColour();
			list.setSelectedIndex(0);
			click("Delete frame");
			list.setSelectedIndex(0);
			click("Delete frame");
			// After two of the four frames are deleted mid-playback, the preview must draw only a
			// frame still in the list.
			assertTrue(Arrays.asList(BLUE, YELLOW).contains(previewColour()));
			click("Stop");
		});
	}

	@Test
	public void stopAndShiftRepaintTheFirstFrame() throws Throwable
	{
		edt(() ->
		{
			load(RED, GREEN);
			click("Play");
			previewColour();
			// Stop must request a repaint and show frame 0.
			assertTrue(asksRepaint("Stop"));
			assertEquals(RED, previewColour());
			list.setSelectedIndex(1);
			assertTrue(asksRepaint("Shift frame up"));
			assertEquals(GREEN, previewColour());
		});
	}
}
