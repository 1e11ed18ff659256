/*
 * Swing panel that plays frame images as an animation: a timer repaints it, and each repaint draws
 * the current frame and advances to the next, wrapping to the first. When stopped it shows the
 * first frame, and with no frames it draws a black placeholder.
 */
package com.mrcrayfish.animationcreator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.Timer;

public class PreviewPanel extends JPanel implements ActionListener
{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Default delay of 50 ms per frame; every tick only requests a repaint.
	 */
	private Timer timer = new Timer(50, this);
	private List<Image> frames = null;
	private int counter = 0;
	
	public PreviewPanel(ListModel<Frame> frames)
	{
		this.setPreferredSize(new Dimension(160, 180));
		this.frames = new ArrayList<Image>();
		for(int i = 0; i < frames.getSize(); i++)
		{
			this.frames.add(frames.getElementAt(i).getThumbnail());
		}
	}

	@Override
	protected void paintComponent(Graphics g) 
	{
		super.paintComponent(g);
		
		if(frames != null && frames.size() > 0)
		{
			if(!timer.isRunning())
			{
				g.drawImage(frames.get(0), 4, 0, null);
			}
			else 
			{
				g.drawImage(frames.get(counter), 4, 0, null);
				// The frame advances inside painting, so any other repaint while playing also
				// skips ahead one frame.
				counter++;
				
				if(counter >= frames.size())
				{
					counter = 0;
				}
			}
		}
		else
		{
			g.setColor(Color.BLACK);
			g.fillRect(4, 0, 140, 140);
			g.setColor(Color.WHITE);
			g.drawString("No Images", 45, 70);
		}
	}
	
	public void setSpeed(int speed)
	{
		// Larger speed means slower playback; speed 3 gives 150 ms per frame.
		int delay = 50 * speed;
		timer.setDelay(delay);
	}
	
	public void update(ListModel<Frame> frames, int size)
	{
		for(Image image : this.frames)
		{
			image.flush();
		}
		
		this.frames.clear();
		for(int i = 0; i < frames.getSize(); i++)
		{
			Image image = this.resizeImage(frames.getElementAt(i).getSource(), size);
			this.frames.add(image);
		}
		counter = 0;
		repaint();
	}
	
	// Scales down to the given size, then back up to the 140x140 preview area
	private Image resizeImage(Image image, int size)
	{
		// For example, size 16 keeps only 16x16 detail, stretched to fill 140x140.
		Image actual = image.getScaledInstance(size, size, Image.SCALE_DEFAULT);
		return actual.getScaledInstance(140, 140, Image.SCALE_FAST);
	}
	
	public void play()
	{
		timer.start();
	}
	
	public void stop()
	{
		timer.stop();
		// Resetting makes the next play start from the first frame.
		counter = 0;
		repaint();
	}

	@Override
	public void actionPerformed(ActionEvent e) 
	{
		repaint();
	}

}
