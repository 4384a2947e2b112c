/*
 * Blends two packed ARGB colors: each of the four 8-bit channels moves the given fraction from its
 * start value toward its end value.
 */
package com.SydaVex;

public class ColorTranslation {
	
	//	获取渐变式颜色
	public static int translation(int startColor,int endColor,float percentage){
		
		int StartA = (startColor >> 24) & 0xFF;
		int StartR = (startColor >> 16) & 0xFF;
		int StartG = (startColor >> 8) & 0xFF;
		int StartB = startColor & 0xFF;
		
		int EndA = (endColor >> 24) & 0xFF;
		int EndR = (endColor >> 16) & 0xFF;
		int EndG = (endColor >> 8) & 0xFF;
		int EndB = endColor & 0xFF;
		
		// The + binds before <<, so each channel is offset and then shifted; for example, alpha
		// going from 0 to 255 at 0.5 gives 127 << 24.
		return 
				(int)((EndA - StartA) * percentage) + StartA << 24 | 
				(int)((EndR - StartR) * percentage) + StartR << 16 | 
				(int)((EndG - StartG) * percentage) + StartG << 8 | 
				(int)((EndB - StartB) * percentage) + StartB ;
	}
}
