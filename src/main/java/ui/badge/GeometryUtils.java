/*
 * Plane helpers that classify the direction from one point to another, measure the distance
 * between two points, place two points on either side of a point along a slope, and convert or
 * adjust angles.
 */
package ui.badge;

import android.graphics.PointF;

import java.util.List;

public class GeometryUtils {

  /**
   * Numbers the result by where end lies relative to start: lower x and lower y give 4, lower x
   * and higher y give 1, higher x and lower y give 3, and higher x and higher y give 2. A shared x
   * or y gives -1.
   */
  public static int quadrant(PointF startPoint, PointF endPoint) {
    if (startPoint.x > endPoint.x) {
      if (startPoint.y > endPoint.y) {
        return 4;
      } else if (startPoint.y < endPoint.y) {
        return 1;
      }
    } else if (startPoint.x < endPoint.x) {
      if (startPoint.y > endPoint.y) {
        return 3;
      } else if (startPoint.y < endPoint.y) {
        return 2;
      }
    }
    return -1;
  }

  public static float distance(PointF startPoint, PointF endPoint) {
    return (float) Math.sqrt(
        Math.pow(startPoint.x - endPoint.x, 2) + Math.pow(startPoint.y - endPoint.y, 2));
  }

  /**
   * Appends two points at distance radius from startPoint along the direction whose slope is
   * rateOfChange, with the plus side first. Slope 0 gives (x±radius, y), and null gives (x,
   * y±radius).
   */
  public static void addOffsetPoints(PointF startPoint, float radius, Double rateOfChange,
      List<PointF> outPoints) {
    // offset along the y axis when there is no slope
    float xLeft = 0, yLeft = radius;
    // a null slope means the line is vertical
    if (rateOfChange != null) {
      // get rotate radian in XOY coordinate system
      double rotateRadian = (float) Math.atan(rateOfChange);
      float rotateCosRadius = (float) (Math.cos(rotateRadian) * radius);
      float rotateSinRadius = (float) (Math.sin(rotateRadian) * radius);
      xLeft = rotateCosRadius;
      yLeft = rotateSinRadius;
    }
    // the points on both sides of the start point
    outPoints.add(new PointF(startPoint.x + xLeft, startPoint.y + yLeft));
    outPoints.add(new PointF(startPoint.x - xLeft, startPoint.y - yLeft));
  }

  public static double toDegrees(double radian) {
    return radian / (2 * Math.PI) * 360;
  }

  public static double quadrantAdjustedAngle(double originAngle, int quadrant) {
    double adjustedAngle = originAngle;
    // Negative angles are shifted up by π/2, then each quadrant past the first adds π/2; for
    // example, -π/6 in quadrant 3 becomes π/3 + π = 4π/3, and quadrant -1 subtracts π.
    if (adjustedAngle < 0) {
      adjustedAngle = Math.PI / 2 + adjustedAngle;
    }
    adjustedAngle = adjustedAngle + (quadrant - 1) * Math.PI / 2;
    return adjustedAngle;
  }
}
