package com.lorroto.offline.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lorroto.offline.data.Pass

internal class FamilyScreenItemContent(private val items: List<Pass>,
		private val removing: MutableState<Pass?>) {
	/* One card per pass; deleting marks the pass in `removing`. */
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		// The index must fall within items, or this throws.
		val p = items[index]
		// Delete only stores this pass in removing. Nothing is removed here.
		PassCard(pass = p, onRemove = { removing.value = p })
	}
}
