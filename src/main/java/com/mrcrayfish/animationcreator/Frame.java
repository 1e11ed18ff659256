/*
 * Keeps a source image together with a 140 by 140 thumbnail made once, when the frame is built.
 */
package com.mrcrayfish.animationcreator;

import java.awt.Image;
import java.awt.image.BufferedImage;

public class Frame
{
	private BufferedImage image = null;
	private Image thumbnail = null;
	public Frame(BufferedImage image)
	{
		this.image = image;
		// Both sides are fixed at 140, so a non-square source is stretched, and a null image
		// throws here.
		this.thumbnail = image.getScaledInstance(140, 140, Image.SCALE_DEFAULT);
	}
	
	public Image getThumbnail()
	{
		return thumbnail;
	}
	
	public BufferedImage getSource()
	{
		return image;
	}
}
