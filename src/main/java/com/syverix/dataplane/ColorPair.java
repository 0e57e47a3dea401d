/*
 * Pairs a primary and a secondary AWT color. Both are set once in the constructor, and no setters
 * exist, so they can only be read back.
 */
package com.syverix.dataplane;

import java.awt.Color;

public class ColorPair
{
    private Color primaryColor;
    private Color secondaryColor;

    public ColorPair(Color primaryColor, Color secondaryColor)
    {
        this.primaryColor = primaryColor;
        this.secondaryColor = secondaryColor;
    }

    public Color getPrimaryColor()
    {
        return primaryColor;
    }

    public Color getSecondaryColor()
    {
        return secondaryColor;
    }
}
