/*
 * Converts an angle from radians to degrees in float precision; π gives 180.
 */
package com.bravatro.thanks.touch.utils;

public class MathUtils {
    
	public static float getDegreesFromRadians(float radians) {
		return (float) (radians * 180.0 / Math.PI);
	}
    
}
