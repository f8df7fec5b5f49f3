package jp.co.fenvetix.rilakkuma.sanmini.tool2;

/**
 * Generated permission name constants; the string must match the permission declared in the
 * manifest.
 */
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "jp.co.fenvetix.rilakkuma.sanmini.tool2.permission.C2D_MESSAGE";
    }
}
