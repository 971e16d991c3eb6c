package it.elleno.mtconsolle.controller.ease;

/**
 * Sinusoidal easing: t time, b begin, c change, d duration
 */
public class Sine {

	public static float easeInOut(float t, float b, float c, float d) {
		// Goes from b at t = 0 to b + c at t = d. At t = d/2 it is b + c/2.
		return (float) (-c / 2 * (Math.cos(Math.PI * t / d) - 1) + b);
	}

}
