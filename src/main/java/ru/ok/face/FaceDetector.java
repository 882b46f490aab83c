/*
 * Wraps a native face detector from the imgp library behind an opaque handle. init creates the
 * handle, detect runs it on two GL texture ids and returns the landmark array, and release frees
 * it and zeroes the handle. All three methods lock the instance, so a release cannot interleave
 * with a detect on the same object.
 */
package ru.ok.face;

public class FaceDetector {
  private long detector;
  private int[] landmarksRectLTWH;
  private int[] landmarksRectARGB;
  private float[] landmarks;

  public float[] landmarks_leftEyebrow;
  public float[] landmarks_rightEyebrow;
  public float[] landmarks_leftEye;
  public float[] landmarks_rightEye;
  public float[] landmarks_leftEyeDetailed;
  public float[] landmarks_rightEyeDetailed;
  public float[] landmarks_nose;
  public float[] landmarks_mouth;
  public float[] landmarks_faceContour;

  public float yaw;
  public float pitch;
  public float roll;

  public float faceHeight, faceWidth;

  public float[] rotation_matrix33;
  public float[] inv_rotation_matrix33;

  public synchronized void init(int debuggingMode)
  {
    detector = native_init(debuggingMode);
  }
  public synchronized void release()
  {
    native_release(detector);
    detector = 0;
  }

  public synchronized float[] detect(int texture_oes, int texture_rgb)
  {
    // A false native result yields null; on success the landmarks field itself is returned, so
    // callers share that array with this object.
    if (!native_detectGL(detector, texture_oes, texture_rgb))
      return null;
    return landmarks;
  }

  private native long native_init(int debuggingMode);
  private native void native_release(long detector);

  private native boolean native_detectGL(long detector, int texture_oes, int texture_rgb);

  static
  {
    System.loadLibrary("imgp");
  }
}
