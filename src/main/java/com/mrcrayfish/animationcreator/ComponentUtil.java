/*
 * Static helper that builds an unselected Swing radio button labelled with the given title.
 */
package com.mrcrayfish.animationcreator;

import javax.swing.JRadioButton;

public class ComponentUtil
{
	public static JRadioButton createRadioButton(String title)
	{
		return new JRadioButton(title);
	}
}
