package com.evlabex.loc.beacon.util;

import android.graphics.PointF;

import com.evlabex.loc.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 一些常用的平面几何算法
 * 
 */
public class GeometryUtils {

    /**
     * 求两个点的距离
     * 
     * @param p1
     * @param p2
     * @return
     */
    public static final float distance(PointF p1, PointF p2) {
        // A null point yields distance 0 instead of an exception.
        if (p1 == null || p2 == null) {
            return 0;
        }
        return (float) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
    }

    /**
     * 判断边长为a,b,c的边的三角形是否为钝角三角形<br />
     * 
     * @param a 输入的三边，无序
     * @param b
     * @param c
     * @return 如果不是钝角三角形返回true，否则返回false
     */
    public static final boolean isNotObtuseTriangle(float a, float b, float c) {
        // Sorted ascending so the result does not depend on argument order; index 2 holds the
        // longest side.
        List<Float> list = new ArrayList<Float>();
        list.add(a);
        list.add(b);
        list.add(c);
        Collections.sort(list);

        Logger.debug("GeometryUtils", "isNotObtuseTriangle, input: %.2f %.2f %.2f", list.get(0), list.get(1), list
                .get(2));
        // 余弦定理，cosC = (a * a + b * b - c * c) / (2 * a * b)，c为最长边；cosC >= 0 即非钝角（直角也算）
        if (Math.pow(list.get(0), 2) + Math.pow(list.get(1), 2) >= Math.pow(list.get(2), 2)) {
            return true;
        } else {
            return false;
        }
    }

}
