/*
 * Gives an entity as serialized text, in both a current and an older form.
 */
package com.dg.android.soda.ui.fragment;

public interface SodaTwoPanesRestore<T> {
	String getSerializedEntity();

	String getSerializedEntityOld();
}
