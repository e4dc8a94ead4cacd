/*
 * Estimates a target point from up to three anchor positions and distances by weighted
 * interpolation, not by solving circle equations. One anchor gives its own position; two give a
 * point between them, nearer the one with the smaller distance; three first merge the second and
 * third into one virtual anchor, then interpolate it with the first. Keys past the third are
 * ignored.
 */
package com.evlabex.loc.beacon.util;

import android.graphics.PointF;

import com.evlabex.loc.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 给你几个点的坐标和它们到同一点(即目标点)的距离，求目标点的坐标
 *
 */
public class Trilateration {

    /**
     * 计算目标点的坐标
     *
     * @param triBeaconLayout 输入的beacon位置及测量距离
     * @return
     */
    public static PointF trilaterate(Map<PointF, Float> triBeaconLayout) {
        if (triBeaconLayout == null || triBeaconLayout.size() <=0) {
            return null;
        }
        
        // Anchor order follows the map's key iteration, so with a HashMap it need not match
        // insertion order.
        List<PointF> beacons = new ArrayList<PointF>();
        for (PointF p : triBeaconLayout.keySet()) {
            Logger.debug("Trilateration", "input: %s, %f", p, triBeaconLayout.get(p));
            beacons.add(p);
        }
        
        float x = 0;
        float y = 0;
        
        // 确定信号来源点
        if (beacons.size() == 1) {
            x = beacons.get(0).x;
            y = beacons.get(0).y;
        } else if (beacons.size() == 2){
            float ax = beacons.get(0).x;
            float ay = beacons.get(0).y;
            float ar = Math.abs(triBeaconLayout.get(beacons.get(0)));
            float bx = beacons.get(1).x;
            float by = beacons.get(1).y;
            float br = Math.abs(triBeaconLayout.get(beacons.get(1)));
            
            // Weight goes to the nearer anchor: A(0,0) r=1 and B(10,0) r=3 give scale 3/4, so x =
            // 0 * 0.75 + 10 * 0.25 = 2.5.
            float distance = ar + br;
            float scale = 0.5f;
            // Two zero distances would divide by zero, so the midpoint is used.
            if (distance > 0) {
                scale = br / distance;
            }
            x = ax * scale + bx * (1 - scale);
            y = ay * scale + by * (1 - scale);
            
        } else {
            float ax = beacons.get(0).x;
            float ay = beacons.get(0).y;
            float ar = Math.abs(triBeaconLayout.get(beacons.get(0)));
            float bx = beacons.get(1).x;
            float by = beacons.get(1).y;
            float br = Math.abs(triBeaconLayout.get(beacons.get(1)));
            float cx = beacons.get(2).x;
            float cy = beacons.get(2).y;
            float cr = Math.abs(triBeaconLayout.get(beacons.get(2)));
            
            float distance = br + cr;
            float scale = 0.5f; // 不能为0
            if (distance > 0) {
                scale = cr / distance;
            }
            
            // B and C merge into one anchor, and its distance is interpolated with the same weight
            // before it is weighed against A.
            bx = bx * scale + cx * (1 - scale);
            by = by * scale + cy * (1 - scale);
            br = br * scale + cr * (1 - scale);
            
            distance = ar + br;
            scale = 0.5f; // 不能为0
            if (distance > 0) {
                scale = br / distance;
            }
            
            x = ax * scale + bx * (1 - scale);
            y = ay * scale + by * (1 - scale);
        }
        
        Logger.debug("Trilateration", "target(%.2f %.2f)", x, y);
        

        return new PointF(x, y);
    }
}
