/*
 * Turns a gradient description, either a whitespace-separated string or a map of keys, into a
 * Drawable for a view background. The string form yields a GradientDrawable whose direction comes
 * from getOrientation; the map form yields a rectangle ShapeDrawable painted with a LinearGradient
 * from makeLinear, its end points scaled to the given rectangle. Invalid or incomplete input
 * returns null.
 */
package com.hp.eos.android.utils;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Log;

import com.hp.eos.android.adapter.ERect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class GradientUtils {

	private static final String TAG = GradientUtils.class.getSimpleName();

	/**
	 * Returns null for null input, an empty string, too few tokens or values, or a string whose
	 * type is not linear; a map with a type other than linear gives a rectangle with no shader.
	 */
	public static Drawable getGradientDrawableFromObject(Object gradient, ERect rect) {
		Drawable bg = null;
		if (gradient == null) {
			bg = null;
		}
		else if (gradient instanceof String) {
			String gradientObject = (String) gradient;
			gradientObject = gradientObject.trim();
			if (StringUtils.isNotEmpty(gradientObject)) {
				// Expected tokens are type, direction, then two or more colors, e.g. "linear left
				// #ff0000 #0000ff" gives a left-to-right gradient from red to blue.
				String[] keys = gradientObject.split("\\s+");
				if (keys.length < 4) {
					return null;
				}
				String gradientType = keys[0];
				String gradientDirection = keys[1];
				// The first two tokens are skipped below, so color slot i-2 holds token i; a color
				// that fails to parse stays 0, fully transparent.
				int[] colors = new int[keys.length - 2];

				for (int i = 0; i < keys.length; ++i) {
					Log.d(TAG, keys[i]);
					if (i < 2) {
						continue;
					}
					int colorIndex = i - 2;

					try {
						colors[colorIndex] = Color.parseColor(keys[i]);
					}
					catch (IllegalArgumentException e) {
						Log.e(TAG, "Unknown color: " + keys[i]);
					}
				}

				GradientDrawable grad = new GradientDrawable(getOrientation(gradientDirection), colors);
				bg = grad;

				if (gradientType.equalsIgnoreCase("linear")) {
					grad.setGradientType(GradientDrawable.LINEAR_GRADIENT);
				}
				else {
					// only linear gradients are supported in this form
					bg = null;
				}
			}
		}
		else if (gradient instanceof Map) {
			Map<?, ?> gradientMap = (Map<?, ?>) gradient;
			String type = (String) gradientMap.get("type");
			// Names accepted by getGradientType are kept and anything else falls back to linear,
			// but only linear produces a shader further down.
			type = (type != null && getGradientType(type) == true) ? type : "linear";

			String modeStr = (String) gradientMap.get("mode");
			Shader.TileMode mode = Shader.TileMode.CLAMP;
			if (modeStr != null) {
				mode = getShaderTileMode(modeStr);
			}

			float[] coordinate = null;
			Object coordinates = gradientMap.get("coordinate");

			if (coordinates instanceof String) {
				String coord = (String) coordinates;
				if (coord == null || coord.trim().length() == 0) {
					return null;
				}

				// Four fractions x0 y0 x1 y1 of the rectangle: x values are multiplied by
				// rect.width and y values by rect.height, so "0 0 1 0" on a 200 by 100 rectangle
				// runs from (0,0) to (200,0).
				String[] coordinateArray = coord.split("\\s+");
				if (coordinateArray.length != 4) {
					return null;
				}
				coordinate = new float[coordinateArray.length];
				for (int i = 0; i < coordinateArray.length; ++i) {
					if (i == 0 || i == 2) {
						coordinate[i] = Float.parseFloat(coordinateArray[i]) * rect.width;
					}
					else {
						coordinate[i] = Float.parseFloat(coordinateArray[i]) * rect.height;
					}
					Log.d(TAG, "coordinates[i] " + coordinate[i]);
				}
			}
			else if (coordinates instanceof List) {
				// Same scaling as the string form; each item is read through toString, so numbers
				// and numeric strings both parse.
				List<?> array = (ArrayList<?>) coordinates;
				if (array.size() != 4) {
					return null;
				}

				coordinate = new float[array.size()];
				for (int i = 0; i < array.size(); ++i) {
					if (i == 0 || i == 2) {
						coordinate[i] = Float.parseFloat(array.get(i).toString()) * rect.width;
					}
					else {
						coordinate[i] = Float.parseFloat(array.get(i).toString()) * rect.height;
					}
					Log.d(TAG, "coordinates[i] " + coordinate[i]);
				}
			}
			// A coordinate value that is neither a String nor a List leaves this null.
			if (coordinate == null) {
				return null;
			}

			Object colorsObject = gradientMap.get("color");

			int[] color = null;
			if (colorsObject instanceof String) {
				String colorsString = (String) colorsObject;
				if (colorsString == null || colorsString.trim().length() == 0) {
					return null;
				}

				// At least two colors are needed for a gradient; one that fails to parse stays 0.
				String[] colorsArray = colorsString.split("\\s+");
				if (colorsArray.length < 2) {
					return null;
				}
				color = new int[colorsArray.length];

				for (int i = 0; i < colorsArray.length; ++i) {
					try {
						color[i] = Color.parseColor(colorsArray[i]);
					}
					catch (IllegalArgumentException e) {
						Log.e(TAG, "Unknown color: " + colorsArray[i]);
					}
					Log.d(TAG, "colors[i] " + Integer.toHexString(color[i]));
				}
			}
			else if (colorsObject instanceof List) {
				List<?> array = (ArrayList<?>) colorsObject;
				if (array.size() < 2) {
					return null;
				}
				color = new int[array.size()];
				for (int i = 0; i < array.size(); ++i) {
					Object colorObj = array.get(i);
					if (colorObj instanceof String) {
						try {
							color[i] = Color.parseColor(colorObj.toString());
						}
						catch (IllegalArgumentException e) {
							Log.e(TAG, "Unknown color: " + array.get(i).toString());
						}
					}
					else if (colorObj instanceof Double) {
						// intValue truncates the number. Values at or below 0xffffff get an opaque
						// alpha, e.g. 255.0 becomes 0xff0000ff. Larger values keep their own top
						// byte. Items that are neither String nor Double stay 0.
						color[i] = ((Double) colorObj).intValue();
						Log.d(TAG, "item is Double " + Integer.toHexString(color[i]));
						if (color[i] <= 0xffffff) {
							// add an opaque alpha channel
							double alphaData = (Double) colorObj;
							color[i] = ((int) alphaData) | 0xff000000;
						}
					}

					Log.d(TAG, "colors[i] " + Integer.toHexString(color[i]));
				}
			}
			if (color == null) {
				return null;
			}

			/*
			 * Map keys: color, type (linear), mode (clamp / repeat / mirror), coordinate
			 */

			ShapeDrawable circle = new ShapeDrawable(new RectShape());
			// Stays null for the sweep and radical types, so the returned rectangle then carries
			// no gradient.
			Shader shader = null;

			if (type.equalsIgnoreCase("linear")) {
				shader = makeLinear(coordinate, color, mode);
			}
			if (shader != null) {
				Paint paint = circle.getPaint();
				paint.setShader(shader);
			}

			bg = circle;
		}

		return bg;
	}
	
	private static Shader makeLinear(float[] coordinate, int[] color, Shader.TileMode mode) {
		// Passing null positions spreads the colors evenly along the line from (x0,y0) to (x1,y1);
		// mode sets what is drawn beyond its ends.
		return new LinearGradient(coordinate[0], coordinate[1], coordinate[2], coordinate[3], color, null, mode);
	}
	
	private static Shader.TileMode getShaderTileMode(String mode) {
		// Matches case-insensitively; unknown names fall back to CLAMP, the same default used when
		// no mode is given.
		if (mode.equalsIgnoreCase("clamp")) {
			// 边缘拉伸
			return Shader.TileMode.CLAMP;
		}
		else if (mode.equalsIgnoreCase("repeat")) {
			// 重复绘制
			return Shader.TileMode.REPEAT;
		}
		else if (mode.equalsIgnoreCase("mirror")) {
			// 镜像绘制
			return Shader.TileMode.MIRROR;
		}
		else {
			return Shader.TileMode.CLAMP;
		}
	}
	
	private static boolean getGradientType(String gradientType) {
		// Only decides whether the map's type is kept; "radical" passes here though no shader is
		// built for it.
		if (gradientType.equalsIgnoreCase("linear")) {
			return true;
		}
		else if (gradientType.equalsIgnoreCase("sweep")) {
			return true;
		}
		else if (gradientType.equalsIgnoreCase("radical")) {
			return true;
		}
		else {
			return false;
		}
	}
	
	private static GradientDrawable.Orientation getOrientation(String gradientDirection) {
		// Each name is the side or corner the first color starts from, e.g. "top-left" runs to the
		// bottom right; unknown names fall back to top to bottom.
		if (gradientDirection.equalsIgnoreCase("top")) {
			return GradientDrawable.Orientation.TOP_BOTTOM;
		}
		else if (gradientDirection.equalsIgnoreCase("bottom")) {
			return GradientDrawable.Orientation.BOTTOM_TOP;
		}
		else if (gradientDirection.equalsIgnoreCase("left")) {
			return GradientDrawable.Orientation.LEFT_RIGHT;
		}
		else if (gradientDirection.equalsIgnoreCase("right")) {
			return GradientDrawable.Orientation.RIGHT_LEFT;
		}
		else if (gradientDirection.equalsIgnoreCase("top-left")) {
			return GradientDrawable.Orientation.TL_BR;
		}
		else if (gradientDirection.equalsIgnoreCase("bottom-right")) {
			return GradientDrawable.Orientation.BR_TL;
		}
		else if (gradientDirection.equalsIgnoreCase("top-right")) {
			return GradientDrawable.Orientation.TR_BL;
		}
		else if (gradientDirection.equalsIgnoreCase("bottom-left")) {
			return GradientDrawable.Orientation.BL_TR;
		}
		else {
			return GradientDrawable.Orientation.TOP_BOTTOM;
		}
	}
	
}
