/*
 * Declares an empty class with no members or behaviour.
 */
package com.mrcrayfish.animationcreator;

public class ImageUtil {
}
