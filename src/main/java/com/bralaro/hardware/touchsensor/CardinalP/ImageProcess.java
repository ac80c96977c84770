/*
 * Sums pixel brightness over five fixed 11x11 windows of a raw sensor frame to detect finger
 * contact. makeThresholdTable records these sums from a frame taken with nothing on the sensor,
 * and getAcceptLevel later compares a new frame against that baseline. Both methods use the same
 * five window centres, and these must stay identical for the comparison to mean anything.
 */
package com.bralaro.hardware.touchsensor.CardinalP;

final class ImageProcess
{
    // Sums an 11x11 pixel block around each of the five sample points.
    public static int[] makeThresholdTable( byte img[], int width )
    {
        // With y_unit these are the top, left, bottom, right and middle points of a 112x88 frame.
        // With the ±5 offsets, x spans 10..102 and y spans 10..78, which keeps every window inside
        // the frame. Each sum is at most 121 * 255 = 30855.
        int[] x_unit = new int[]{ 56, 15, 56, 97, 56 };
        int[] y_unit = new int[]{ 15, 44, 73, 44, 44 };
        int[] threshold_table = new int[ x_unit.length ];
        
        for( int i=0; i<x_unit.length; i++ )
        {
            for( int y=-5; y<6; y++ )
            {
                for( int x=-5; x<6; x++ )
                    threshold_table[i] += ( img[ ( y_unit[i]+y ) * width + x_unit[i] + x ] & 0xff );
            }
        }
    
        return threshold_table;
    }
    
    // Counts the sample blocks whose sum dropped below the baseline by more than the threshold.
    public static int getAcceptLevel( byte img[], int width, int thres, final int[] thresholdArray )
    {
        int[] x_unit = new int[]{ 56, 15, 56, 97, 56 };
        int[] y_unit = new int[]{ 15, 44, 73, 44, 44 };
        int[] pxl_sum = new int[ x_unit.length ];
        int detect_area_cnt = 0;
        // A non-positive thres falls back to 8000. A window then counts only if it darkens by more
        // than 8000 in total, about 66 per pixel (8000 / 121).
        int detect_thres = ( thres > 0 )? thres : 8000;
        
        for( int i=0; i<pxl_sum.length; i++ )
        {
            pxl_sum[i] = 0;
            for(int j=-5; j<6; j++)
            {
                for(int k=-5; k<6; k++)
                    pxl_sum[i] += (img[ (y_unit[i]+j)*width + x_unit[i]+k ] & 0xff);
            }

            if( (thresholdArray[i] - pxl_sum[i]) > detect_thres)
                detect_area_cnt++;
        }

        // Ranges from 0 (no window darkened) to 5 (all windows darkened).
        return detect_area_cnt;
    }
}
