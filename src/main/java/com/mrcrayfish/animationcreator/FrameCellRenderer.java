/*
 * Draws each list entry as a new centred label showing the entry's thumbnail, with a light
 * background when it is selected and a darker one when it is not.
 */
package com.mrcrayfish.animationcreator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.SwingConstants;

public class FrameCellRenderer extends DefaultListCellRenderer
{
	private static final long serialVersionUID = 1L;
	private final Color selected = new Color(195, 202, 221);
	private final Color unselected = new Color(127, 132, 145);

	@Override
	public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
	{
		// Every list value must be a Frame, or this cast throws ClassCastException.
		Frame frame = (Frame) value;
		// A new label is made on each call instead of reusing the inherited one, so the list's own
		// colours and the focus flag have no effect.
		JLabel lbl = new JLabel();
		lbl.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));
		lbl.setIcon(new ImageIcon(frame.getThumbnail()));
		lbl.setHorizontalAlignment(SwingConstants.CENTER);
		lbl.setVerticalAlignment(SwingConstants.CENTER);
		lbl.revalidate();
		lbl.setOpaque(true);
		if(isSelected)
			lbl.setBackground(selected);
		else
			lbl.setBackground(unselected);
		return lbl;
	}
}
