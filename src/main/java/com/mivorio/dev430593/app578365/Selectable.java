/*
 * Reports whether an object is currently in the selected state.
 */
package com.mivorio.dev430593.app578365;

public interface Selectable {
	boolean isSelected();
}
