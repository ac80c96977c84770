/*
 * Pixelates a row-major pixel array in place by painting each full scale-by-scale block with the
 * colour of its top-left pixel.
 */
package com.elrevia.software.algorithm.ImageFilter;

public class Mosaic {

	/**
	 * 对像素数组做马赛克处理，每个 scale*scale 块填充为其左上角像素的颜色
	 * @param pixels
	 * @param w
	 * @param h
	 */
	public void filter(int[] pixels, int w, int h,int scale) {
		// Only whole blocks are painted. With w = 10 and scale = 4, x takes 0 and 4, so columns 8
		// and 9 are left unchanged.
		for (int y = 0; y <= h-scale; y+=scale) {
			for (int x = 0; x <= w-scale; x+=scale) {
				int color = pixels[x + (y * w)];
				for (int r = 0; r < scale; r++) {
					for (int c = 0; c < scale; c++) {
						pixels[(x+c) + ((y+r) * w)] = color;
					}
				}
			}
		}
	}
}
