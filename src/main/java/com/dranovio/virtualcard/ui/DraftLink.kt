/*
 * Holds one link while it is edited: title and value change, the kind stays fixed.
 */
package com.dranovio.virtualcard.ui

import com.dranovio.virtualcard.domain.LinkKind

class DraftLink(
    var title: String,
    var value: String,
    val kind: LinkKind,
)
