/*
 * Fills in the name and color of a chart element customizer, and each setter returns the builder
 * so that calls can chain. A subclass must pass in its customizer through setCustomizer before any
 * setter runs. A color can come as a Color, as three components or as a CSS string, and all three
 * paths end in the Color overload.
 */
package com.syverix.dataplane.customizer;

import com.syverix.dataplane.customizer.api.ChartElementCustomizerBuilder;
import com.syverix.dataplane.groovy.GroovySandboxAccessible;

import java.awt.Color;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

/**
 * Base of the builders that scripts use to set the name and color of a chart element.
 */
@GroovySandboxAccessible
public abstract class ChartElementCustomizerBuilderImpl implements ChartElementCustomizerBuilder {

    /**
     * The whole string must match: an optional '#' and then exactly three or six hex digits, so
     * '#12' and '#1234' are refused.
     */
    private static final Pattern HEX_COLOR = Pattern.compile("#?([0-9a-fA-F]{3}|[0-9a-fA-F]{6})");

    /**
     * Keys are lowercase, and parseColor lowercases the trimmed input before the lookup, so 'Navy'
     * and ' RED ' both find their entry.
     */
    private static Map<String, Color> cssColorMap = new HashMap<String, Color>() {
        private static final long serialVersionUID = 7301220411L;

        {
            put("black", new Color(0x000000));
            put("silver", new Color(0xc0c0c0));
            put("gray", new Color(0x808080));
            put("white", new Color(0xffffff));
            put("maroon", new Color(0x800000));
            put("red", new Color(0xff0000));
            put("purple", new Color(0x800080));
            put("fuchsia", new Color(0xff00ff));
            put("green", new Color(0x008000));
            put("lime", new Color(0x00ff00));
            put("olive", new Color(0x808000));
            put("yellow", new Color(0xffff00));
            put("navy", new Color(0x000080));
            put("blue", new Color(0x0000ff));
            put("teal", new Color(0x008080));
            put("aqua", new Color(0x00ffff));
            put("orange", new Color(0xffa500));
        }
    };

    private ChartElementCustomizer customizer;

    protected void setCustomizer(ChartElementCustomizer customizer) {
        this.customizer = customizer;
    }

    @Override
    public ChartElementCustomizerBuilder name(String name) {
        customizer.setName(name);
        return this;
    }

    @Override
    public ChartElementCustomizerBuilder color(Color color) throws CustomizerException {
        if (color == null) throw new CustomizerSyntaxException("The specified color must not be null");
        customizer.setColor(color);
        return this;
    }

    /**
     * Sets the color from a CSS color: "#rrggbb", "#rgb" or a basic color name such as "red".
     */
    @Override
    @SneakyThrows
    public ChartElementCustomizerBuilder color(String cssColor) {
        // parseColor throws the checked CustomizerSyntaxException, and SneakyThrows lets it leave
        // this method without being declared.
        return color(parseColor(cssColor));
    }

    @Override
    public ChartElementCustomizerBuilder color(int red, int green, int blue) throws CustomizerException {
        // Each component is checked on its own; for example, (256, 0, 0) is rejected, and the
        // message shows all three values.
        if (red < 0 || red > 255 || green < 0 || green > 255 || blue < 0 || blue > 255) {
            throw new CustomizerSyntaxException("Color components must be between 0 and 255: " + red + ", " + green + ", " + blue);
        }
        return color(new Color(red, green, blue));
    }

    private static Color parseColor(String cssColor) throws CustomizerSyntaxException {
        // A null color becomes an empty string, which matches no name and fails the hex pattern,
        // so it ends in the unknown-color error.
        String s = cssColor != null ? cssColor.trim() : "";
        Color named = cssColorMap.get(s.toLowerCase());
        if (named != null) {
            return named;
        }
        if (!HEX_COLOR.matcher(s).matches()) {
            throw new CustomizerSyntaxException("Unknown color: " + cssColor);
        }
        String hex = s.startsWith("#") ? s.substring(1) : s;
        if (hex.length() == 3) {
            // Each digit of the short form is doubled, so 'f80' becomes 'ff8800'.
            hex = new StringBuilder().append(hex.charAt(0)).append(hex.charAt(0)).append(hex.charAt(1)).append(hex.charAt(1))
                .append(hex.charAt(2)).append(hex.charAt(2)).toString();
        }
        // The base-16 parse gives the packed RGB value: 'ff8800' is 0xff8800, which is red 255,
        // green 136 and blue 0, fully opaque.
        return new Color(Integer.parseInt(hex, 16));
    }
}
