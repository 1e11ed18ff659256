package com.mrcrayfish.animationcreator;

import com.jtattoo.plaf.fast.FastLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.imageio.stream.ImageInputStream;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Main window: collects square frames from PNG and GIF files, previews them, and exports them as a
 * vertical PNG strip plus a matching .png.mcmeta file.
 */
public class AnimationCreator extends JFrame
{
	private static final long serialVersionUID = 1L;
	/**
	 * Index 0 is selected at start, matching the initial size of 16; getSizeFromTitle maps every
	 * label except "Custom" to a pixel size.
	 */
	private String[] imageSizeTitles = { "16x", "32x", "64x", "128x", "Custom" };
	private JRadioButton[] imageSizeButtons = new JRadioButton[imageSizeTitles.length];
	/**
	 * Edge length in pixels of each exported frame; the strip is size wide and size times the
	 * frame count tall.
	 */
	private int size = 16;
	/**
	 * Written to the mcmeta file as frametime; the minus button keeps it at 1 or more.
	 */
	private int speed = 1;
	/**
	 * When true, exportMeta adds an "interpolate": true entry after frametime.
	 */
	private boolean interpolate = false;
	
	public AnimationCreator()
	{
		this.setDefaultCloseOperation(EXIT_ON_CLOSE);
		this.setSize(new Dimension(410, 480));
		this.setLocationRelativeTo(null);
		this.setResizable(false);
		this.setTitle("Animation Creator");
		// The theme must be installed before loadLayout, since Swing components take their look
		// and feel when they are created.
		this.loadTheme();
		// loadLayout reads the static Icons fields, which stay null until this runs.
		this.initIcons();
		this.loadLayout();
		this.setVisible(true);
	}
	
	public void loadTheme()
	{
		try
		{
			Properties props = new Properties();
			props.put("logoString", "");
			props.put("centerWindowTitle","on");
			props.put("buttonBackgroundColor", "127 132 145");
			props.put("buttonForegroundColor", "255 255 255");
			props.put("windowTitleBackgroundColor", "97 102 115");
			props.put("windowTitleForegroundColor", "255 255 255");
			props.put("backgroundColor", "221 221 228");
			props.put("menuBackgroundColor", "221 221 228");
			props.put("controlForegroundColor", "120 120 120");
			props.put("windowBorderColor", "97 102 110");
			// The theme is set before the look and feel is installed so that it starts with these
			// "R G B" colours; on failure the default look and feel stays and the window still
			// opens.
			FastLookAndFeel.setTheme(props);
			UIManager.setLookAndFeel("com.jtattoo.plaf.fast.FastLookAndFeel");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void initIcons()
	{
		Icons.init(this.getClass());
	}
	
	public void loadLayout()
	{
		this.setLayout(new BorderLayout());
		
		final Font defaultFont = new Font("SansSerif", Font.BOLD, 14);
		final Font defaultFontLarge = new Font("SansSerif", Font.BOLD, 20);
		
		JPanel position = new JPanel();
		position.setPreferredSize(new Dimension(50, 150));
		position.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 0));
		this.add(position, BorderLayout.WEST);
		
		final DefaultListModel<Frame> model = new DefaultListModel<Frame>();
		final JList<Frame> list = new JList<Frame>(model);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new FrameCellRenderer());
		list.setFixedCellHeight(140);
		list.setFixedCellWidth(140);
		list.setSelectionForeground(new Color(0, 0, 0, 0));
		
		JScrollPane scroll = new JScrollPane(list);
		scroll.setPreferredSize(new Dimension(167, 500));
		scroll.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 0));
		scroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		this.add(scroll, BorderLayout.CENTER);
		
		// The preview shares the list model, so it shows added or reordered frames after update is
		// called.
		final PreviewPanel display = new PreviewPanel(list.getModel());
		display.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		
		final JButton btnUp = new JButton();
		btnUp.setIcon(Icons.arrow_up);
		btnUp.setToolTipText("Shift frame up");
		btnUp.setAlignmentX(Component.CENTER_ALIGNMENT);
		btnUp.setPreferredSize(new Dimension(40, 40));
		btnUp.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int selected = list.getSelectedIndex();
				if(selected == -1)
					return;
				if(selected > 0)
				{
					Frame frame = model.get(selected);
					// The frame is removed at the old index and reinserted one slot higher: index
					// 3 is removed, then inserted at 2. Reselecting it lets repeated clicks keep
					// moving the same frame.
					model.remove(selected--);
					model.add(selected, frame);
					list.setSelectedIndex(selected);
					display.update(model, size);
				}
			}
		});
		btnUp.setFont(defaultFontLarge);
		
		JButton btnDelete = new JButton();
		btnDelete.setIcon(Icons.bin);
		btnDelete.setToolTipText("Delete frame");
		btnDelete.setPreferredSize(new Dimension(40, 40));
		btnDelete.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int selected = list.getSelectedIndex();
				if(selected == -1)
					return;
				model.remove(list.getSelectedIndex());
				display.update(model, size);
			}
		});
		btnDelete.setFont(defaultFontLarge);
		
		JButton btnDown = new JButton();
		btnDown.setIcon(Icons.arrow_down);
		btnDown.setToolTipText("Shift frame down");
		btnDown.setPreferredSize(new Dimension(40, 40));
		btnDown.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int selected = list.getSelectedIndex();
				if(selected == -1)
					return;
				// The last frame has no slot below it.
				if(selected != (model.getSize() - 1))
				{
					Frame frame = model.get(selected);
					// Removed at the old index and reinserted one slot lower, so index 2 becomes
					// 3.
					model.remove(selected++);
					model.add(selected, frame);
					list.setSelectedIndex(selected);
					display.update(model, size);
				}
			}
		});
		btnDown.setFont(defaultFontLarge);
		
		position.add(btnUp);
		position.add(btnDelete);
		position.add(btnDown);
		position.add(Box.createRigidArea(new Dimension(1, 60)));
		position.add(new JLabel(Icons.logo));
		
		JPanel sidebar = new JPanel();
		sidebar.setPreferredSize(new Dimension(165, 400));
		sidebar.setBorder(BorderFactory.createEmptyBorder(5, 10, 10, 10));
		
		final JButton btnImport = new JButton("Load Images");
		btnImport.setToolTipText("<html>Load images from file to animation list<br>Can be PNG or GIF</html>");
		btnImport.setPreferredSize(new Dimension(145, 30));
		btnImport.setFont(new Font("Arial", Font.PLAIN, 20));
		btnImport.setFont(defaultFont);
		btnImport.setIcon(Icons.texture);
		btnImport.setIconTextGap(5);
		btnImport.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JFileChooser chooser = new JFileChooser();
				FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG Images or GIF", "png", "gif");
				chooser.setFileFilter(filter);
				chooser.setMultiSelectionEnabled(true);
				int returnVal = chooser.showOpenDialog(null);
				if (returnVal == JFileChooser.APPROVE_OPTION)
				{
					// Files are taken in selection order. A GIF adds all its frames, a readable
					// PNG adds one, and other extensions add nothing.
					for(File file : chooser.getSelectedFiles())
					{
						String extension = getExtension(file.getName());
						if (extension.equalsIgnoreCase("gif"))
						{
							List<Frame> frames = convertGifToFrames(file);
							for (Frame frame : frames)
								model.addElement(frame);
						}
						if (extension.equalsIgnoreCase("png"))
						{
							Frame frame = convertPNGtoFrame(file);
							if (frame != null)
								model.addElement(frame);
						}
					}
					display.update(list.getModel(), size);
					display.repaint();
					System.out.println("Loaded GIF");
				}
			}
		});
		sidebar.add(btnImport);
		
		JButton btnExport = new JButton("Export");
		btnExport.setToolTipText("<html>Export animation list to an PNG image sequence<br>and generates mcmeta file for Minecraft</html>");
		btnExport.setPreferredSize(new Dimension(145, 30));
		btnExport.setFont(defaultFont);
		btnExport.setIcon(Icons.export);
		btnExport.setIconTextGap(5);
		btnExport.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (model.getSize() > 0)
				{
					JFileChooser chooser = new JFileChooser();
					chooser.setDialogTitle("Export PNG Strip");
					FileNameExtensionFilter filter = new FileNameExtensionFilter("PNG Image", "png");
					chooser.setFileFilter(filter);
					int returnVal = chooser.showSaveDialog(null);
					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						String animationName = chooser.getSelectedFile().getAbsolutePath();
						// Every ".png" in the path is stripped, so "anim.png" gives the base
						// "anim", which both exported files share.
						animationName = animationName.replace(".png", "");
						
						JDialog dialog = new JDialog(AnimationCreator.this, "Exporting", false);
						dialog.setResizable(false);
						dialog.add(new JTextField("Please wait..."));
						dialog.pack();
						dialog.setLocationRelativeTo(null);
						dialog.setVisible(true);
						dialog.requestFocusInWindow();
						
						// Both files are written on this thread before the dialog is disposed.
						exportImage(model, new File(animationName + ".png"));
						exportMeta(new File(animationName + ".png.mcmeta"));
						
						dialog.dispose();
					}
				}
			}
		});
		sidebar.add(btnExport);
		
		JPanel properties = new JPanel(new GridLayout(1, 2));
		properties.setPreferredSize(new Dimension(155, 45));
		properties.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "<html><b>Properties</b></html>"));
		
		JLabel lblSpeed = new JLabel("  Speed");
		properties.add(lblSpeed);
		
		JPanel panel = new JPanel(new GridLayout(1, 3));
		
		final JTextField speedField = new JTextField("1");
		speedField.setEditable(false);
		speedField.setHorizontalAlignment(SwingConstants.CENTER);
		
		JButton posSpeed = new JButton("+");
		posSpeed.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				// The field is not editable, so its text holds the current speed; there is no
				// upper bound.
				int speed = Integer.parseInt(speedField.getText()) + 1;
				speedField.setText(Integer.toString(speed));
				display.setSpeed(speed);
				AnimationCreator.this.speed = speed;
			}
		});
		JButton negSpeed = new JButton("-");
		negSpeed.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent event)
			{
				int speed = Integer.parseInt(speedField.getText()) - 1;
				if(speed < 1)
					speed = 1;
				speedField.setText(Integer.toString(speed));
				display.setSpeed(speed);
				AnimationCreator.this.speed = speed;
			}
		});
		panel.add(negSpeed);
		panel.add(speedField);
		panel.add(posSpeed);
		properties.add(panel);
		sidebar.add(properties);
		
		JPanel sizePanel = new JPanel(new GridLayout(3, 2));
		sizePanel.setPreferredSize(new Dimension(155, 90));
		sizePanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "<html><b>Size</b></html>"));
		final JTextField field = new JTextField();
		field.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Enter applies the typed size; an empty field falls back to 16.
				if(e.getKeyCode() == KeyEvent.VK_ENTER)
				{
					System.out.println("Pressed Enter");
					int customSize = 16;
					if(!field.getText().isEmpty())
						customSize = Integer.parseInt(field.getText());
					
					size = customSize;
					display.stop();
					display.update(model, size);
					display.repaint();
				}
			}

			public void keyTyped(KeyEvent e)
			{
				// Non-digit key presses are consumed, so typed input holds only digits.
				if (!Character.isDigit(e.getKeyChar()))
					e.consume();
			}
		});
		// Disabled until "Custom" is selected; the ChangeListener below toggles it.
		field.setEnabled(false);
		final ButtonGroup sizeGroup = new ButtonGroup();
		for (int i = 0; i < imageSizeButtons.length; i++)
		{
			JRadioButton button = ComponentUtil.createRadioButton(imageSizeTitles[i]);
			button.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// Item events fire both for the button losing selection and the one gaining
					// it; only the newly selected button acts. For "Custom" the size is 16 until
					// Enter is pressed in the field.
					if(button.isSelected())
					{
						size = getSizeFromTitle(button.getText());
						display.stop();
						display.update(model, size);
						display.repaint();
					}
				}
			});
			// This runs after the listener is attached, so selecting the first button already
			// triggers an update at size 16.
			if(i == 0)
				button.setSelected(true);
			if (imageSizeTitles[i].equals("Custom"))
			{
				button.addChangeListener(new ChangeListener()
				{
					public void stateChanged(ChangeEvent e)
					{
						field.setEnabled(button.isSelected());
					}
				});
			}
			sizeGroup.add(button);
			sizePanel.add(button);
		}
		sizePanel.add(field);
		sidebar.add(sizePanel);
		
		JPanel preview = new JPanel();
		preview.setLayout(new BoxLayout(preview, BoxLayout.Y_AXIS));
		preview.setPreferredSize(new Dimension(155, 250));
		preview.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), "<html><b>Preview</b></html>"));
		JPanel controls = new JPanel(new GridLayout(1, 3, 10, 0));
		controls.setPreferredSize(new Dimension(150, 25));
		JButton btnPlay = new JButton("Play");
		btnPlay.setIcon(Icons.play);
		btnPlay.setFont(defaultFont);
		btnPlay.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				display.play();
			}
		});
		JButton btnStop = new JButton("Stop");
		btnStop.setIcon(Icons.stop);
		btnStop.setFont(defaultFont);
		btnStop.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				display.stop();
			}
		});
		controls.add(btnPlay);
		controls.add(btnStop);
		preview.add(Box.createRigidArea(new Dimension(1, 5)));
		preview.add(controls);
		preview.add(Box.createRigidArea(new Dimension(1, 10)));
		preview.add(display);
		sidebar.add(preview);
		this.add(sidebar, BorderLayout.EAST);
	}
	
	/**
	 * Any label not listed, including "Custom", gives 16.
	 */
	public int getSizeFromTitle(String title)
	{
		if (title.equals("32x"))
			return 32;
		if (title.equals("64x"))
			return 64;
		if (title.equals("128x"))
			return 128;
		return 16;
	}

	/**
	 * Returns the text before the first dot: "walk.anim.png" gives "walk".
	 */
	public String getFileName(String file)
	{
		return file.substring(0, file.indexOf('.'));
	}

	/**
	 * Returns the text after the last dot. The result is "" when there is no dot or the only dot
	 * is the first character, so ".png" gives "".
	 */
	public String getExtension(String fileName)
	{
		String ext = "";
		int i = fileName.lastIndexOf('.');
		if (i > 0)
			ext = fileName.substring(i + 1);
		return ext;
	}

	/**
	 * Scales the whole image into a square whose side is its smaller dimension: a 16x256 image
	 * becomes 16x16. Returns null if no reader handles the file or reading fails.
	 */
	public Frame convertPNGtoFrame(File png)
	{
		try
		{
			BufferedImage raw = ImageIO.read(png);
			if (raw == null)
				return null;
			int size = Math.min(raw.getWidth(), raw.getHeight());
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
			image.getGraphics().drawImage(raw, 0, 0, size, size, null);
			raw.flush();
			return new Frame(image);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each GIF frame is drawn onto a shared canvas at its descriptor offset, so partial frames
	 * build on earlier pixels. Earlier pixels stay unless they are overwritten. Each frame stores
	 * a copy of the canvas as it stands.
	 */
	public List<Frame> convertGifToFrames(File gif)
	{
		List<Frame> frames = new ArrayList<Frame>();
		try
		{
			String[] imageAttributes = { "imageLeftPosition", "imageTopPosition", "imageWidth", "imageHeight" };
			ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
			ImageInputStream stream = new FileImageInputStream(gif);
			reader.setInput(stream, false);
			// Passing true makes the reader scan the whole stream to count its frames.
			int numImages = reader.getNumImages(true);
			BufferedImage master = null;
			for (int i = 0; i < numImages; i++)
			{
				BufferedImage image = reader.read(i);
				IIOMetadata metadata = reader.getImageMetadata(i);
				Node tree = metadata.getAsTree("javax_imageio_gif_image_1.0");
				NodeList children = tree.getChildNodes();
				for (int j = 0; j < children.getLength(); j++)
				{
					Node nodeItem = children.item(j);
					if(nodeItem.getNodeName().equals("ImageDescriptor"))
					{
						Map<String, Integer> imageAttr = new HashMap<String, Integer>();
						for(int k = 0; k < imageAttributes.length; k++)
						{
							NamedNodeMap attr = nodeItem.getAttributes();
							Node attnode = attr.getNamedItem(imageAttributes[k]);
							imageAttr.put(imageAttributes[k], Integer.valueOf(attnode.getNodeValue()));
						}
						// The canvas size comes only from the first frame's descriptor, using the
						// smaller of its width and height.
						if (i == 0)
						{
							int size = Math.min(imageAttr.get("imageWidth"), imageAttr.get("imageHeight"));
							master = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
						}
						master.getGraphics().drawImage(image, imageAttr.get("imageLeftPosition"), imageAttr.get("imageTopPosition"), null);
					}
				}
				// A copy is stored so that later drawing into master does not change frames
				// already added.
				BufferedImage frame = new BufferedImage(master.getWidth(), master.getHeight(), BufferedImage.TYPE_INT_ARGB);
				frame.getGraphics().drawImage(master, 0, 0, master.getWidth(), master.getHeight(), null);
				frames.add(new Frame(frame));
				frame.flush();
			}
			if (master != null)
				master.flush();
			return frames;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return frames;
	}
	
	/**
	 * Each frame is scaled to size by size and stacked top to bottom. Three frames at 32 give a
	 * 32x96 image, with frame i starting at y = i * 32.
	 */
	public void exportImage(ListModel<Frame> frames, File file)
	{
		// Adds ".png" when the path lacks it.
		if(!file.getAbsolutePath().endsWith(".png"))
			file = new File(file.getAbsolutePath()+".png");
		if (frames.getSize() > 0)
		{
			BufferedImage export = new BufferedImage(size, frames.getSize() * size, BufferedImage.TYPE_INT_ARGB);
			Graphics g = export.getGraphics();
			for (int i = 0; i < frames.getSize(); i++)
			{
				Image resize = frames.getElementAt(i).getSource().getScaledInstance(size, size, Image.SCALE_FAST);
				g.drawImage(resize, 0, i * size, size, size, null);
				resize.flush();
			}
			try
			{
				ImageIO.write(export, "PNG", file);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			export.flush();
		}
	}
	
	/**
	 * Writes the Minecraft animation JSON, for example {"animation": {"frametime": 2}}, with two
	 * spaces per indent level. FileWriter truncates any existing file.
	 */
	public void exportMeta(File file)
	{
		try
		{
			if (!file.exists())
				file.createNewFile();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			writer.write("{");
			writer.newLine();
			writer.write(indent(1) + "\"animation\": {");
			writer.newLine();
			writer.write(indent(2) + "\"frametime\": " + speed);
			if (interpolate)
			{
				writer.write(",");
				writer.newLine();
				writer.write(indent(2) + "\"interpolate\": true");
			}
			writer.newLine();
			writer.write(indent(1) + "}");
			writer.newLine();
			writer.write("}");
			writer.flush();
			writer.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * indent(2) gives four spaces, and 0 or a negative level gives "".
	 */
	public String indent(int level)
	{
		String indent = "";
		for (int i = 0; i < level; i++)
			indent += "  ";
		return indent;
	}
	
	public static void main(String[] args)
	{
		new AnimationCreator();
	}
}
