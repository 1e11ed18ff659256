/*
 * Loads a fixed set of PNG images through the given class's class loader into public static
 * fields, which stay null until init runs, so init must be called before any icon is used.
 */
package com.mrcrayfish.animationcreator;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class Icons {
	
	public static Icon light_on;
	public static Icon light_off;
	public static Icon texture;
	public static Icon export;
	public static Icon bin;
	public static Icon play;
	public static Icon stop;
	public static Icon arrow_up;
	public static Icon arrow_down;
	public static Icon logo;
	
	public static void init(Class<?> clazz){
		// Paths given to the class loader are resolved from the classpath root, not from the
		// class's package.
		ClassLoader loader = clazz.getClassLoader();
		light_on = new ImageIcon(loader.getResource("icons/box_on.png"));
		light_off = new ImageIcon(loader.getResource("icons/box_off.png"));
		texture = new ImageIcon(loader.getResource("icons/texture.png"));
		export = new ImageIcon(loader.getResource("icons/export.png"));
		bin = new ImageIcon(loader.getResource("icons/bin.png"));
		play = new ImageIcon(loader.getResource("icons/play.png"));
		stop = new ImageIcon(loader.getResource("icons/stop.png"));
		arrow_up = new ImageIcon(loader.getResource("icons/arrow_up.png"));
		arrow_down = new ImageIcon(loader.getResource("icons/arrow_down.png"));
		// The logo sits at the resource root, outside the icons folder.
		logo = new ImageIcon(loader.getResource("logo.png"));
	}
}
