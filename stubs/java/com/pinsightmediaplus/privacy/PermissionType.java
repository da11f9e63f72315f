// Stand-in for the carrier privacy SDK's permission kinds.
package com.pinsightmediaplus.privacy;

public enum PermissionType {
    MobileActivity
}
