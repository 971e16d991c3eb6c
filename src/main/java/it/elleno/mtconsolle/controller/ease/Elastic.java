package it.elleno.mtconsolle.controller.ease;

/**
 * Elastic easing: t time, b begin, c change, d duration
 */
public class Elastic {

	/**
	 * Rules: t = 0 returns b exactly, and t = d returns b + c exactly.
	 */
	public static float easeOut(float t, float b, float c, float d) {
		if (t == 0)
			return b;
		// Divides t by d, so t becomes the fraction 0..1 of the duration. At exactly 1 the end
		// value is returned.
		if ((t /= d) == 1)
			return b + c;
		// The oscillation period is 0.3 of the duration.
		float p = d * .3f;
		float s = p / 4;
		return (float) (c * Math.pow(2, -10 * t) * Math.sin((t * d - s) * (2 * Math.PI) / p) + c + b);
	}

}
