package com.meta.spatial.toolkit;

public final class R {
  private R() {}

  public static final class id {
    private id() {}

    public static int anchor_alignItems = 0x7f050026;
    public static int anchor_class = 0x7f050027;
    public static int anchor_justifyContent = 0x7f050028;
    public static int anchor_placement = 0x7f050029;
    public static int anchor_type = 0x7f05002a;
    public static int box_class = 0x7f05002d;
    public static int box_max = 0x7f05002e;
    public static int box_min = 0x7f05002f;
    public static int box_pos = 0x7f050030;
    public static int box_time = 0x7f050031;
    public static int mesh_hittable = 0x7f05003d;
    public static int pointCount = 0x7f05004f;
    public static int reflective_class = 0x7f050050;
    public static int reflective_mesh_max = 0x7f050051;
    public static int reflective_mesh_min = 0x7f050052;
    public static int scale_class = 0x7f050055;
    public static int scale_scale = 0x7f050056;
    public static int scene = 0x7f050057;
    public static int scene_scale = 0x7f050058;
    public static int target = 0x7f050066;
    public static int tuple_position = 0x7f05006b;
  }

  public static final class style {
    private style() {}

    public static int SpatialSDKTransparentTheme = 0x7f0a0001;
  }
}
