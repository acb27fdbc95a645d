// Stand-in for the Anko library (org.jetbrains.anko.support.v4), not served by any registry: only the members this app calls.
package org.jetbrains.anko.support.v4

import androidx.fragment.app.Fragment
import org.jetbrains.anko.dip as contextDip

/** [value] dp in pixels, by the density of the fragment's context. */
fun Fragment.dip(value: Int): Int = requireContext().contextDip(value)
