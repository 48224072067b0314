/*
 * Holds this package's custom C2D_MESSAGE permission name as a constant.
 */
package com.velvedor.Park.CRP;

public final class Manifest {
    public static final class Permission {
        public static final String C2D_MESSAGE="com.velvedor.Park.CRP.permission.C2D_MESSAGE";
    }
}
