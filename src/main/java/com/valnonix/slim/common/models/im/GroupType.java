/*
 * Two group kinds, public and private, with no string mapping.
 */
package com.valnonix.slim.common.models.im;

public enum GroupType {
    Public,

    Private
}
